/*
 * Holds one filled-in form: the ID of the form it fills and the field values as one JSON string,
 * with its own ID kept in the inherited ID.
 */
package welroren.forms.bo;

import seltato.Entity;

public class FormInstance extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names the two attribute fields; defAttributes returns this same shared array on every call.
	 */
	private static final String[] attributeNames = { "formId", "formValues" };

	private Long formId;
	/** The filled-in values by field name, as a JSON object. */
	private String formValues;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFormInstanceId() {
		return getId();
	}

	public void setFormInstanceId(Long id) {
		setId(id);
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getFormValues() {
		return formValues;
	}

	public void setFormValues(String formValues) {
		this.formValues = formValues;
	}

//-- extra
//-- end extra
}
