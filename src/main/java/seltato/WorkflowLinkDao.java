/*
 * Handles the administrator rows of workflow templates, adding a delete of all rows of one
 * workflow on top of the generic access of AbstractDao.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflAdmin;

/**
 * The administrator entries (users and groups who may edit a template) of workflow templates.
 */
public class WorkflowLinkDao extends AbstractDao<WorkflAdmin> {

	public WorkflowLinkDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflAdmin create() {
		return new WorkflAdmin();
	}

	public long deleteByWorkflowId(Long workflowId, Connection connection) throws ServiceException, SQLException {
		// A null id fails with a ServiceException before deleteByExample runs, so no example
		// without a workflow id reaches it.
		if (workflowId == null) {
			throw new ServiceException("Cannot delete dependent rows of a workflow. Workflow ID is null.");
		}
		WorkflAdmin example = new WorkflAdmin();
		example.setWorkflowId(workflowId);
		return deleteByExample(example, connection);
	}
}
