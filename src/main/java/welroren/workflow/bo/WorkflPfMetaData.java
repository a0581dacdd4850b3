package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfMetaData extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfMetaDataId() {
		return getId();
	}

	public void setWorkflPfMetaDataId(Long id) {
		setId(id);
	}

//-- extra
//-- end extra
}
