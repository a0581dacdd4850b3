package welroren.mobile.bo;

import seltato.Entity;

/**
 * Assigns an ID token claim to an OpenID Connect client: the client's ID tokens carry the claim.
 */
public class OidcAttrClient extends Entity {

	private static final long serialVersionUID = 20240101009L;

	private static final String[] attributeNames = { "oidcClientId", "oidcTokenAttribId" };

	private Long oidcClientId;
	private Long oidcTokenAttribId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOidcClientId() { return oidcClientId; }
	public void setOidcClientId(Long oidcClientId) { this.oidcClientId = oidcClientId; }
	public Long getOidcTokenAttribId() { return oidcTokenAttribId; }
	public void setOidcTokenAttribId(Long oidcTokenAttribId) { this.oidcTokenAttribId = oidcTokenAttribId; }
}
