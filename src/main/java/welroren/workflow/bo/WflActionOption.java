/*
 * Holds one action option as three numeric links: an action type, a signature approval and a
 * workflow action. The inherited Entity id serves as the option's own ID, and the SigApprovalType
 * accessors give sigApprovalId a second name.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflActionOption extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Only these three names are listed, so the option ID and the SigApprovalType alias add no
	 * attributes of their own. The same static array is returned on every call and must not be
	 * changed.
	 */
	private static final String[] attributeNames = { "actionTypeId", "sigApprovalId", "workflowActionId" };

	private Long actionTypeId;
	private Long sigApprovalId;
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

	public Long getWorkflowActionId() {
		return workflowActionId;
	}

	public void setWorkflowActionId(Long workflowActionId) {
		this.workflowActionId = workflowActionId;
	}

	/**
	 * Reads and writes the same field as getSigApprovalId, so setting either name changes both.
	 */
	public Long getSigApprovalType() {
		return getSigApprovalId();
	}

	public void setSigApprovalType(Long sigApprovalType) {
		setSigApprovalId(sigApprovalType);
	}
}
