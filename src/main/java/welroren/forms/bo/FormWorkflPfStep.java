package welroren.forms.bo;

import seltato.Entity;

public class FormWorkflPfStep extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "formInstanceId", "formId" };

	private Long formInstanceId;
	private Long formId;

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

//-- extra
//-- end extra
}
