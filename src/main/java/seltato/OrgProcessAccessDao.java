/*
 * Reads the rows that grant data processes, by organisation, through AbstractDao's
 * match-by-example with a pattern object that carries only the org ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.OrgProcessAccess;

public class OrgProcessAccessDao extends AbstractDao<OrgProcessAccess> {

	public OrgProcessAccessDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected OrgProcessAccess create() {
		return new OrgProcessAccess();
	}

	/**
	 * @return the data process grants of all generic user groups of the organisation
	 */
	public List<OrgProcessAccess> findByOrgId(Long orgId, Connection connection) throws SQLException, ServiceException {
		// A null orgId is passed on as it is; no check happens here.
		OrgProcessAccess example = new OrgProcessAccess();
		example.setOrgId(orgId);
		return findByExample(example, connection);
	}
}
