package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.FidoCredential;

/**
 * Data access for the FIDO credentials of the SecSign IDs.
 */
public class FidoCredentialStore extends AbstractDao<FidoCredential> {

	public FidoCredentialStore(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FidoCredential create() {
		return new FidoCredential();
	}

	/** @return the registered credentials of the user for the relying party */
	public List<FidoCredential> findCredentials(String userIdentifier, String rpId, Connection connection) throws SQLException, ServiceException {
		FidoCredential pattern = new FidoCredential();
		pattern.setUserIdentifier(userIdentifier);
		pattern.setRpId(rpId);
		pattern.setFinished(Boolean.TRUE);
		return findByExample(pattern, connection);
	}

	/** @return the credentials whose pending ceremony has this challenge (Base64) */
	public List<FidoCredential> findByChallenge(String challenge, Connection connection) throws SQLException, ServiceException {
		FidoCredential pattern = new FidoCredential();
		pattern.setChallenge(challenge);
		return findByExample(pattern, connection);
	}

	/** @return the credential with this credential ID (Base64 without padding), or null */
	public FidoCredential findByCredentialId(String credentialIdB64, Connection connection) throws SQLException, ServiceException {
		FidoCredential pattern = new FidoCredential();
		pattern.setCredentialIdB64(credentialIdB64);
		pattern.setFinished(Boolean.TRUE);
		List<FidoCredential> found = findByExample(pattern, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the registrations that were started before the date and never finished */
	public List<FidoCredential> getUnfinishedCredentials(Date startedBefore, Connection connection)
			throws SQLException, ServiceException, DatabaseException {
		FidoCredential pattern = new FidoCredential();
		pattern.setFinished(Boolean.FALSE);
		pattern.addCondition("created", Entity.LESS, startedBefore);
		return findByExample(pattern, connection);
	}

	public void deleteCredential(FidoCredential credential, Connection connection) throws SQLException, ServiceException {
		delete(credential, connection);
	}

	/** @return the credentials registered during FIDO conformance tests */
	public List<FidoCredential> getAllCredentials(Connection connection) throws SQLException, ServiceException {
		FidoCredential pattern = new FidoCredential();
		pattern.setConformanceTest(Boolean.TRUE);
		return findByExample(pattern, connection);
	}

	/** @return the devices registered during FIDO conformance tests, by credential row ID */
	public Map<String, Object> getDeviceList(Connection connection) throws SQLException, ServiceException {
		Map<String, Object> devices = new LinkedHashMap<>();
		for (FidoCredential credential : getAllCredentials(connection)) {
			if (!Boolean.TRUE.equals(credential.getFinished())) {
				continue;
			}
			Map<String, Object> device = new LinkedHashMap<>();
			device.put("secsignid", credential.getSecSignIdName());
			device.put("aaguid", credential.getAaguid());
			device.put("productname", credential.getProductName());
			device.put("attestationtype", credential.getAttestationType());
			device.put("created", credential.getCreated());
			devices.put(String.valueOf(credential.getId()), device);
		}
		return devices;
	}
}
