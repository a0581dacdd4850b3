package seltato;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Document checks (confirmations) of workflow portfolio documents.
 */
public class WorkflPfDocCheckDao extends AbstractDao<WorkflPfDocCheck> {

	public WorkflPfDocCheckDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfDocCheck create() {
		return new WorkflPfDocCheck();
	}
}
