/*
 * Ties a field name of a form, by formId, to a type, by typeId.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class FormHistory extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names all three fields in declaration order.
	 */
	private static final String[] attributeNames = { "fieldName", "formId", "typeId" };

	private String fieldName;
	private Long formId;
	private Long typeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No field backs this ID; the getter and setter pass to the inherited getId and setId, so
	 * formHistoryId and the entity ID are one value.
	 */
	public Long getFormHistoryId() {
		return getId();
	}

	public void setFormHistoryId(Long id) {
		setId(id);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

//-- extra
//-- end extra
}
