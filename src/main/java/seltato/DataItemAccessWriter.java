package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.DataItemAccess;

/** Writes a change of the data item grants of a user group: the removed grants go, the added ones are stored. */
public class DataItemAccessWriter {

	private final DataItemAccessDao dao;

	public DataItemAccessWriter(RequestContext requestContext, DaoSettings daoSettings) {
		this.dao = new DataItemAccessDao(requestContext, daoSettings);
	}

	public void apply(Connection connection, DataItemAccessChanges changes) throws SQLException, ServiceException, DatabaseException {
		for (DataItemAccess removed : changes.getRemoved()) {
			DataItemAccess pattern = new DataItemAccess();
			pattern.setUserGroupId(removed.getUserGroupId());
			pattern.setDataItemId(removed.getDataItemId());
			dao.deleteByExample(pattern, connection);
		}
		for (DataItemAccess added : changes.getAdded())
			dao.insert(added, connection);
	}
}
