package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The SAML login settings of an organisation: whether SAML single sign-on is on or required,
 * whether local logins are off, and where the preset SecSign ID is looked up in the directory.
 * An organisation without settings has everything off.
 */
public class SamlSettingsDao {

	public SamlSettingsDao(RequestContext requestContext, DaoSettings daoSettings) {
	}

	public boolean isSamlEnabled(Long orgId, Connection connection) throws SQLException {
		return Boolean.TRUE.equals(read("samlEnabled", orgId, connection));
	}

	public boolean isSsoRequired(Long orgId, Connection connection) throws SQLException {
		return Boolean.TRUE.equals(read("ssoRequired", orgId, connection));
	}

	public boolean isLocalLoginDisabled(Long orgId, Connection connection) throws SQLException {
		return Boolean.TRUE.equals(read("localLoginDisabled", orgId, connection));
	}

	/** @return the LDAP base to look the preset SecSign ID up under */
	public String getLookupId(Long orgId, Connection connection) throws SQLException {
		return (String) read("lookupId", orgId, connection);
	}

	/** @return the LDAP attribute that holds the preset SecSign ID */
	public String getLookupAttribute(Long orgId, Connection connection) throws SQLException {
		return (String) read("lookupAttribute", orgId, connection);
	}

	private static Object read(String column, Long orgId, Connection connection) throws SQLException {
		// column is one of the names above, never a caller's value
		try (PreparedStatement ps = connection.prepareStatement("SELECT " + column + " FROM SamlSettings WHERE orgId = ?")) {
			ps.setLong(1, orgId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
