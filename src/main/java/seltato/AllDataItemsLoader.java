package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.DataItem;

/** All data items that can be granted to user groups, for a handler whose user sees all data. */
public class AllDataItemsLoader {

	public AllDataItemsLoader(SecSignWebHandler handler) {
	}

	/** The data items by ID, each with its name and description. */
	public Map<String, Object> load(RequestContext context, Connection connection) throws SQLException {
		Map<String, Object> items = new LinkedHashMap<>();
		AbstractDao<DataItem> dao = new AbstractDao<DataItem>(context, null) {
			@Override
			protected DataItem create() {
				return new DataItem();
			}
		};
		for (DataItem item : dao.findAll(connection)) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", item.getId());
			map.put("name", item.getName());
			map.put("description", item.getDescription());
			items.put(String.valueOf(item.getId()), map);
		}
		return items;
	}
}
