package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfDocChLog extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfDocChLogId() {
		return getId();
	}

	public void setWorkflPfDocChLogId(Long id) {
		setId(id);
	}

//-- extra
//-- end extra
}
