/*
 * Binds the generic AbstractDao data access to WorkflPfManager rows; the create override supplies
 * a new, empty WorkflPfManager.
 */
package seltato;

import welroren.workflow.bo.WorkflPfManager;

/**
 * The managers of workflow portfolios.
 */
public class PortfolioManagerWriter extends AbstractDao<WorkflPfManager> {

	public PortfolioManagerWriter(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfManager create() {
		return new WorkflPfManager();
	}
}
