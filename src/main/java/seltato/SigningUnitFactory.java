package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;

/** The soft signing units (software keys with their certificates) of the users and organisations. */
public class SigningUnitFactory extends AbstractDao<SoftSignUnit> {

	public SigningUnitFactory(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SoftSignUnit create() {
		return new SoftSignUnit();
	}

	/** The unit with the ID; a ServiceException if there is none. */
	public SoftSignUnit getSoftSignUnit(Long id, Connection connection) throws SQLException, ServiceException {
		SoftSignUnit unit = findById(id, connection);
		if (unit == null)
			throw new ServiceException("Soft sign unit " + id + " not found.");
		return unit;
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

	/**
	 * Adds the certificates of the user's units (digital seals or not) with the sign unit ID to the
	 * certificates the user is trusted with in the org.
	 */
	public void registerUserCertificate(Long signUnitId, Long orgId, boolean digitalSeal, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		SoftSignUnit pattern = new SoftSignUnit();
		pattern.setSignUnitId(signUnitId);
		for (SoftSignUnit unit : findByExample(pattern, connection)) {
			if (unit.getCertificateBytes() == null || digitalSeal != Boolean.TRUE.equals(unit.getAttribute("digitalSeal")))
				continue;
			UserCertificate certificate = new UserCertificate();
			certificate.setCertificate(unit.getCertificateBytes());
			certificate.setCertificateTypeId(1L);
			Base64Util.encode(certificate);
			certificate.setAttribute("softSignUnitId", unit.getId());
			new CertificateDao(requestContext, null).insert(certificate, connection);
			UserCrtBelongsTo belongsTo = new UserCrtBelongsTo();
			belongsTo.setOrgId(orgId);
			belongsTo.setUserIdId(unit.getUserIdId());
			belongsTo.setHashCertificate(Base64Util.hashCertificate(certificate));
			new UserCrtBelongsToDao(requestContext, null).insert(belongsTo, connection);
		}
	}

	/** Opens the unit's key with its certificate; the flag is that of the smart-card units and changes nothing here. */
	public SignUnit open(SoftSignUnit unit, boolean flag, Connection connection) throws ServiceException {
		if (unit.getPrivateKey() == null || unit.getCertificate() == null)
			throw new ServiceException("The soft sign unit " + unit.getSignUnitId() + " holds no key or no certificate.");
		try {
			return new SignUnit(unit.getPrivateKey().toPrivateKey(), new CertificateParser[] { new CertificateParser(unit.getCertificate()) });
		} catch (Exception e) {
			throw new ServiceException("Cannot open the soft sign unit " + unit.getSignUnitId() + ": " + e.getMessage(), e);
		}
	}

	/** The units that match the set fields of the pattern. */
	public List<SoftSignUnit> findSoftSignUnits(SoftSignUnit pattern, Connection connection) throws SQLException {
		return findByExample(pattern, connection);
	}
}
