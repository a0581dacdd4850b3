package seltato;

import welroren.workflow.bo.SealConfig;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The seal configurations of the organizations, found by id or by name within an org.
 */
public class SealConfigDao extends AbstractDao<SealConfig> {

	public SealConfigDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SealConfig create() {
		return new SealConfig();
	}

	/** The seal configuration of that name in the org, or null. */
	public SealConfig findByName(String name, Long orgId, Connection connection) throws SQLException, ServiceException {
		if (name == null) {
			return null;
		}
		SealConfig pattern = create();
		pattern.setName(name);
		pattern.setAttribute("orgId", orgId);
		return findFirst(pattern, connection);
	}
}
