package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Checks the SAML settings of an org: single sign-on that is required, or a local login that is
 * switched off, leaves the users no way to log in while SAML is not enabled.
 */
public final class SamlSettingsChecker {

	private SamlSettingsChecker() {
	}

	public static void checkSamlSettingsForOrg(Long orgId, RequestContext context, Connection con) throws SQLException {
		SamlSettingsDao dao = new SamlSettingsDao(context, null);
		if (!dao.isSamlEnabled(orgId, con) && (dao.isSsoRequired(orgId, con) || dao.isLocalLoginDisabled(orgId, con)))
			Log.warn("Org with ID '" + orgId + "' requires SAML single sign-on or has no local login, but SAML is not enabled.");
	}
}
