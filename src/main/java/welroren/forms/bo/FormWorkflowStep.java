package welroren.forms.bo;

import seltato.Entity;

public class FormWorkflowStep extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "formId", "stepId" };

	private Long formId;
	private Long stepId;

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

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

//-- extra
//-- end extra
}
