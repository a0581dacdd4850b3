/*
 * Reads the messages left on one step of a portfolio: getMessages fills a WorkflPfMessage example
 * with the portfolio and step IDs and queries by it.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfMessage;

/**
 * The messages that participants leave on a step of a workflow portfolio.
 */
public class PortfolioMessageDao extends AbstractDao<WorkflPfMessage> {

	public PortfolioMessageDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfMessage create() {
		return new WorkflPfMessage();
	}

	/**
	 * No order is set on the example, so the messages come back in whatever order the finder lists
	 * them.
	 */
	public List<WorkflPfMessage> getMessages(Long portfolioId, Long stepId, Connection connection) throws SQLException {
		WorkflPfMessage example = new WorkflPfMessage();
		example.setPortfolioId(portfolioId);
		example.setStepId(stepId);
		return findByExample(example, connection);
	}
}
