package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The sign configurations of the organizations, found by id or by name within an org.
 */
public class SignConfigDao extends AbstractDao<SignatureConfig> {

	public SignConfigDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SignatureConfig create() {
		return new SignatureConfig();
	}

	/** The sign configuration of that name in the org, or null. */
	public SignatureConfig findByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
		if (name == null) {
			return null;
		}
		SignatureConfig pattern = create();
		pattern.setName(name);
		pattern.setAttribute("orgId", orgId);
		return findFirst(pattern, connection);
	}
}
