/*
 * Reads and replaces an organisation's allowed AAGUIDs in the FidoAaguid table, using the
 * connection passed to each call. The constructor keeps nothing.
 */
package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The authenticator models (AAGUIDs) an organisation allows for FIDO registration; none listed
 * means all are allowed.
 */
public class FidoAaguidDao {

	public FidoAaguidDao(RequestContext requestContext, DaoSettings daoSettings) {
	}

	/**
	 * Results are sorted by AAGUID; an organisation without rows gives an empty list.
	 */
	public List<String> listAaguids(Long orgId, Connection connection) throws SQLException {
		List<String> aaguids = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement("SELECT aaguid FROM FidoAaguid WHERE orgId = ? ORDER BY aaguid")) {
			ps.setLong(1, orgId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					aaguids.add(rs.getString(1));
				}
			}
		}
		return aaguids;
	}

	/** Replaces the allowed AAGUIDs of the organisation. */
	public void saveAaguids(Long orgId, List<String> aaguids, Connection connection) throws SQLException {
		// Deleting first and then inserting makes the stored rows match the given list.
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM FidoAaguid WHERE orgId = ?")) {
			ps.setLong(1, orgId);
			ps.executeUpdate();
		}
		// One prepared statement is reused for every row.
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO FidoAaguid (orgId, aaguid) VALUES (?, ?)")) {
			for (String aaguid : aaguids) {
				// Empty strings are skipped; duplicates are inserted as given.
				if (!aaguid.isEmpty()) {
					ps.setLong(1, orgId);
					ps.setString(2, aaguid);
					ps.executeUpdate();
				}
			}
		}
	}
}
