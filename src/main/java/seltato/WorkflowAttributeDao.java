/*
 * Handles the access rows of workflow templates, adding a delete of all rows of one workflow on
 * top of the generic access of AbstractDao.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAccess;

/**
 * The access entries (users and groups who may start a template) of workflow templates.
 */
public class WorkflowAttributeDao extends AbstractDao<WorkflAccess> {

	public WorkflowAttributeDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflAccess create() {
		return new WorkflAccess();
	}

	public long deleteByWorkflowId(Long workflowId, Connection connection) throws ServiceException, SQLException {
		// A null workflow id throws before anything is deleted, so an example without a workflow
		// id is never passed to deleteByExample.
		if (workflowId == null) {
			throw new ServiceException("Cannot delete dependent rows of a workflow. Workflow ID is null.");
		}
		WorkflAccess example = new WorkflAccess();
		example.setWorkflowId(workflowId);
		return deleteByExample(example, connection);
	}
}
