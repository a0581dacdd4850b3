/*
 * Gives generic AbstractDao access for workflow observer rows. The create method hands the base
 * class the empty object it fills.
 */
package seltato;

import welroren.workflow.bo.WorkflowObserver;

/**
 * Observers of workflow templates.
 */
public class WorkflowObserverFinder extends AbstractDao<WorkflowObserver> {

	public WorkflowObserverFinder(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflowObserver create() {
		return new WorkflowObserver();
	}
}
