/*
 * Assigns a form to a workflow step, with the assignment's own ID kept in the inherited ID;
 * getStepId and setStepId are aliases of the workflowStepId accessors.
 */
package welroren.forms.bo;

import seltato.Entity;

public class FormWorkflowStep extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "formId", "workflowStepId" };

	private Long formId;
	private Long workflowStepId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFormWorkflowStepId() {
		return getId();
	}

	public void setFormWorkflowStepId(Long id) {
		setId(id);
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	/**
	 * Delegates to getWorkflowStepId, so both names always read the same field.
	 */
	public Long getStepId() {
		return getWorkflowStepId();
	}

	public void setStepId(Long stepId) {
		setWorkflowStepId(stepId);
	}

//-- extra
//-- end extra
}
