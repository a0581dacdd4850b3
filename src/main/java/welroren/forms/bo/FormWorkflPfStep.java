/*
 * Links one form instance and its form to a workflPfStepId, with the link's own ID kept in the
 * inherited ID. The portfolio-step accessors are aliases that read and write the same
 * workflPfStepId field.
 */
package welroren.forms.bo;

import seltato.Entity;

public class FormWorkflPfStep extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists formInstanceId, formId and workflPfStepId; the alias pair has no entry of its own
	 * because it shares workflPfStepId.
	 */
	private static final String[] attributeNames = { "formInstanceId", "formId", "workflPfStepId" };

	private Long formInstanceId;
	private Long formId;
	private Long workflPfStepId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFormWorkflPfStepId() {
		return getId();
	}

	public void setFormWorkflPfStepId(Long id) {
		setId(id);
	}

	public Long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Long getPortfolioStepId() {
		return getWorkflPfStepId();
	}

	public void setPortfolioStepId(Long portfolioStepId) {
		setWorkflPfStepId(portfolioStepId);
	}

//-- extra
//-- end extra
}
