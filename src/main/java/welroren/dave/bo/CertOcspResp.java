/*
 * Carries one certificate together with its OCSP response as a plain entity with no logic of its
 * own. Each of the sixteen fields has a getter and a setter, and defAttributes hands their names
 * to the base entity. The time-stamp data comes in two parallel groups of five fields, one for the
 * certificate and one for the OCSP response: token bytes, time, serial, hash algorithm and TSA
 * certificate.
 */
package welroren.dave.bo;

import java.util.Date;

import seltato.Entity;

/**
 * Registry entry of a certificate and its pre-produced OCSP response, keyed by serial number and issuer ID; the issuer is found by the SHA-1 hashes of its name and key (hex), and each of the two objects may carry a time stamp.
 */
public class CertOcspResp extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Sixteen names in the same order as the fields below, with the two time-stamp groups last.
	 */
	private static final String[] attributeNames = { "serialNumber", "issuerId", "issuerNameHash", "issuerKeyHash", "certificate", "ocspResp", "certTimestamp", "certTimestampTime", "certTimestampSerial", "certTimestampHashAlg", "certTimestampTsaCert", "ocspTimestamp", "ocspTimestampTime", "ocspTimestampSerial", "ocspTimestampHashAlg", "ocspTimestampTsaCert" };

	/**
	 * Held as text, not as a number.
	 */
	private String serialNumber;
	private Long issuerId;
	private String issuerNameHash;
	private String issuerKeyHash;
	/**
	 * Raw bytes are stored and returned as the same array reference, so a caller that changes the
	 * array changes this entity.
	 */
	private byte[] certificate;
	private byte[] ocspResp;
	/**
	 * Starts the certificate's time-stamp group; the four fields after it hold that stamp's time,
	 * serial, hash algorithm and TSA certificate.
	 */
	private byte[] certTimestamp;
	/**
	 * A mutable Date, kept by reference and returned as it is.
	 */
	private Date certTimestampTime;
	private String certTimestampSerial;
	private String certTimestampHashAlg;
	private byte[] certTimestampTsaCert;
	/**
	 * Starts the OCSP response's time-stamp group, laid out the same way as the certificate's.
	 */
	private byte[] ocspTimestamp;
	private Date ocspTimestampTime;
	private String ocspTimestampSerial;
	private String ocspTimestampHashAlg;
	private byte[] ocspTimestampTsaCert;

	/**
	 * Returns the shared static array itself, not a copy, so callers must not alter it.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Long getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(Long issuerId) {
		this.issuerId = issuerId;
	}

	public String getIssuerNameHash() {
		return issuerNameHash;
	}

	public void setIssuerNameHash(String issuerNameHash) {
		this.issuerNameHash = issuerNameHash;
	}

	public String getIssuerKeyHash() {
		return issuerKeyHash;
	}

	public void setIssuerKeyHash(String issuerKeyHash) {
		this.issuerKeyHash = issuerKeyHash;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getOcspResp() {
		return ocspResp;
	}

	public void setOcspResp(byte[] ocspResp) {
		this.ocspResp = ocspResp;
	}

	public byte[] getCertTimestamp() {
		return certTimestamp;
	}

	public void setCertTimestamp(byte[] certTimestamp) {
		this.certTimestamp = certTimestamp;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes this entity.
	 */
	public Date getCertTimestampTime() {
		return certTimestampTime;
	}

	public void setCertTimestampTime(Date certTimestampTime) {
		this.certTimestampTime = certTimestampTime;
	}

	public String getCertTimestampSerial() {
		return certTimestampSerial;
	}

	public void setCertTimestampSerial(String certTimestampSerial) {
		this.certTimestampSerial = certTimestampSerial;
	}

	public String getCertTimestampHashAlg() {
		return certTimestampHashAlg;
	}

	public void setCertTimestampHashAlg(String certTimestampHashAlg) {
		this.certTimestampHashAlg = certTimestampHashAlg;
	}

	public byte[] getCertTimestampTsaCert() {
		return certTimestampTsaCert;
	}

	public void setCertTimestampTsaCert(byte[] certTimestampTsaCert) {
		this.certTimestampTsaCert = certTimestampTsaCert;
	}

	public byte[] getOcspTimestamp() {
		return ocspTimestamp;
	}

	public void setOcspTimestamp(byte[] ocspTimestamp) {
		this.ocspTimestamp = ocspTimestamp;
	}

	public Date getOcspTimestampTime() {
		return ocspTimestampTime;
	}

	public void setOcspTimestampTime(Date ocspTimestampTime) {
		this.ocspTimestampTime = ocspTimestampTime;
	}

	public String getOcspTimestampSerial() {
		return ocspTimestampSerial;
	}

	public void setOcspTimestampSerial(String ocspTimestampSerial) {
		this.ocspTimestampSerial = ocspTimestampSerial;
	}

	public String getOcspTimestampHashAlg() {
		return ocspTimestampHashAlg;
	}

	public void setOcspTimestampHashAlg(String ocspTimestampHashAlg) {
		this.ocspTimestampHashAlg = ocspTimestampHashAlg;
	}

	public byte[] getOcspTimestampTsaCert() {
		return ocspTimestampTsaCert;
	}

	public void setOcspTimestampTsaCert(byte[] ocspTimestampTsaCert) {
		this.ocspTimestampTsaCert = ocspTimestampTsaCert;
	}
}
