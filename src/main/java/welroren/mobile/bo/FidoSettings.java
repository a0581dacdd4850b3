/*
 * Carries one organisation's FIDO configuration as a plain data holder. Each setting sits in a
 * boxed field that the Entity base learns of through defAttributes. Each getter and setter reads
 * or writes exactly one field, with no checks or defaults. Because every field is an object type,
 * any setting may be null, so callers must handle a missing value themselves instead of relying on
 * zero or false.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * The FIDO settings of an organisation: how long an unfinished registration lives (regTimeout,
 * seconds), how often the metadata updater wakes up (threadSleep, seconds), the FIDO metadata
 * (MDS3 BLOB) with its update dates and interval (days; 0 takes the BLOB's nextUpdate), the
 * WebAuthn preferences and which authenticators are accepted.
 */
public class FidoSettings extends Entity {

	/**
	 * Fixed serial version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 20240101006L;

	/**
	 * Lists seventeen attribute names, one per field below and spelled like it. A field added
	 * without an entry here is left out of what defAttributes reports.
	 */
	private static final String[] attributeNames = { "orgId", "regTimeout", "threadSleep", "nextUpdate", "lastUpdate",
			"metaDataToc", "userVerification", "attConveyancePref", "mdUpdateInterval", "allowEd25519", "allowAttTypeNone", "allowAttTypeBasic",
			"allowAttTypeAttCa", "allowAttTypeSelf", "allowAttTypeAnnCa", "onlyDevicesWithMD", "onlyFidoCertified" };

	private Long orgId;
	private Long regTimeout;
	private Long threadSleep;
	private Date nextUpdate;
	private Date lastUpdate;
	/**
	 * Holds the metadata BLOB as raw bytes. The getter and setter pass the same array reference
	 * without copying, so writing into a returned array changes the stored one.
	 */
	private byte[] metaDataToc;
	private String userVerification;
	private String attConveyancePref;
	private Long mdUpdateInterval;
	/**
	 * Each acceptance flag is a Boolean that can be null as well as true or false. Unboxing a null
	 * flag in a condition throws NullPointerException.
	 */
	private Boolean allowEd25519;
	private Boolean allowAttTypeNone;
	private Boolean allowAttTypeBasic;
	private Boolean allowAttTypeAttCa;
	private Boolean allowAttTypeSelf;
	private Boolean allowAttTypeAnnCa;
	private Boolean onlyDevicesWithMD;
	private Boolean onlyFidoCertified;

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, so a caller that writes into it changes the
		// names for every instance.
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getRegTimeout() { return regTimeout; }
	public void setRegTimeout(Long regTimeout) { this.regTimeout = regTimeout; }
	public Long getThreadSleep() { return threadSleep; }
	public void setThreadSleep(Long threadSleep) { this.threadSleep = threadSleep; }
	public Date getNextUpdate() { return nextUpdate; }
	public void setNextUpdate(Date nextUpdate) { this.nextUpdate = nextUpdate; }
	public Date getLastUpdate() { return lastUpdate; }
	public void setLastUpdate(Date lastUpdate) { this.lastUpdate = lastUpdate; }
	public byte[] getMetaDataToc() { return metaDataToc; }
	public void setMetaDataToc(byte[] metaDataToc) { this.metaDataToc = metaDataToc; }
	public String getUserVerification() { return userVerification; }
	public void setUserVerification(String userVerification) { this.userVerification = userVerification; }
	public String getAttConveyancePref() { return attConveyancePref; }
	public void setAttConveyancePref(String attConveyancePref) { this.attConveyancePref = attConveyancePref; }
	public Long getMdUpdateInterval() { return mdUpdateInterval; }
	public void setMdUpdateInterval(Long mdUpdateInterval) { this.mdUpdateInterval = mdUpdateInterval; }
	public Boolean getAllowEd25519() { return allowEd25519; }
	public void setAllowEd25519(Boolean allowEd25519) { this.allowEd25519 = allowEd25519; }
	public Boolean getAllowAttTypeNone() { return allowAttTypeNone; }
	public void setAllowAttTypeNone(Boolean allowAttTypeNone) { this.allowAttTypeNone = allowAttTypeNone; }
	public Boolean getAllowAttTypeBasic() { return allowAttTypeBasic; }
	public void setAllowAttTypeBasic(Boolean allowAttTypeBasic) { this.allowAttTypeBasic = allowAttTypeBasic; }
	public Boolean getAllowAttTypeAttCa() { return allowAttTypeAttCa; }
	public void setAllowAttTypeAttCa(Boolean allowAttTypeAttCa) { this.allowAttTypeAttCa = allowAttTypeAttCa; }
	public Boolean getAllowAttTypeSelf() { return allowAttTypeSelf; }
	public void setAllowAttTypeSelf(Boolean allowAttTypeSelf) { this.allowAttTypeSelf = allowAttTypeSelf; }
	public Boolean getAllowAttTypeAnnCa() { return allowAttTypeAnnCa; }
	public void setAllowAttTypeAnnCa(Boolean allowAttTypeAnnCa) { this.allowAttTypeAnnCa = allowAttTypeAnnCa; }
	public Boolean getOnlyDevicesWithMD() { return onlyDevicesWithMD; }
	public void setOnlyDevicesWithMD(Boolean onlyDevicesWithMD) { this.onlyDevicesWithMD = onlyDevicesWithMD; }
	public Boolean getOnlyFidoCertified() { return onlyFidoCertified; }
	public void setOnlyFidoCertified(Boolean onlyFidoCertified) { this.onlyFidoCertified = onlyFidoCertified; }
}
