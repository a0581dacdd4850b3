/*
 * Gives the shared DAO base an empty FormWorkflowStep row to fill, so its generic queries can
 * handle these rows.
 */
package seltato;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Forms attached to workflow template steps.
 */
public class FormWorkflowStepDao extends AbstractDao<FormWorkflowStep> {

	public FormWorkflowStepDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FormWorkflowStep create() {
		return new FormWorkflowStep();
	}
}
