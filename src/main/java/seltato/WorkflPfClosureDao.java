package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfClosure;

/**
 * Database access for workflow portfolio closure entries.
 */
public class WorkflPfClosureDao extends AbstractDao<WorkflPfClosure> {

	/**
	 * Constructor.
	 * 
	 * @param requestContext The user context object
	 * @param daoSettings The DAO settings object
	 */
	public WorkflPfClosureDao( RequestContext requestContext, DaoSettings daoSettings ) {
		super( requestContext, daoSettings );
	}

	@Override
	protected WorkflPfClosure create() {
		return new WorkflPfClosure();
	}
	
	/**
	 * Delete all personal and other closure entries that belong to the specified workflow portfolio. 
	 * 
	 * @param portfolioId The portfolio ID
	 * @param connection The database connection to work with
	 * @return The number of deleted closure entries
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database error
	 */
	public long deleteByPortfolio( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		// A null portfolio ID is rejected before any delete is issued.
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot delete entries from WorkflPfClosure. Portfolio ID is null." );
		}
		
		WorkflPfClosure pattern = new WorkflPfClosure();
		pattern.setPortfolioId( portfolioId );
		long affected = deleteByPattern( pattern, connection );
		
		return affected;
	}
	
	/**
	 * Get all workflow portfolio closure entries that belong to the specified workflow portfolio. 
	 * 
	 * @param portfolioId The portfolio ID
	 * @param connection The database connection to work with
	 * @return List of closure entries
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database error
	 */
	public List<WorkflPfClosure> getClosures( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		// Both filters are null, so this returns every closure of the portfolio. That includes
		// closures marked deleted, and closures both for persons and for others.
		return getFilteredClosures( portfolioId, null, null, connection );
	}

	/**
	 * Get all workflow portfolio closure entries that belong to the specified workflow portfolio. Optionally,
	 * set additional filters for person and deleted closure types. See parameter documentation for details.
	 * A parameter is ignored, if set to null.
	 * 
	 * @param portfolioId The workflow portfolio ID
	 * @param closesForPerson If set to true or false, also filter closures for person property by which
	 *                       closures for workflow participants or other assignees can be distinguished.
	 * @param closesDeleted If set to true or false, also filter closures for deleted closures.
	 * @param connection The open SQL connection to use
	 * @return List of closure records
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database error
	 */
	@NotNull
	public List<WorkflPfClosure> getFilteredClosures( Long portfolioId, Boolean closesForPerson, Boolean closesDeleted, Connection connection ) throws ServiceException, SQLException {
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot get entries from WorkflPfClosure. Portfolio ID is null." );
		}
		
		WorkflPfClosure pattern = new WorkflPfClosure();
		pattern.setPortfolioId( portfolioId );
		// A null filter leaves the field unset, so it does not restrict the query. False is a real
		// filter value and is not the same as null.
		if( closesForPerson != null ) {
			pattern.setForPerson( closesForPerson );
		}
		if( closesDeleted != null ) {
			pattern.setDeleted( closesDeleted );
		}
		
		// Never null; no match gives an empty list.
		return findByPattern( pattern, connection );
	}
}
