package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.DataProcess;

/** All data processes that can be granted to user groups, for a handler whose user sees all data. */
public class AllDataProcessesLoader {

	public AllDataProcessesLoader(SecSignWebHandler handler) {
	}

	/** The data processes by ID, each with its name, parent, description and a map for its children. */
	public Map<String, Object> load(RequestContext context, Connection connection) throws SQLException {
		Map<String, Object> processes = new LinkedHashMap<>();
		for (DataProcess process : new DataProcessLoader(context, null).findAll(connection)) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", process.getId());
			map.put("name", process.getProcessName());
			map.put("parentid", process.getParentId());
			map.put("description", process.getDescription());
			map.put("children", new LinkedHashMap<String, Object>()); // filled with its sub-processes where the tree is built
			processes.put(String.valueOf(process.getId()), map);
		}
		return processes;
	}
}
