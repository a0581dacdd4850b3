package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The history of the users' signature images: each entry records what was done (2 added,
 * 3 deleted) to which user's images, by whom and when, in the table SigImgHistory.
 */
public class SigImgHistory {

	public SigImgHistory(RequestContext context, DaoSettings settings) {
	}

	/** Writes an entry; the image, its type and the note may be null. */
	public void addEntry(Long userIdId, Long action, Long sigImgId, Long sigImgTypeId, Long createdBy, String note, Connection con)
			throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement("INSERT INTO SigImgHistory (userIdId, action, sigImgId, sigImgTypeId,"
				+ " createdBy, note, dateCreated) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			stmt.setObject(1, userIdId);
			stmt.setObject(2, action);
			stmt.setObject(3, sigImgId);
			stmt.setObject(4, sigImgTypeId);
			stmt.setObject(5, createdBy);
			stmt.setString(6, note);
			stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		}
	}
}
