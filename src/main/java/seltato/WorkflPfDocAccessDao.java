package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfDocAccess;

public class WorkflPfDocAccessDao extends AbstractDao<WorkflPfDocAccess> {
	
	/**
	 * Constructor.
	 * 
	 * @param requestContext The user context object
	 * @param daoSettings The DAO settings object
	 */
	public WorkflPfDocAccessDao( RequestContext requestContext, DaoSettings daoSettings ) {
		super( requestContext, daoSettings );
	}
	
	@Override
	protected WorkflPfDocAccess create() {
		return new WorkflPfDocAccess();
	}
	
	@Override
	public void saveEntry( Entity entry, Connection connection ) throws ServiceException, FieldValidationException, SQLException {
		saveEntry( entry, connection, false );
	}

	/**
	 * Either create new access entry or return the already existing entry for the specified workflow
	 * portfolio step and document.
	 *
	 * @param portfolioId The workflow portfolio id to set the access for
	 * @param stepId The workflow portfolio step id to evaluate the document for
	 * @param docId The workflow document to evaluate the access for
	 * @param read If true, the document is to be read during the step to be executed
	 * @param write If true, the document will be written during the step to be executed
	 * @param overwrite If set to true, any already existing read and write value will be overwritten by the
	 *                  two supplied values.
	 * @param connection The JDBC connection to work with
	 * @return The object instance or null, if the provided new values are empty
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database error
	 */
	public WorkflPfDocAccess setDocumentAccess( Long portfolioId, Long stepId, Long docId, Boolean read, Boolean write, boolean overwrite, Connection connection ) throws ServiceException, SQLException {
		// Both values null returns null before the IDs are checked, so a call with nothing to set
		// never fails on a missing step or document ID.
		if( null == read && null == write ) {
			return null;
		}
		
		if( stepId == null ) {
			throw new ServiceException( "Cannot set workflow doc access entry. Workflow portfolio step id is null." );
		}

		if( docId == null ) {
			throw new ServiceException( "Cannot set workflow doc access entry. Document id is null." );
		}

		// The lookup key is document plus step. The portfolio ID is not part of it and is only
		// stored on insert, where it may be null.
		WorkflPfDocAccess docPattern = new WorkflPfDocAccess();
		docPattern.setWorkflDocumentId( docId );
		docPattern.setStepId( stepId );

		List<WorkflPfDocAccess> docList = findByPattern( docPattern, connection );

		WorkflPfDocAccess updateEntry;
		if( docList.isEmpty() ) {
			updateEntry = new WorkflPfDocAccess();
			updateEntry.setWorkflDocumentId( docId );
			updateEntry.setPortfolioId( portfolioId );
			updateEntry.setStepId( stepId );
			updateEntry.setRead( read );
			updateEntry.setWrite( write );
			try {
				saveEntry( updateEntry, connection );
			} catch( DatabaseException ex ) {
				throw new ServiceException( "Cannot insert portfolio step workflow doc access entry in table WorkflPfDocAccess: "+ ex.getMessage(), ex );
			}
		}
		else {
			// More than one row for the same document and step is an error and is not resolved
			// here.
			if( 1 == docList.size() ) {
				// Without overwrite the stored read and write values are kept, and the supplied
				// ones are ignored.
				if( ! overwrite ) {
					// Return the existing entry without changes
					updateEntry = docList.get( 0 );
				}
				else {
					// Update the existing entry and return it with new values
					WorkflPfDocAccess accessPattern = new WorkflPfDocAccess();
					accessPattern.setWorkflDocumentId( docId );
					accessPattern.setStepId( stepId );
					
					// After an overwrite, the returned object is built from the arguments, not
					// reread. It carries document ID, step ID, read and write, but no portfolio ID
					// or other stored fields.
					updateEntry = new WorkflPfDocAccess();
					updateEntry.setRead( read );
					updateEntry.setWrite( write );
					try {
						updateByPattern( updateEntry, accessPattern, connection );
					} catch( DatabaseException ex ) {
						throw new ServiceException( "Cannot update portfolio step workflow doc access entry in table WorkflPfDocAccess: "+ ex.getMessage(), ex );
					}
					updateEntry.setWorkflDocumentId( docId );
					updateEntry.setStepId( stepId );
				}
			}
			else {
				throw new ServiceException( "Cannot set workflow doc access. Found "+ docList.size() +" entries for workflow portfolio step id '"+ stepId +" and document id "+ docId +". Must exactly 1!" );
			}
		}
		
		return updateEntry;
	}
}
