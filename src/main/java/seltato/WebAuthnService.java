package seltato;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

/**
 * The WebAuthn ceremonies of the server: registration of a FIDO2 authenticator for a SecSign ID
 * and authentication with it. Each start stores a random challenge with the options sent to the
 * browser; each finish verifies the browser's answer against them.
 */
public final class WebAuthnService {

	/** How long the browser waits for the user, in milliseconds. */
	private static final long DEFAULT_TIMEOUT = 120000L;

	private static final SecureRandom RANDOM = new SecureRandom();

	private WebAuthnService() {
	}

	/**
	 * Starts the registration of an authenticator.
	 *
	 * @param rpId the relying party ID, the host name the browser shows
	 * @param rpName the relying party's name shown to the user
	 * @param timeout milliseconds; null for the default
	 * @param excludeCredentials credentials not to register again; null for those the user has
	 * @param conformanceTest whether the credential belongs to a FIDO conformance test
	 */
	public static PublicKeyCredentialCreationOptions startRegistration(String rpId, String rpName, SecSignID secSignId, String userName,
			String displayName, Long timeout, AuthenticatorSelectionCriteria authenticatorSelection, AttestationConveyance attestation,
			List<CredentialDescriptor> excludeCredentials, FidoCredentialStore store, boolean conformanceTest, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		String challenge = newChallenge();
		if (excludeCredentials == null) {
			excludeCredentials = descriptors(store.findCredentials(secSignId.getUserName(), rpId, connection));
		}
		List<PublicKeyCredentialParameters> parameters = new ArrayList<>();
		for (CoseAlgorithm alg : new CoseAlgorithm[] { CoseAlgorithm.ES256, CoseAlgorithm.EdDSA, CoseAlgorithm.RS256, CoseAlgorithm.PS256 }) {
			parameters.add(new PublicKeyCredentialParameters(alg));
		}
		PublicKeyCredentialCreationOptions options = new PublicKeyCredentialCreationOptions(new PublicKeyCredentialRpEntity(rpId, rpName),
				challenge,
				new PublicKeyCredentialUserEntity(Base64.getEncoder().encodeToString(secSignId.getUserName().getBytes(StandardCharsets.UTF_8)),
						userName, displayName),
				parameters, timeout != null ? timeout : DEFAULT_TIMEOUT, attestation, authenticatorSelection, excludeCredentials);

		FidoCredential pending = new FidoCredential();
		pending.setSecSignIdId(secSignId.getId());
		pending.setSecSignIdName(secSignId.getUserName());
		pending.setUserIdentifier(secSignId.getUserName());
		pending.setRpId(rpId);
		pending.setChallenge(challenge);
		pending.setRequestOptions(JsonUtil.toJson(options.toMap()).getBytes(StandardCharsets.UTF_8));
		pending.setConformanceTest(conformanceTest);
		pending.setFinished(Boolean.FALSE);
		pending.setCreated(new Date());
		store.insert(pending, connection);
		return options;
	}

	/**
	 * Finishes a registration: verifies the browser's answer and the attestation, and stores the
	 * credential.
	 *
	 * @param credentialId the credential ID, Base64 (URL-safe or not)
	 * @param clientDataJSON the client data as JSON text
	 * @param attestationObject the attestation object, Base64 (URL-safe or not)
	 * @throws IllegalArgumentException when the answer does not match a started registration or
	 *             fails a check
	 */
	public static void finishRegistration(SecSignID secSignId, String credentialId, String clientDataJSON, String attestationObject,
			FidoCredentialStore store, Connection connection) throws Exception {
		PublicKeyCredential response = new PublicKeyCredential(toStandard(credentialId), clientDataJSON, toStandard(attestationObject));
		FidoCredential pending = findPending(response, secSignId, false, store, connection);
		WebAuthnVerifier.verify(response, pending);

		AttestationObject attestation = response.getAttestationObject();
		AuthenticatorData authData = attestation.getAuthData();
		AttestationResult result = FidoRegistrationVerifier.verifyFidoAttestation(attestation.getFormat(), attestation.getAttestationInput(),
				authData, response.getClientDataJson(), pending, connection);

		pending.setCredentialIdB64(unpadded(response.getCredentialId().getBytes()));
		pending.setAuthData(authData.getRawData().getBytes());
		pending.setSignCount(authData.getSignCount());
		pending.setAaguid(FidoMetadata.formatUuid(authData.getAaguid().getBytes()));
		if (result.getCertificateChain() != null && !result.getCertificateChain().isEmpty()) {
			pending.setAttestationCertificate(Base64.getEncoder().encodeToString(result.getCertificateChain().get(0)));
		}
		pending.setAttestationType(AttestationType.toWireName(result.getAttestationType()));
		pending.setProductName(result.getProductName());
		pending.setChallenge(null);
		pending.setFinished(Boolean.TRUE);
		store.update(pending, connection);
		Log.info("Registered FIDO credential " + pending.getCredentialIdB64() + " for SecSign ID " + secSignId.getUserName());
	}

