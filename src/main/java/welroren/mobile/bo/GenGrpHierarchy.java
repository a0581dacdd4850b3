package welroren.mobile.bo;

import seltato.Entity;

/**
 * One edge of the generic user group hierarchy: the inheriting group gets what the granting group
 * is granted.
 */
public class GenGrpHierarchy extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "grantingGroupId", "inheritingGroupId" };

	private Long grantingGroupId;
	private Long inheritingGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getGrantingGroupId() {
		return grantingGroupId;
	}

	public void setGrantingGroupId(Long grantingGroupId) {
		this.grantingGroupId = grantingGroupId;
	}

	public Long getInheritingGroupId() {
		return inheritingGroupId;
	}

	public void setInheritingGroupId(Long inheritingGroupId) {
		this.inheritingGroupId = inheritingGroupId;
	}
}
