package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertificateConf;

/**
 * Data access for the certificate configuration of the orgs, one row an org.
 */
public class CertConfigDao extends AbstractDao<CertificateConf> {

	public CertConfigDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CertificateConf create() {
		return new CertificateConf();
	}

	/**
	 * @param orgId the org
	 * @param emptyIfMissing true to return an empty configuration of the org when none is stored,
	 *          false to return null then
	 * @return the configuration of the org
	 * @throws RestException if it cannot be read
	 */
	public CertificateConf getConfig(Long orgId, boolean emptyIfMissing, Connection connection) throws RestException {
		CertificateConf pattern = new CertificateConf();
		pattern.setOrgId(orgId);
		List<CertificateConf> confs;
		try {
			confs = find(pattern, connection);
		} catch (SQLException e) {
			throw new RestException("The certificate configuration of the org with ID " + orgId
					+ " cannot be read: " + e.getMessage(), 500, e);
		}
		if (!confs.isEmpty()) {
			return confs.get(0);
		}
		return emptyIfMissing ? pattern : null;
	}

	/**
	 * Replaces the stored configuration of the org by the given one.
	 *
	 * @throws RestException if it cannot be written
	 */
	public void saveConfig(CertificateConf conf, Long orgId, Connection connection) throws RestException {
		CertificateConf match = new CertificateConf();
		match.setOrgId(orgId);
		try {
			if (0 == update(conf, match, connection)) {
				conf.setOrgId(orgId);
				insert(conf, connection);
			}
		} catch (SQLException | ServiceException | DatabaseException e) {
			throw new RestException("The certificate configuration of the org with ID " + orgId
					+ " cannot be saved: " + e.getMessage(), 500, e);
		}
	}
}
