package seltato;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.dave.bo.CertOcspResp;

/**
 * Data access for the registry of certificates and their pre-produced OCSP responses (CertOcspResp).
 */
public class CertOcspResponseDao extends AbstractDao<CertOcspResp> {

	public CertOcspResponseDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected CertOcspResp create() {
		return new CertOcspResp();
	}

	/**
	 * @return the registry entries matching the non-null attributes of the pattern
	 */
	public List<CertOcspResp> findCertOcspResp(CertOcspResp pattern, Connection connection)
			throws SQLException, ServiceException {
		return find(pattern, connection);
	}

	/**
	 * Finds the issuer ID of the CertID by the SHA-1 hashes of the issuer's name and key that the
	 * registry holds for the issuer's certificates.
	 *
	 * @param certId the CertID of an OCSP request
	 * @param required true if a CertID of an unknown issuer is an error, false to return null then
	 * @return the issuer ID, or null for an unknown issuer if not required
	 * @throws ServiceException if a required issuer is unknown, or the hashes name several issuers
	 */
	public static Long resolveIssuerId(OcspCertId certId, boolean required, Connection connection)
			throws ServiceException, SQLException {
		Long issuerId = null;
		if (certId.getHashAlgorithm().getAlgorithm().matches(Asn1ObjectId.of("1.3.14.3.2.26"))) {
			try (PreparedStatement stmt = connection.prepareStatement(
					"SELECT DISTINCT issuerId FROM CertOcspResp WHERE issuerNameHash = ? AND issuerKeyHash = ?")) {
				stmt.setString(1, HexEncoder.encode(certId.getIssuerNameHash()));
				stmt.setString(2, HexEncoder.encode(certId.getIssuerKeyHash()));
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						issuerId = rs.getLong(1);
						if (rs.next()) {
							throw new ServiceException("The issuer of the CertID " + certId + " is not unique in the registry.");
						}
					}
				}
			}
		}
		if (null == issuerId && required) {
			throw new ServiceException("The issuer of the CertID " + certId + " is unknown in the registry.");
		}
		return issuerId;
	}

	/**
	 * Stores a time stamp of the certificate or of the OCSP response of a registry entry.
	 *
	 * @param isCertificate true for the time stamp of the certificate, false for the one of the OCSP response
	 * @throws RestException if the entry cannot be updated
	 */
	public void saveTimestamp(byte[] timestampToken, Date timestampTime, BigInteger timestampSerial,
			Asn1ObjectId hashAlgorithm, byte[] tsaCertificate, String serialNumber, Long issuerId,
			boolean isCertificate, Connection connection) throws RestException {
		CertOcspResp values = new CertOcspResp();
		String serial = null == timestampSerial ? null : timestampSerial.toString(10);
		if (isCertificate) {
			values.setCertTimestamp(timestampToken);
			values.setCertTimestampTime(timestampTime);
			values.setCertTimestampSerial(serial);
			values.setCertTimestampHashAlg(hashAlgorithm.getIdString());
			values.setCertTimestampTsaCert(tsaCertificate);
		} else {
			values.setOcspTimestamp(timestampToken);
			values.setOcspTimestampTime(timestampTime);
			values.setOcspTimestampSerial(serial);
			values.setOcspTimestampHashAlg(hashAlgorithm.getIdString());
			values.setOcspTimestampTsaCert(tsaCertificate);
		}
		CertOcspResp match = new CertOcspResp();
		match.setSerialNumber(serialNumber);
		match.setIssuerId(issuerId);
		long rows;
		try {
			rows = update(values, match, connection);
		} catch (Exception e) {
			Log.error(e);
			throw new RestException("The timestamp of the entry with serial number " + serialNumber + " and issuer ID "
					+ issuerId + " cannot be saved: " + e.getMessage(), 500);
		}
		if (1 != rows) {
			throw new RestException("Saving the timestamp of the entry with serial number " + serialNumber
					+ " and issuer ID " + issuerId + " has changed " + rows + " rows instead of 1.", 500);
		}
	}
}
