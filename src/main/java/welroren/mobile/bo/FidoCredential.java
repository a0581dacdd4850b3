package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A FIDO2/WebAuthn credential of a SecSign ID. The row is written when a registration or an
 * authentication starts (challenge and request options) and completed when the authenticator's
 * answer was verified: a finished registration holds the credential ID, the authenticator data
 * with the public key, the sign counter and what the attestation told about the authenticator.
 */
public class FidoCredential extends Entity {

	private static final long serialVersionUID = 20240101007L;

	private static final String[] attributeNames = { "secSignIdId", "secSignIdName", "userIdentifier", "rpId",
			"challenge", "requestOptions", "credentialIdB64", "authData", "signCount", "aaguid", "attestationCertificate",
			"attestationType", "productName", "conformanceTest", "finished", "created" };

	private Long secSignIdId;
	private String secSignIdName;
	private String userIdentifier;
	private String rpId;
	private String challenge;
	private byte[] requestOptions;
	private String credentialIdB64;
	private byte[] authData;
	private Long signCount;
	private String aaguid;
	private String attestationCertificate;
	private String attestationType;
	private String productName;
	private Boolean conformanceTest;
	private Boolean finished;
	private Date created;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSecSignIdId() { return secSignIdId; }
	public void setSecSignIdId(Long secSignIdId) { this.secSignIdId = secSignIdId; }
	public String getSecSignIdName() { return secSignIdName; }
	public void setSecSignIdName(String secSignIdName) { this.secSignIdName = secSignIdName; }
	/** The WebAuthn user handle: the SecSign ID's user name. */
	public String getUserIdentifier() { return userIdentifier; }
	public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
	public String getRpId() { return rpId; }
	public void setRpId(String rpId) { this.rpId = rpId; }
	/** The challenge of the pending ceremony, Base64. */
	public String getChallenge() { return challenge; }
	public void setChallenge(String challenge) { this.challenge = challenge; }
	/** The options sent to the browser, as JSON text. */
	public byte[] getRequestOptions() { return requestOptions; }
	public void setRequestOptions(byte[] requestOptions) { this.requestOptions = requestOptions; }
	/** The credential ID, Base64 without padding. */
	public String getCredentialIdB64() { return credentialIdB64; }
	public void setCredentialIdB64(String credentialIdB64) { this.credentialIdB64 = credentialIdB64; }
	/** The authenticator data of the registration, which holds the credential's public key. */
	public byte[] getAuthData() { return authData; }
	public void setAuthData(byte[] authData) { this.authData = authData; }
	public Long getSignCount() { return signCount; }
	public void setSignCount(Long signCount) { this.signCount = signCount; }
	public String getAaguid() { return aaguid; }
	public void setAaguid(String aaguid) { this.aaguid = aaguid; }
	/** The attestation certificate, Base64; null without attestation. */
	public String getAttestationCertificate() { return attestationCertificate; }
	public void setAttestationCertificate(String attestationCertificate) { this.attestationCertificate = attestationCertificate; }
	public String getAttestationType() { return attestationType; }
	public void setAttestationType(String attestationType) { this.attestationType = attestationType; }
	public String getProductName() { return productName; }
	public void setProductName(String productName) { this.productName = productName; }
	public Boolean getConformanceTest() { return conformanceTest; }
	public void setConformanceTest(Boolean conformanceTest) { this.conformanceTest = conformanceTest; }
	public Boolean getFinished() { return finished; }
	public void setFinished(Boolean finished) { this.finished = finished; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
}
