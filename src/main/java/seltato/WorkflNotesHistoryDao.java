/*
 * Reads and writes WorkflNotesHistory rows through AbstractDao. Both save methods pass their
 * arguments on to the base class overloads that take one more flag, and always set that flag to
 * false.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Workflow DAO class.
 */
public class WorkflNotesHistoryDao extends AbstractDao<WorkflNotesHistory> {

	/**
	 * Constructor.
	 * 
	 * @param requestContext The user context object
	 * @param daoSettings The DAO settings object
	 */
	public WorkflNotesHistoryDao( RequestContext requestContext, DaoSettings daoSettings ) {
		super( requestContext, daoSettings );
	}

	@Override
	protected WorkflNotesHistory create() {
		return new WorkflNotesHistory();
	}
	
	@Override
	public void saveEntry( Entity entry, Connection connection ) throws ServiceException, FieldValidationException, SQLException {
		saveEntry( entry, connection, false );
	}
	
	@Override
	public void saveEntries( List<? extends Entity> list, boolean b, int maxNumberToBulkInsert, Connection connection ) throws DatabaseException, ServiceException, SQLException {
		// The list, the flag b and the bulk-insert limit are passed on unchanged, so batching
		// follows the base class.
		saveEntries( list, b, maxNumberToBulkInsert , connection, false );
	}
}
