package seltato;

import welroren.workflow.bo.WorkflDocPattern;

/**
 * Document patterns (the rules a document of a workflow must match).
 */
public class WorkflDocPatternDao extends AbstractDao<WorkflDocPattern> {

	public WorkflDocPatternDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflDocPattern create() {
		return new WorkflDocPattern();
	}
}
