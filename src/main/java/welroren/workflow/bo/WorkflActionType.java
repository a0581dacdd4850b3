package welroren.workflow.bo;

import seltato.Entity;

public class WorkflActionType extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "typeCode" };

	private String typeCode;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflActionTypeId() {
		return getId();
	}

	public void setWorkflActionTypeId(Long id) {
		setId(id);
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

//-- extra
//-- end extra
}
