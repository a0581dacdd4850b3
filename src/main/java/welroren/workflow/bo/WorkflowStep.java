/*
 * Describes one step of a workflow as a persisted entity: the workflow it belongs to, its position
 * there, and the ids of its action, action option and approver type. The inherited entity id
 * serves as the step id, and defAttributes returns the five attribute names that match the fields.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflowStep extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names follow the fields one to one; workflowIndex is the only Integer, the other four are
	 * Long ids.
	 */
	private static final String[] attributeNames = { "actionId", "actionOptionId", "approverTypeId", "workflowId", "workflowIndex" };

	private Long actionId;
	private Long actionOptionId;
	private Long approverTypeId;
	private Long workflowId;
	private Integer workflowIndex;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reads and writes the inherited id, so the step id and getId are one value.
	 */
	public Long getWorkflowStepId() {
		return getId();
	}

	public void setWorkflowStepId(Long id) {
		setId(id);
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public Long getActionOptionId() {
		return actionOptionId;
	}

	public void setActionOptionId(Long actionOptionId) {
		this.actionOptionId = actionOptionId;
	}

	public Long getApproverTypeId() {
		return approverTypeId;
	}

	public void setApproverTypeId(Long approverTypeId) {
		this.approverTypeId = approverTypeId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Integer getWorkflowIndex() {
		return workflowIndex;
	}

	public void setWorkflowIndex(Integer workflowIndex) {
		this.workflowIndex = workflowIndex;
	}

//-- extra
//-- end extra
}
