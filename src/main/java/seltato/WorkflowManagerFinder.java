/*
 * Handles workflow manager rows on top of the generic access of AbstractDao, adding a delete of
 * every manager row of one workflow.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowManager;

/**
 * Managers of workflow templates.
 */
public class WorkflowManagerFinder extends AbstractDao<WorkflowManager> {

	public WorkflowManagerFinder(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflowManager create() {
		return new WorkflowManager();
	}

	public long deleteByWorkflowId(Long workflowId, Connection connection) throws ServiceException, SQLException {
		// A null workflow id throws a ServiceException up front, so deleteByExample only ever gets
		// an example with the id set.
		if (workflowId == null) {
			throw new ServiceException("Cannot delete workflow managers. Workflow ID is null.");
		}
		WorkflowManager example = new WorkflowManager();
		example.setWorkflowId(workflowId);
		return deleteByExample(example, connection);
	}
}
