package seltato;

import welroren.workflow.bo.WorkflDocAccess;

/**
 * Access rights of workflow template steps on document templates.
 */
public class WflDocAccessDao extends AbstractDao<WorkflDocAccess> {

	public WflDocAccessDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflDocAccess create() {
		return new WorkflDocAccess();
	}
}
