package seltato;

import java.sql.Connection;

/**
 * The audit trail of administrative changes: each record is an audit line in the server's log
 * with its event code, the org, the changed object and the acting user, as the DAOs' own audit
 * lines are written.
 */
public class AuditLog {

	/** Records the event of the org on the object; userId 0 is the server itself. */
	public void record(Connection connection, Long orgId, int eventCode, String message, Long objectId, String objectType,
			Long userId, String details) {
		Log.info("Audit " + eventCode + " org " + orgId + " " + objectType + " " + objectId + " user " + userId + ": " + message
				+ (details == null ? "" : " (" + details + ")"));
	}

	/** Records the event of the org, done by the server itself and about no object. */
	public void log(Connection connection, long eventCode, String message, Long orgId) {
		record(connection, orgId, (int) eventCode, message, null, null, 0L, null);
	}

	/** Records the event of the org on the object, done by the server itself. */
	public void record(Connection connection, int eventCode, String message, Long objectId, String objectType, Long orgId) {
		record(connection, orgId, eventCode, message, objectId, objectType, 0L, null);
	}
}
