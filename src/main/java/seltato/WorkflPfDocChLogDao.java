package seltato;

import welroren.workflow.bo.WorkflPfDocChLog;

/**
 * Change log of the document checks of workflow portfolios.
 */
public class WorkflPfDocChLogDao extends AbstractDao<WorkflPfDocChLog> {

	public WorkflPfDocChLogDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfDocChLog create() {
		return new WorkflPfDocChLog();
	}
}
