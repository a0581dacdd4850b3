/*
 * Reads and writes WorkflPfApproval rows through AbstractDao. Single saves pass true as the base
 * class's extra flag. Deleting a portfolio's approvals also removes its approval steps.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfApproval;

/**
 * DAO class for workflow portfolio approval entries.
 */
public class WorkflPfApprovalDao extends AbstractDao<WorkflPfApproval> {

	/**
	 * Constructor.
	 * 
	 * @param requestContext The user context object
	 * @param daoSettings The DAO settings object
	 */
	public WorkflPfApprovalDao( RequestContext requestContext, DaoSettings daoSettings ) {
		super( requestContext, daoSettings );
	}

	@Override
	protected WorkflPfApproval create() {
		return new WorkflPfApproval();
	}
	
	@Override
	public void saveEntry( Entity entry, Connection connection ) throws ServiceException, FieldValidationException, SQLException {
		saveEntry( entry, connection, true );
	}
	
	public long deleteApprovals( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		// The step rows are deleted first, on the same connection. An error thrown here stops the
		// method before any approval row is removed.
		new WorkflPfApprovalStepDao( requestContext, daoSettings ).deleteByPortfolio( portfolioId, connection );
		WorkflPfApproval wpa = new WorkflPfApproval();
		wpa.setPortfolioId( portfolioId );
		// The returned count covers only the approval rows; the number of deleted steps is
		// discarded.
		return deleteByPattern( wpa, connection );
	}
}
