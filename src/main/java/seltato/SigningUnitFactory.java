package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.SoftSignUnit;

/** The soft signing units (software keys with their certificates) of the users and organisations. */
public class SigningUnitFactory extends AbstractDao<SoftSignUnit> {

	public SigningUnitFactory(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SoftSignUnit create() {
		return new SoftSignUnit();
	}

	public SoftSignUnit getSoftSignUnit(Long id, Connection connection) throws SQLException, ServiceException {
		return findById(id, connection);
	}

	/**
	 * The units of the organisation that are digital seals or personal units, of the user and of
	 * the SecSign ID where given, active ones only if asked, with a certificate only if asked, and of
	 * the download ticket where given.
	 */
	public List<SoftSignUnit> findSoftSignUnits(boolean digitalSeal, Long userIdId, Long secSignIdId, Long orgId,
			boolean activeOnly, boolean withCertificate, String downloadTicket, Connection connection)
			throws SQLException, ServiceException {
		SoftSignUnit pattern = new SoftSignUnit();
		pattern.setAttribute("userIdId", userIdId);
		pattern.setAttribute("secSignIdId", secSignIdId);
		pattern.setOrgId(orgId);
		pattern.setDownloadTicket(downloadTicket);
		if (activeOnly)
			pattern.setActive(Boolean.TRUE);
		return findByExample(pattern, connection).stream()
				.filter(u -> digitalSeal == Boolean.TRUE.equals(u.getAttribute("digitalSeal")))
				.filter(u -> !withCertificate || u.getCertificateBytes() != null)
				.collect(Collectors.toList());
	}

	public List<SoftSignUnit> findSuitableUnits(boolean digitalSeal, Long userIdId, Long secSignIdId, Long orgId,
			boolean activeOnly, boolean withCertificate, String downloadTicket, Connection connection)
			throws SQLException, ServiceException {
		return findSoftSignUnits(digitalSeal, userIdId, secSignIdId, orgId, activeOnly, withCertificate, downloadTicket, connection);
	}

	/** The units that match the set fields of the pattern. */
	public List<SoftSignUnit> findSoftSignUnits(SoftSignUnit pattern, Connection connection) throws SQLException {
		return findByExample(pattern, connection);
	}
}
