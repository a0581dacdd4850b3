package welroren.mobile.bo;

import seltato.Entity;

/**
 * Assigns a user group to an OpenID Connect client: members of the group may log in to the client.
 */
public class OidcClientUsrGroup extends Entity {

	private static final long serialVersionUID = 20240101010L;

	private static final String[] attributeNames = { "oidcClientId", "userGroupId" };

	private Long oidcClientId;
	private Long userGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOidcClientId() { return oidcClientId; }
	public void setOidcClientId(Long oidcClientId) { this.oidcClientId = oidcClientId; }
	public Long getUserGroupId() { return userGroupId; }
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
}
