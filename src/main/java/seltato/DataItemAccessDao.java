/*
 * Maps each data item granted to a user group to its grant. It finds the group's DataItemAccess
 * rows by example, then loads each grant's item by key.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

/** The data items granted to user groups. */
public class DataItemAccessDao extends AbstractDao<DataItemAccess> {

	public DataItemAccessDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected DataItemAccess create() {
		return new DataItemAccess();
	}

	/** The data items granted to the user group, each with its grant. */
	public Map<DataItem, DataItemAccess> findByUserGroup(Long userGroupId, Connection connection) throws SQLException, ServiceException {
		DataItemAccess pattern = new DataItemAccess();
		pattern.setUserGroupId(userGroupId);
		// The LinkedHashMap keeps the items in the order the grants were found.
		Map<DataItem, DataItemAccess> result = new LinkedHashMap<>();
		AbstractDao<DataItem> items = new AbstractDao<DataItem>(requestContext, daoSettings) {
			@Override
			protected DataItem create() {
				return new DataItem();
			}
		};
		for (DataItemAccess access : findByExample(pattern, connection)) {
			DataItem item = items.findById(access.getDataItemId(), connection);
			// A grant whose item is not found is left out, so the map can hold fewer entries than
			// there are grants.
			if (item != null)
				result.put(item, access);
		}
		return result;
	}
}
