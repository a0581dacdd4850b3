package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The LDAP directories a SAML service provider authenticates its users against. A row without a
 * directory stands for the local login.
 */
public class SamlLdapDirDao {

	public SamlLdapDirDao(RequestContext requestContext, DaoSettings daoSettings) {
	}

	/** @return the directory IDs of the service provider, null for the local login */
	public Long[] getLdapDirIds(Long samlServiceProvId, Connection connection) throws SQLException {
		List<Long> ids = new ArrayList<>();
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT extLdapDirId FROM SamlLdapDir WHERE samlServiceProvId = ? ORDER BY samlLdapDirId")) {
			ps.setLong(1, samlServiceProvId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					long id = rs.getLong(1);
					ids.add(rs.wasNull() ? null : id);
				}
			}
		}
		return ids.toArray(new Long[0]);
	}
}
