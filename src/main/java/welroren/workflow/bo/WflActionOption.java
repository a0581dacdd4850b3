package welroren.workflow.bo;

import seltato.Entity;

public class WflActionOption extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "actionTypeId", "sigApprovalId", "sigApprovalType", "workflowActionId" };

	private Long actionTypeId;
	private Long sigApprovalId;
	private String sigApprovalType;
	private Long workflowActionId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflActionOptionId() {
		return getId();
	}

	public void setWflActionOptionId(Long id) {
		setId(id);
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public Long getSigApprovalId() {
		return sigApprovalId;
	}

	public void setSigApprovalId(Long sigApprovalId) {
		this.sigApprovalId = sigApprovalId;
	}

	public String getSigApprovalType() {
		return sigApprovalType;
	}

	public void setSigApprovalType(String sigApprovalType) {
		this.sigApprovalType = sigApprovalType;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

//-- extra
//-- end extra
}
