package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The history of the data the server deleted for an org (such as expired workflows or accounts
 * after their grace period): each entry with its time, the kind of data, the number of items and
 * a description, from the table DataDeletionHistory.
 */
public class DataDeletionHistoryAccess {

	public DataDeletionHistoryAccess(RequestContext context, DaoSettings settings) {
	}

	/** The entries of the org by ID, newest first. */
	public Map<String, Object> getHistory(Long orgId, Connection con) throws SQLException {
		Map<String, Object> history = new LinkedHashMap<>();
		try (PreparedStatement stmt = con.prepareStatement("SELECT DataDeletionHistoryId, dateCreated, dataType, itemCount, description"
				+ " FROM DataDeletionHistory WHERE orgId = ? ORDER BY dateCreated DESC, DataDeletionHistoryId DESC")) {
			stmt.setObject(1, orgId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Map<String, Object> entry = new LinkedHashMap<>();
					entry.put("id", rs.getLong(1));
					entry.put("datecreated", rs.getTimestamp(2));
					entry.put("datatype", rs.getString(3));
					entry.put("itemcount", rs.getLong(4));
					entry.put("description", rs.getString(5));
					history.put(String.valueOf(rs.getLong(1)), entry);
				}
			}
		}
		return history;
	}
}
