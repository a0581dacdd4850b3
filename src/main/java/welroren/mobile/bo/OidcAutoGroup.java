/*
 * Links one OIDC identity provider to a group name inside an organisation as three nullable
 * fields, which the Entity base learns of through defAttributes. The getters and setters only read
 * and write them.
 */
package welroren.mobile.bo;

import seltato.Entity;

/**
 * A user group that users logged in by an OIDC identity provider join automatically, within an
 * org.
 */
public class OidcAutoGroup extends Entity {

	private static final long serialVersionUID = 20240101002L;

	/**
	 * Stores the group as a name, not as a group ID.
	 */
	private static final String[] attributeNames = { "oidcIdentityProvId", "groupName", "orgId" };

	private Long oidcIdentityProvId;
	private String groupName;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOidcIdentityProvId() {
		return oidcIdentityProvId;
	}

	public void setOidcIdentityProvId(Long oidcIdentityProvId) {
		this.oidcIdentityProvId = oidcIdentityProvId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
