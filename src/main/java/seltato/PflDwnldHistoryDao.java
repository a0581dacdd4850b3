/*
 * DAO for PflDwnldHistory rows whose only own code is create, which returns a new PflDwnldHistory
 * for the inherited AbstractDao operations.
 */
package seltato;

import welroren.workflow.bo.PflDwnldHistory;

/**
 * Download history of workflow portfolios.
 */
public class PflDwnldHistoryDao extends AbstractDao<PflDwnldHistory> {

	public PflDwnldHistoryDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected PflDwnldHistory create() {
		return new PflDwnldHistory();
	}
}
