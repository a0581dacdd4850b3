package seltato;

import java.sql.Connection;

/**
 * The permissions the server holds in memory for an org's sessions: the defined data processes
 * that the permission checks grant. A refresh after a change of grants reads them again.
 */
public class PermissionCache {

	private final RequestContext context;

	public PermissionCache(RequestContext context) {
		this.context = context;
	}

	/** Reads the defined data processes again on their next use if reload is set. */
	public void refresh(Connection connection, boolean reload) {
		if (reload)
			context.permissions().reload();
	}
}
