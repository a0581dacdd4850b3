package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.ProcessAccess;

/** Writes a change of the data process grants of a user group: the removed grants go, the added ones are stored. */
public class ProcessAccessWriter extends AbstractDao<ProcessAccess> {

	public ProcessAccessWriter(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected ProcessAccess create() {
		return new ProcessAccess();
	}

	public void apply(Connection connection, ProcessAccessChanges changes) throws SQLException, ServiceException, DatabaseException {
		for (ProcessAccess removed : changes.getRemoved()) {
			ProcessAccess pattern = new ProcessAccess();
			pattern.setUserGroupId(removed.getUserGroupId());
			pattern.setDataProcessId(removed.getDataProcessId());
			deleteByExample(pattern, connection);
		}
		for (ProcessAccess added : changes.getAdded())
			insert(added, connection);
	}
}
