/*
 * Deletes approval step rows by portfolio, on top of the generic example-based access of
 * AbstractDao. The create method supplies the empty row object that the base class fills.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfApprovalStep;

/**
 * The approval step entries of workflow portfolio approvals.
 */
public class WorkflPfApprovalStepDao extends AbstractDao<WorkflPfApprovalStep> {

	public WorkflPfApprovalStepDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfApprovalStep create() {
		return new WorkflPfApprovalStep();
	}

	/**
	 * Builds an example with only the portfolio id set and hands it to deleteByPattern on the
	 * caller's connection.
	 */
	public long deleteByPortfolio(Long portfolioId, Connection connection) throws ServiceException, SQLException {
		WorkflPfApprovalStep example = new WorkflPfApprovalStep();
		example.setPortfolioId(portfolioId);
		return deleteByPattern(example, connection);
	}
}
