/*
 * Keeps one organisation's push notification settings: a Firebase service account as bytes and,
 * for each of the iOS and macOS apps, a bundle ID, certificate, password, host and port. Plain
 * getters and setters read and write the fields. The extra getters at the end return the same
 * fields under other names and hold no state of their own.
 */
package welroren.mobile.bo;

import seltato.Entity;

/** The push notification settings of an organisation: the APNs certificates of the iOS and macOS apps and the Firebase service account. */
public class PushNotiSettings extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Twelve names, one per field below.
	 */
	private static final String[] attributeNames = { "orgId", "firebaseServiceAccount", "iosBundleId", "iosCert", "iosPassword", "iosHost", "iosPort", "macBundleId", "macCert", "macPassword", "macHost", "macPort" };

	private Long orgId;
	private byte[] firebaseServiceAccount;
	private String iosBundleId;
	private byte[] iosCert;
	private String iosPassword;
	private String iosHost;
	/**
	 * Ports are nullable Long values; nothing here checks their range.
	 */
	private Long iosPort;
	private String macBundleId;
	private byte[] macCert;
	private String macPassword;
	private String macHost;
	private Long macPort;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public byte[] getFirebaseServiceAccount() { return firebaseServiceAccount; }
	public void setFirebaseServiceAccount(byte[] firebaseServiceAccount) { this.firebaseServiceAccount = firebaseServiceAccount; }
	public String getIosBundleId() { return iosBundleId; }
	public void setIosBundleId(String iosBundleId) { this.iosBundleId = iosBundleId; }
	public byte[] getIosCert() { return iosCert; }
	public void setIosCert(byte[] iosCert) { this.iosCert = iosCert; }
	public String getIosPassword() { return iosPassword; }
	public void setIosPassword(String iosPassword) { this.iosPassword = iosPassword; }
	public String getIosHost() { return iosHost; }
	public void setIosHost(String iosHost) { this.iosHost = iosHost; }
	public Long getIosPort() { return iosPort; }
	public void setIosPort(Long iosPort) { this.iosPort = iosPort; }
	public String getMacBundleId() { return macBundleId; }
	public void setMacBundleId(String macBundleId) { this.macBundleId = macBundleId; }
	public byte[] getMacCert() { return macCert; }
	public void setMacCert(byte[] macCert) { this.macCert = macCert; }
	public String getMacPassword() { return macPassword; }
	public void setMacPassword(String macPassword) { this.macPassword = macPassword; }
	public String getMacHost() { return macHost; }
	public void setMacHost(String macHost) { this.macHost = macHost; }
	public Long getMacPort() { return macPort; }
	public void setMacPort(Long macPort) { this.macPort = macPort; }

	/**
	 * getIosCertPassword and getApnsCertificatePassword both return iosPassword, and
	 * getMacCertPassword and getMacApnsCertificatePassword both return macPassword. A change made
	 * through setIosPassword or setMacPassword therefore shows in every alias.
	 */
	public String getIosCertPassword() { return getIosPassword(); }
	public String getMacCertPassword() { return getMacPassword(); }
	/**
	 * getApnsCertificate and getMacApnsCertificate return the stored iosCert and macCert arrays
	 * themselves, not copies.
	 */
	public byte[] getApnsCertificate() { return getIosCert(); }
	public String getApnsCertificatePassword() { return getIosPassword(); }
	public byte[] getMacApnsCertificate() { return getMacCert(); }
	public String getMacApnsCertificatePassword() { return getMacPassword(); }
}
