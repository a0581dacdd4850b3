/*
 * Pairs a generic user group with a workflow context by their IDs. The inherited Entity id is the
 * row's own ID, and GenericGroupId is a second name for genericUserGroupId.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflContextGrps extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither the row ID nor the GenericGroupId alias is listed here; both map onto listed state
	 * or the inherited id.
	 */
	private static final String[] attributeNames = { "genericUserGroupId", "workflowContextId" };

	private Long genericUserGroupId;
	private Long workflowContextId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflContextGrpsId() {
		return getId();
	}

	public void setWflContextGrpsId(Long id) {
		setId(id);
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	/**
	 * Shares its field with getGenericUserGroupId, so a value set through either name is read back
	 * through both.
	 */
	public Long getGenericGroupId() {
		return getGenericUserGroupId();
	}

	public void setGenericGroupId(Long genericGroupId) {
		setGenericUserGroupId(genericGroupId);
	}

//-- extra
//-- end extra
}
