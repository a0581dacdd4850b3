/*
 * Handles the closure rows of workflow templates. One method deletes and one reads all rows of a
 * workflow, each through an example with only the workflow id set.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflClosure;

/**
 * The closure parties of workflow templates.
 */
public class WorkflowPartyDao extends AbstractDao<WorkflClosure> {

	public WorkflowPartyDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflClosure create() {
		return new WorkflClosure();
	}

	public long deleteByWorkflowId(Long workflowId, Connection connection) throws ServiceException, SQLException {
		// Deleting refuses a null workflow id with a ServiceException before any statement runs.
		if (workflowId == null) {
			throw new ServiceException("Cannot delete dependent rows of a workflow. Workflow ID is null.");
		}
		WorkflClosure example = new WorkflClosure();
		example.setWorkflowId(workflowId);
		return deleteByExample(example, connection);
	}

	/**
	 * The closure entries (recipients informed when a portfolio is done) of a workflow template.
	 */
	public List<WorkflClosure> findClosures(Long workflowId, Connection connection) throws ServiceException, SQLException {
		// Reading has no null check; the workflow id goes into the example as given.
		WorkflClosure example = new WorkflClosure();
		example.setWorkflowId(workflowId);
		return findByExample(example, connection);
	}
}
