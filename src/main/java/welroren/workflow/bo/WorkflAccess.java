package welroren.workflow.bo;

import java.util.Collections;

import seltato.DatabaseException;
import seltato.Entity;
import seltato.WorkflowDeletionCallback;

/**
 * A right on a workflow (template) held by a user, a user group or an external directory group. As a
 * WorkflowDeletionCallback it is also a pattern for the subquery that selects the workflows a user holds
 * the right on (WorkflowTemplateLoader).
 */
public class WorkflAccess extends Entity implements WorkflowDeletionCallback {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "userId", "workflowId", "userGroupId", "extGroupId" };

	private Long workflowId;
	private Long userId;
	private Long userGroupId;
	private Long extGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflAccessId() {
		return getId();
	}

	public void setWorkflAccessId(Long id) {
		setId(id);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getExtGroupId() {
		return extGroupId;
	}

	public void setExtGroupId(Long extGroupId) {
		this.extGroupId = extGroupId;
	}

	/** Makes this the selector of a subquery: the position of the attribute read (1 is workflowId). */
	@Override
	public void deleteByWorkflowId(Long attributePosition) {
		setColumnId(attributePosition);
	}

	@Override
	public void deleteByStepId(Long userId) {
		setUserId(userId);
	}

	@Override
	public void deleteBySignerId(Long extGroupId) {
		setExtGroupId(extGroupId);
	}

	@Override
	public void deleteByAnnotationId(Long userGroupId) {
		setUserGroupId(userGroupId);
	}

	/** Adds an alternative to this union pattern, which itself matches no row. */
	@Override
	public void processRequest(Entity entity) throws DatabaseException {
		if (getUnionPatterns().isEmpty()) {
			addCondition("workflowId", IN, Collections.emptyList());
		}
		addUnionPattern(entity);
	}

	@Override
	public void handleRequest(Entity selector) {
		setSubquery(selector);
	}

	/** The table (role entity) the subquery reads. */
	@Override
	public void handleError(String objectType) {
		setObjectType(objectType);
	}
}
