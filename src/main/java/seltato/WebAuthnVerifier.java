package seltato;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import welroren.mobile.bo.FidoCredential;

public class WebAuthnVerifier {
	/**
	 * Verifies that the response matches the request. It verifies whether the
	 * challenge returned matches the challenge sent, the origin in the response,
	 * the user verification. In addition it compares the sign counter with the last
	 * known value.
	 */
	public static void verify(final PublicKeyCredential response, final FidoCredential request)
			throws URISyntaxException, JsonException {
		if ((!response.getType().equalsIgnoreCase("webauthn.create"))
				&& (!response.getType().equalsIgnoreCase("webauthn.get"))) {
			throw new IllegalArgumentException(
					"Client Data Verfify failed because the ClientDataJSON type is not webauthn.create or webauthn.get but "
							+ response.getType());
		}

		final String requestedDomain = request.getRpId();
		final String fidoClientOrigin = response.getOrigin();
		final URI uri = new URI(fidoClientOrigin);
		// The origin host must be the requested domain itself or one of its subdomains
		final String originHost = uri.getHost();
		if (!originHost.equals(requestedDomain) && !originHost.endsWith("." + requestedDomain)) {
			throw new IllegalArgumentException(
					"Client Data Verfify failed because the ClientDataJSON origin is not " + requestedDomain
							+ " but " + response.getOrigin());
		}

		final ByteKey requestedChallenge = new ByteKey(Base64Codec.decode(request.getChallenge()));
		final ByteKey responsedChallenge = response.getChallenge();

		if (!responsedChallenge.equals(requestedChallenge)) {
			throw new IllegalArgumentException(
					"Client Data Verfify failed because the ClientDataJSON challenge is not "
							+ HexEncoder.encode(requestedChallenge.getBytes()) + " but "
							+ HexEncoder.encode(responsedChallenge.getBytes()));
		}

		// Check if the RP-Id matches
		final Sha256Digest digest = new Sha256Digest();
		digest.update(request.getRpId().getBytes());
		final ByteKey rpHash = new ByteKey(digest.digest());
		final ByteKey responsedRpIdHash;
		if (response.getType().equalsIgnoreCase("webauthn.create")) {
			responsedRpIdHash = response.getAttestationObject().getAuthData().getRpIdHash();
		} else {
			responsedRpIdHash = response.getAuthenticatorData().getRpIdHash();
		}
		if (!rpHash.equals(responsedRpIdHash)) {
			throw new IllegalArgumentException(
					"Client Data Verfify failed because the RpIdHash is not " + HexEncoder.encode(rpHash.getBytes())
							+ " but " + HexEncoder.encode(responsedRpIdHash.getBytes()));
		}

		// Check if the user verification flag is set if required
		boolean userVerifiedFlag;
		if (response.getType().equalsIgnoreCase("webauthn.create")) {
			userVerifiedFlag = response.getAttestationObject().getAuthData().isUserVerified();
		} else {
			userVerifiedFlag = response.getAuthenticatorData().isUserVerified();
		}
		if (!userVerifiedFlag && request.getRequestOptions() !=null) {
		    PublicKeyCredentialOptions fidoOptions =
                       PublicKeyCredentialOptions.parse(new String(request.getRequestOptions(), StandardCharsets.UTF_8));
			if (fidoOptions.requiresUserVerification()) {
				throw new IllegalArgumentException(
						"Client Data Verify failed because the User Verification Flag is not set but was required");
			}
		}

		// Check if the signature counter is increasing
		if (request.getSignCount() != null) {
			if (response.getType().equalsIgnoreCase("webauthn.get")) {
				long lastKnownSignatureCounter = request.getSignCount();
				long honestSignatureCounter = response.getAuthenticatorData().getSignCount();

				// Ignore the signature counter if it is set to 0 since this indicates that the
				// signature counter doesn't work on the device

				if (lastKnownSignatureCounter != 0 || honestSignatureCounter != 0) {
					if ((lastKnownSignatureCounter >= honestSignatureCounter)) {
						throw new IllegalArgumentException(
								"Client Data Verify failed because the last known signature count was "
										+ lastKnownSignatureCounter + " and the current signature count is "
										+ honestSignatureCounter
										+ " but it should have increased. So this could be a cloned authenticator device.");
					}
				}
			}
		}
	}
}
