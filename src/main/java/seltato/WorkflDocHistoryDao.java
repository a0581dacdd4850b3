package seltato;

import welroren.workflow.bo.WorkflDocHistory;

/**
 * History of the documents of a workflow portfolio step.
 */
public class WorkflDocHistoryDao extends AbstractDao<WorkflDocHistory> {

	public WorkflDocHistoryDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflDocHistory create() {
		return new WorkflDocHistory();
	}
}
