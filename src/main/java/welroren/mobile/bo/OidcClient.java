/*
 * Stores one OpenID Connect client registration of an organisation as fields listed to the Entity
 * base through defAttributes, plus nonValidatedFields, which is kept outside that list.
 * getOidcClientId and getRedirectUrl return the entity ID and redirectUri under other names. All
 * setters store values as given, with no checks.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * A client (relying party) that logs its users in with this server as OpenID Connect provider.
 */
public class OidcClient extends Entity {

	private static final long serialVersionUID = 20240101010L;

	/**
	 * Seven names, one per persisted field; nonValidatedFields is not among them.
	 */
	private static final String[] attributeNames = { "clientId", "secret", "redirectUri", "loginDescription",
			"loginLogo", "tokenEndAuthUserId", "orgId" };

	private String clientId;
	private String secret;
	private String redirectUri;
	private String loginDescription;
	/**
	 * The logo bytes are kept and returned by reference, without copies.
	 */
	private byte[] loginLogo;
	private Long tokenEndAuthUserId;
	private Long orgId;
	/** Attributes that an update leaves as they are. */
	private String[] nonValidatedFields = new String[0];

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Returns the id of this client entry. */
	public Long getOidcClientId() { return getId(); }

	public String getClientId() { return clientId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
	public String getSecret() { return secret; }
	public void setSecret(String secret) { this.secret = secret; }
	public String getRedirectUri() { return redirectUri; }
	public void setRedirectUri(String redirectUri) { this.redirectUri = redirectUri; }
	/**
	 * Returns the same redirectUri; there is no setRedirectUrl, so writes go through
	 * setRedirectUri.
	 */
	public String getRedirectUrl() { return redirectUri; }
	public String getLoginDescription() { return loginDescription; }
	public void setLoginDescription(String loginDescription) { this.loginDescription = loginDescription; }
	public byte[] getLoginLogo() { return loginLogo; }
	public void setLoginLogo(byte[] loginLogo) { this.loginLogo = loginLogo; }
	public Long getTokenEndAuthUserId() { return tokenEndAuthUserId; }
	public void setTokenEndAuthUserId(Long tokenEndAuthUserId) { this.tokenEndAuthUserId = tokenEndAuthUserId; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String[] getNonValidatedFields() { return nonValidatedFields; }
	public void setNonValidatedFields(String[] nonValidatedFields) { this.nonValidatedFields = nonValidatedFields; }
}
