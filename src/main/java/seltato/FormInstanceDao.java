package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Filled-in form instances.
 */
public class FormInstanceDao extends AbstractDao<FormInstance> {

	public FormInstanceDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FormInstance create() {
		return new FormInstance();
	}

	/**
	 * The form instances attached to a workflow portfolio step.
	 */
	public List<FormInstance> getByStep(Long portfolioStepId, Connection connection) throws ServiceException, SQLException {
		FormWorkflPfStep example = new FormWorkflPfStep();
		example.setPortfolioStepId(portfolioStepId);
		List<FormInstance> instances = new ArrayList<>();
		for (FormWorkflPfStep link : new FormWorkflPfStepDao(this.requestContext, this.settings).findByExample(example, connection)) {
			FormInstance instance = findById(link.getFormInstanceId(), connection);
			if (instance != null) {
				instances.add(instance);
			}
		}
		return instances;
	}}
