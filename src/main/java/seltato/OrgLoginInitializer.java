package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.FidoSettings;

/** Stores the default login settings (FIDO) of a new org, unless it has settings already. */
public final class OrgLoginInitializer {

	private OrgLoginInitializer() {
	}

	public static void initialize(Long orgId, RequestContext context, Connection con) throws ServiceException, SQLException {
		OrgSettingsDao dao = new OrgSettingsDao(context, null);
		FidoSettings settings = dao.loadSettings(orgId, con);
		if (settings.getId() != null)
			return;
		try {
			dao.saveSettings(settings, con);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot store the login settings of org '" + orgId + "': " + e.getMessage(), e);
		}
	}
}
