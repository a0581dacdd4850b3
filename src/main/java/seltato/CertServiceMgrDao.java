package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertServiceMgr;

/**
 * Data access for the certificate service managers (CSM) of an organisation.
 */
public class CertServiceMgrDao extends AbstractDao<CertServiceMgr> {

	public CertServiceMgrDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CertServiceMgr create() {
		return new CertServiceMgr();
	}

	/** @return the managers of the organisation, only the active ones when asked */
	public List<CertServiceMgr> findByOrg(Long orgId, boolean activeOnly, Connection connection) throws SQLException, ServiceException {
		CertServiceMgr pattern = new CertServiceMgr();
		pattern.setAttribute("orgId", orgId);
		if (activeOnly) {
			pattern.setAttribute("active", Boolean.TRUE);
		}
		return findByExample(pattern, connection);
	}
}
