/*
 * Gives the shared DAO base an empty FormWorkflPfStep row to fill; FormInstanceDao.getByStep
 * queries it for step links.
 */
package seltato;

import welroren.forms.bo.FormWorkflPfStep;

/**
 * Form instances attached to workflow portfolio steps.
 */
public class FormWorkflPfStepDao extends AbstractDao<FormWorkflPfStep> {

	public FormWorkflPfStepDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FormWorkflPfStep create() {
		return new FormWorkflPfStep();
	}
}
