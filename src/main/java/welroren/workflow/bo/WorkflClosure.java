/*
 * Records a closure for one workflow by its numeric ID. The inherited Entity id is the row's own
 * ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflClosure extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "workflowId" };

	private Long workflowId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The closure ID is the inherited id, not a separate field, so both setters change the same
	 * value.
	 */
	public Long getWorkflClosureId() {
		return getId();
	}

	public void setWorkflClosureId(Long id) {
		setId(id);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

//-- extra
//-- end extra
}
