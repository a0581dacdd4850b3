package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/** Gives a new org its defaults: its configuration and the default texts of its theme. */
public final class OrgDefaultsInitializer {

	private OrgDefaultsInitializer() {
	}

	public static void initialize(Long orgId, RequestContext context, Connection con) throws ServiceException, SQLException {
		context.getOrgTheme(orgId).initialize(con);
	}
}
