/*
 * Reads the steps of workflow portfolios through the generic data access base class, which gets
 * blank step objects from create. findByPortfolioId fills an example step with the portfolio ID
 * and a workflowIndex sort, so the base query returns one portfolio's steps in ascending index
 * order.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;

/**
 * The steps of workflow portfolios.
 */
public class WflPfStepDao extends AbstractDao<WorkflPfStep> {

	public WflPfStepDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfStep create() {
		return new WorkflPfStep();
	}

	/**
	 * The steps of a portfolio in their order.
	 */
	public List<WorkflPfStep> findByPortfolioId(Long portfolioId, Connection connection) throws ServiceException, SQLException {
		// A null ID fails with a ServiceException before any query runs.
		if (portfolioId == null) {
			throw new ServiceException("Cannot get portfolio steps. Portfolio ID is null.");
		}
		WorkflPfStep example = new WorkflPfStep();
		example.setPortfolioId(portfolioId);
		example.setOrderBy("workflowIndex ASC");
		return findByExample(example, connection);
	}
}
