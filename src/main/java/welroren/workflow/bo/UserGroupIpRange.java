package welroren.workflow.bo;

import seltato.Entity;

/**
 * An IP range (an address or a CIDR network) from which the members of a user group may log in.
 */
public class UserGroupIpRange extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "userGroupId", "ipRange" };

	private Long userGroupId;
	private String ipRange;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}
}
