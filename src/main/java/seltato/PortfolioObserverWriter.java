/*
 * Binds the generic AbstractDao data access to WorkflPfObserver rows, with create supplying a new,
 * empty WorkflPfObserver.
 */
package seltato;

import welroren.workflow.bo.WorkflPfObserver;

/**
 * The observers of workflow portfolios.
 */
public class PortfolioObserverWriter extends AbstractDao<WorkflPfObserver> {

	public PortfolioObserverWriter(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfObserver create() {
		return new WorkflPfObserver();
	}
}