	/**
	 * Starts an authentication with the credentials the user registered for the relying party.
	 *
	 * @param timeout milliseconds; null for the default
	 * @param userVerification null for the browser's default
	 */
	public static PublicKeyCredentialRequestOptions startAuthentication(String rpId, SecSignID secSignId, Long timeout,
			UserVerificationRequirement userVerification, FidoCredentialStore store, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		List<FidoCredential> credentials = store.findCredentials(secSignId.getUserName(), rpId, connection);
		String challenge = newChallenge();
		PublicKeyCredentialRequestOptions options = new PublicKeyCredentialRequestOptions(challenge, timeout != null ? timeout : DEFAULT_TIMEOUT,
				rpId, descriptors(credentials), userVerification);
		byte[] optionsJson = JsonUtil.toJson(options.toMap()).getBytes(StandardCharsets.UTF_8);
		for (FidoCredential credential : credentials) {
			credential.setChallenge(challenge);
			credential.setRequestOptions(optionsJson);
			store.update(credential, connection);
		}
		return options;
	}

	/**
	 * Finishes an authentication: the answer must be for a started authentication with a
	 * credential of this user, and carry a valid signature by that credential.
	 *
	 * @param userHandle the user handle the authenticator returned, Base64; may be null
	 * @throws IllegalArgumentException when a check fails
	 */
	public static void finishAuthentication(SecSignID secSignId, String credentialId, String clientDataJSON, String authenticatorData,
			String signature, String userHandle, FidoCredentialStore store, Connection connection) throws Exception {
		PublicKeyCredential response = new PublicKeyCredential(toStandard(credentialId), clientDataJSON, toStandard(authenticatorData),
				toStandard(signature), userHandle == null ? null : toStandard(userHandle));
		FidoCredential credential = store.findByCredentialId(unpadded(response.getCredentialId().getBytes()), connection);
		if (credential == null || !secSignId.getUserName().equals(credential.getUserIdentifier())) {
			throw new IllegalArgumentException("The FIDO credential is not registered for " + secSignId.getUserName());
		}
		if (credential.getChallenge() == null) {
			throw new IllegalArgumentException("No FIDO authentication was started for this credential");
		}
		WebAuthnVerifier.verify(response, credential);

		byte[] rawAuthData = response.getAuthenticatorData().getRawData().getBytes();
		byte[] clientDataHash = sha256(response.getClientDataJson().getBytes(StandardCharsets.UTF_8));
		byte[] signedData = new byte[rawAuthData.length + clientDataHash.length];
		System.arraycopy(rawAuthData, 0, signedData, 0, rawAuthData.length);
		System.arraycopy(clientDataHash, 0, signedData, rawAuthData.length, clientDataHash.length);
		if (!PublicKeyCose.verifyWithKey(AuthenticatorData.parse(credential.getAuthData()).getCredentialPublicKey(), signedData,
				response.getSignature().getBytes())) {
			throw new IllegalArgumentException("The signature of the FIDO assertion is invalid");
		}
		credential.setSignCount(response.getAuthenticatorData().getSignCount());
		credential.setChallenge(null);
		store.update(credential, connection);
	}

	private static FidoCredential findPending(PublicKeyCredential response, SecSignID secSignId, boolean finished, FidoCredentialStore store,
			Connection connection) throws SQLException, ServiceException {
		String challenge = Base64.getEncoder().encodeToString(response.getChallenge().getBytes());
		for (FidoCredential candidate : store.findByChallenge(challenge, connection)) {
			if (secSignId.getUserName().equals(candidate.getUserIdentifier()) && finished == Boolean.TRUE.equals(candidate.getFinished())) {
				return candidate;
			}
		}
		throw new IllegalArgumentException("No FIDO registration was started with this challenge for " + secSignId.getUserName());
	}

	private static List<CredentialDescriptor> descriptors(List<FidoCredential> credentials) {
		List<CredentialDescriptor> result = new ArrayList<>();
		for (FidoCredential credential : credentials) {
			result.add(new CredentialDescriptor(new ByteKey(Base64.getDecoder().decode(Base64Codec.addPadding(credential.getCredentialIdB64()))), null));
		}
		return result;
	}

	private static String newChallenge() {
		byte[] challenge = new byte[32];
		RANDOM.nextBytes(challenge);
		return Base64.getEncoder().encodeToString(challenge);
	}

	/** @return Base64 in the standard alphabet with padding, from URL-safe or standard Base64 */
	private static String toStandard(String base64) {
		return Base64Codec.parseBase64Url(base64);
	}

	private static String unpadded(byte[] data) {
		return Base64.getEncoder().withoutPadding().encodeToString(data);
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
