/*
 * Links a workflow, by workflowId, to a user, a user group or an external group through three
 * nullable ids, and exposes the Entity id as workflowObserverId. All three ids may be null or all
 * may be filled at once, since nothing here checks them.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.PortfolioMember;

/**
 * Has the same attribute names and accessors as WorkflowManager, apart from its id alias.
 */
public class WorkflowObserver extends Entity implements PortfolioMember {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "workflowId", "userIdId", "userGroupId", "externalGroupId" };

	private Long workflowId;
	private Long userIdId;
	private Long userGroupId;
	private Long externalGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Alias for the Entity id; getWorkflowObserverId and setWorkflowObserverId read and write the
	 * same value.
	 */
	public Long getWorkflowObserverId() {
		return getId();
	}

	public void setWorkflowObserverId(Long id) {
		setId(id);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getExternalGroupId() {
		return externalGroupId;
	}

	public void setExternalGroupId(Long externalGroupId) {
		this.externalGroupId = externalGroupId;
	}

//-- extra
//-- end extra
}
