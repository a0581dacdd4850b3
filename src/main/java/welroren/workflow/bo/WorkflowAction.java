/*
 * An entity with no attributes of its own; its workflow-action id accessors only forward to the
 * inherited getId and setId.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflowAction extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflowActionId() {
		return getId();
	}

	public void setWorkflowActionId(Long id) {
		setId(id);
	}

//-- extra
//-- end extra
}
