package welroren.workflow.bo;

import seltato.Entity;

public class WflContextGrps extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "genericGroupId", "genericUserGroupId", "workflowContextId" };

	private Long genericGroupId;
	private Long genericUserGroupId;
	private Long workflowContextId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflContextGrpsId() {
		return getId();
	}

	public void setWflContextGrpsId(Long id) {
		setId(id);
	}

	public Long getGenericGroupId() {
		return genericGroupId;
	}

	public void setGenericGroupId(Long genericGroupId) {
		this.genericGroupId = genericGroupId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

//-- extra
//-- end extra
}
