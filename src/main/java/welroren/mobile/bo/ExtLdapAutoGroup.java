package welroren.mobile.bo;

import seltato.Entity;

/**
 * A user group that users of an LDAP directory join automatically when their SecSign ID is made
 * at their first login, within an org.
 */
public class ExtLdapAutoGroup extends Entity {

	private static final long serialVersionUID = 20240101017L;

	private static final String[] attributeNames = { "extLdapDirId", "userGroupId", "orgId" };

	private Long extLdapDirId;
	private Long userGroupId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getExtLdapDirId() { return extLdapDirId; }
	public void setExtLdapDirId(Long extLdapDirId) { this.extLdapDirId = extLdapDirId; }
	public Long getUserGroupId() { return userGroupId; }
	public void setUserGroupId(Long userGroupId) { this.userGroupId = userGroupId; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
}
