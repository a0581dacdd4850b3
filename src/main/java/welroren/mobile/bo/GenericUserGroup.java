package welroren.mobile.bo;

import seltato.Entity;

/**
 * A user group as the permissions see it, whatever directory holds it: type 1 is a SecSign ID user
 * group (referenceId is its UserGroup), type 2 an external group of an LDAP directory or identity
 * provider (referenceId is its ExtUserGroup). Data processes are granted to its ID.
 */
public class GenericUserGroup extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "typeId", "referenceId", "groupName", "orgId", "userId" };

	private Long typeId;
	private Long referenceId;
	private String groupName;
	private Long orgId;
	private Long userId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getGroupId() { return getId(); }
	public Long getGenericUserGroupId() { return getId(); }
	public boolean isSecSignIdGroup() { return Long.valueOf(1).equals(typeId); }
	public boolean isExternalGroup() { return Long.valueOf(2).equals(typeId); }

	public Long getTypeId() { return typeId; }
	public void setTypeId(Long typeId) { this.typeId = typeId; }
	public Long getReferenceId() { return referenceId; }
	public void setReferenceId(Long referenceId) { this.referenceId = referenceId; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
}
