package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserConfig;

/**
 * The sign-up and login settings of an organisation: the user configuration stored for it and the
 * session settings of the server, and whether user contingents are switched on.
 */
public class SignUpUserContingentUtils extends AbstractDao<UserConfig> {

	public SignUpUserContingentUtils(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserConfig create() {
		return new UserConfig();
	}

	/** The session settings that apply to the organisation. */
	public static SessionSettings forOrg(Long orgId) {
		return RequestContext.getInstance().getConfig();
	}

	/** Whether user contingents are switched on for the organisation. */
	public static boolean isEnabled(Long orgId) {
		return RequestContext.getInstance().getConfig().isUserContingentEnabled();
	}

	public static boolean isContingentEnabled(Long orgId) {
		return isEnabled(orgId);
	}

	public static boolean isContingentActive(Long orgId) {
		return isEnabled(orgId);
	}

	/** The user configuration of the organisation; a new one with its defaults if none is stored. */
	public UserConfig loadUserConfig(Long orgId, Connection connection) throws SQLException, ServiceException {
		UserConfig pattern = new UserConfig();
		pattern.setAttribute("orgId", orgId);
		UserConfig found = findFirst(pattern, connection);
		if (found == null) {
			// An org without settings: the defaults that the login steps assume (fake password
			// login on, clearer errors off, trusted devices needed).
			pattern.setAttribute("fakePwLoginActive", Boolean.TRUE);
			pattern.setAttribute("showClearerErrors", Boolean.FALSE);
			pattern.setAttribute("trustDvcNeedForLgn", Boolean.TRUE);
		}
		return found != null ? found : pattern;
	}
}
