/*
 * Holds one approval kind as an Integer approvalType. The inherited Entity id is the row's own ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflApproval extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "approvalType" };

	/**
	 * Boxed, so it may be null when unset.
	 */
	private Integer approvalType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflApprovalId() {
		return getId();
	}

	public void setWorkflApprovalId(Long id) {
		setId(id);
	}

	public Integer getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(Integer approvalType) {
		this.approvalType = approvalType;
	}

//-- extra
//-- end extra
}
