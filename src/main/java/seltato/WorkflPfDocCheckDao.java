/*
 * Reads the document checks of a portfolio step and pairs each check with its change log
 * confirmations. getChecks queries by portfolio and step. findCheckGroups calls it, then runs one
 * log query per check on the same connection, so the number of queries grows with the number of
 * checks.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfDocChLog;

/**
 * Document checks (confirmations) of workflow portfolio documents.
 */
public class WorkflPfDocCheckDao extends AbstractDao<WorkflPfDocCheck> {

	public WorkflPfDocCheckDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfDocCheck create() {
		return new WorkflPfDocCheck();
	}

	/** The documents that the portfolio step asks its signer to check. */
	public List<WorkflPfDocCheck> getChecks(Long portfolioId, Long stepId, Connection connection)
			throws SQLException, DatabaseException {
		// A null portfolio id is refused before any query runs; the step id is passed on as given.
		if (portfolioId == null) {
			throw new DatabaseException("Cannot load the document checks: the portfolio id is null.");
		}
		WorkflPfDocCheck pattern = new WorkflPfDocCheck();
		pattern.setPortfolioId(portfolioId);
		pattern.setStepId(stepId);
		return findByExample(pattern, connection);
	}

	/** Each document check of the portfolio step with its confirmations, oldest first. */
	public List<UploadGroupChecks> findCheckGroups(Long portfolioId, Long stepId, Connection connection)
			throws SQLException, DatabaseException {
		WorkflPfDocChLogDao logDao = new WorkflPfDocChLogDao(requestContext, daoSettings);
		List<UploadGroupChecks> groups = new ArrayList<>();
		for (WorkflPfDocCheck check : getChecks(portfolioId, stepId, connection)) {
			WorkflPfDocChLog pattern = new WorkflPfDocChLog();
			pattern.setDocCheckId(check.getId());
			// The result is copied into a new list so that the sort below works on a list this
			// method owns.
			List<WorkflPfDocChLog> logs = new ArrayList<>(logDao.findByExample(pattern, connection));
			// Sorted ascending by checked date, with null dates last: times t2, null, t1 come out
			// as t1, t2, null.
			logs.sort(Comparator.comparing(WorkflPfDocChLog::getCheckedDate, Comparator.nullsLast(Comparator.naturalOrder())));
			List<UploadDocChecks> confirmations = new ArrayList<>();
			for (WorkflPfDocChLog log : logs) {
				confirmations.add(new UploadDocChecks(log.getCheckedDate()));
			}
			// Each check yields one group even when it has no logs; its confirmation list is then
			// empty.
			groups.add(new UploadGroupChecks(check.getDocumentId(), confirmations));
		}
		return groups;
	}
}
