/*
 * Loads form history rows through the shared DAO base, which fills the empty rows that create
 * supplies; findByHistoryIds returns every row whose historyId is in the given list.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.FormHistory;

/**
 * Form field changes recorded with the workflow history.
 */
public class FormHistoryDao extends AbstractDao<FormHistory> {

	public FormHistoryDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FormHistory create() {
		return new FormHistory();
	}

	public List<FormHistory> findByHistoryIds(List<Long> historyIds, Connection connection) throws ServiceException, SQLException {
		FormHistory example = new FormHistory();
		try {
			// Builds an IN pattern on the BIGINT historyId column; a failure to build it is
			// rethrown as a ServiceException.
			example.setInPattern("historyId", java.sql.Types.BIGINT, historyIds);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot set history IDs as pattern: " + e.getMessage(), e);
		}
		return findByExample(example, connection);
	}
}
