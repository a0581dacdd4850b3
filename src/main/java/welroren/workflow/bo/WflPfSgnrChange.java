/*
 * Holds one signer change as a signer name plus numeric IDs for a group, a role, a signer type and
 * a user. The inherited Entity id is the row's own ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflPfSgnrChange extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Five stored names in the order given; the row ID comes from the inherited id and is not
	 * listed.
	 */
	private static final String[] attributeNames = { "groupId", "roleId", "signerName", "signerTypeId", "userIdId" };

	private Long groupId;
	private Long roleId;
	private String signerName;
	private Long signerTypeId;
	/**
	 * Stored under the attribute name userIdId, which differs from the bare userId; code that sets
	 * properties by name must use this exact spelling.
	 */
	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflPfSgnrChangeId() {
		return getId();
	}

	public void setWflPfSgnrChangeId(Long id) {
		setId(id);
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public Long getSignerTypeId() {
		return signerTypeId;
	}

	public void setSignerTypeId(Long signerTypeId) {
		this.signerTypeId = signerTypeId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

//-- extra
//-- end extra
}
