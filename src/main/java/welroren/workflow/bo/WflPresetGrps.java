/*
 * Pairs a user group with a preset by their IDs; the inherited Entity id is the row's own ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflPresetGrps extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Two stored names; the row ID is the inherited id and is not listed.
	 */
	private static final String[] attributeNames = { "userGroupId", "presetId" };

	private Long userGroupId;
	private Long presetId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflPresetGrpsId() {
		return getId();
	}

	public void setWflPresetGrpsId(Long id) {
		setId(id);
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getPresetId() {
		return presetId;
	}

	public void setPresetId(Long presetId) {
		this.presetId = presetId;
	}

//-- extra
//-- end extra
}
