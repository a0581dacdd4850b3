package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Data access for the signature portfolios (WorkflPortfolio rows).
 */
public class PortfolioFinder extends AbstractDao<WorkflPortfolio> {

	/** Status IDs of a portfolio that is done: finished (3, 11), canceled (4, 19, 33) or failed (5, 8, 9, 25, 41). */
	private static final List<Integer> CLOSED_STATES = Arrays.asList(3, 4, 5, 8, 9, 11, 19, 25, 33, 41);

	public PortfolioFinder(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPortfolio create() {
		return new WorkflPortfolio();
	}

	/** Whether the portfolio has finished, was canceled or failed. */
	public static boolean isClosed(WorkflPortfolio portfolio) {
		return portfolio != null && CLOSED_STATES.contains(portfolio.getStatusId());
	}

	public WorkflPortfolio findPortfolio(Long portfolioId, Connection connection) throws SQLException, ServiceException {
		return findById(portfolioId, connection);
	}

	/** Counts the portfolios of the mandator with the given name. */
	public long countByName(String name, Long mandatorId, Connection connection) throws SQLException, ServiceException {
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setName(name);
		pattern.setMandatorId(mandatorId);
		return countByExample(pattern, connection);
	}

	/** Deletes the portfolios started from the workflow template. */
	public long deleteByWorkflowId(Long workflowId, Connection connection) throws SQLException, ServiceException {
		if (workflowId == null) {
			throw new ServiceException("Cannot delete workflow portfolios. Workflow ID is null.");
		}
		WorkflPortfolio pattern = new WorkflPortfolio();
		pattern.setWorkflowId(workflowId);
		return deleteByExample(pattern, connection);
	}
}
