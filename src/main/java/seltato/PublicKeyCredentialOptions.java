/*
 * Parses an options JSON payload into either creation (registration) or request (authentication)
 * options, and declares the user-verification check that both kinds implement. The payload must
 * hold a "publicKey" object, and its shape decides the branch: having both "rp" and "user" means
 * creation, and anything else is read as a request. Optional members missing from the JSON become
 * null in the built object, so the subclasses' toMap methods leave them out again.
 */
package seltato;

import java.util.LinkedList;
import java.util.List;

public abstract class PublicKeyCredentialOptions {

	/***
	 * Parses either a registration or auhentication challenge from a JSON string.
	 *
	 * @param payload The JSON string.
	 * @return Reutrns a PublicKeyCreadentialCreationOptions object if payload is a
	 *         registration challenge, and a PublicKeyCredentialRequestOptions
	 *         object if payload is an authentication challenge.
	 * @throws JsonException
	 */
	public static PublicKeyCredentialOptions parse(final String payload) throws JsonException, JsonTypeException {
		final JsonObject pubKeyObj = JsonParser.parse(payload).getJsonObject("publicKey");

		// The presence of both keys, not their contents, picks the branch; a payload with only
		// "rp" falls into the request branch.
		if (pubKeyObj.containsKey("rp") && pubKeyObj.containsKey("user")) {
			// creation
			final String rpId = pubKeyObj.getJsonObject("rp").getString("id");
			final String rpName = pubKeyObj.getJsonObject("rp").getString("name");
			// The challenge is kept as the JSON string and is not decoded here.
			final String challenge = pubKeyObj.getString("challenge");
			final String userId = pubKeyObj.getJsonObject("user").getString("id");
			final String userName = pubKeyObj.getJsonObject("user").getString("name");
			final String userDisplayName = pubKeyObj.getJsonObject("user").getString("displayName");

			final List<PublicKeyCredentialParameters> pubKeyCredParams = new LinkedList<>();
			final JsonArray pubKeyCredParamsJson = pubKeyObj.getJsonArray("pubKeyCredParams");
			for (int i = 0; i < pubKeyCredParamsJson.size(); i++) {
				// Numbers arrive as Long and are narrowed to int; a code not in CoseAlgorithm
				// yields a parameter with a null algorithm.
				final int alg = ((Long) pubKeyCredParamsJson.getJsonObject(i).get("alg")).intValue();
				pubKeyCredParams.add(new PublicKeyCredentialParameters(CoseAlgorithm.fromValue(alg)));
			}

			// Read with a cast rather than a typed getter, so a value stored as another JSON type
			// throws ClassCastException.
			final Long timeout = (Long) pubKeyObj.get("timeout");
			AttestationConveyance attestationConveyancePreference = null;
			if (pubKeyObj.containsKey("attestation")) {
				attestationConveyancePreference = AttestationConveyance
						.fromValue(pubKeyObj.getString("attestation"));
			}

			AuthenticatorSelectionCriteria authenticatorSelection = null;
			if (pubKeyObj.containsKey("authenticatorSelection")) {
				// Each selection member is optional and stays null when its key is missing;
				// residentKey is kept as the raw string, while the others map to enums.
				final JsonObject authSelJson = pubKeyObj.getJsonObject("authenticatorSelection");
				AuthenticatorAttachment attachment = null;
				if (authSelJson.containsKey("authenticatorAttachment")) {
					attachment = AuthenticatorAttachment
							.fromValue(authSelJson.getString("authenticatorAttachment"));
				}

				final Boolean requireResidentKey = (Boolean) authSelJson.get("requireResidentKey");
				UserVerificationRequirement userVerification = null;
				if (authSelJson.containsKey("userVerification")) {
					userVerification = UserVerificationRequirement
							.fromValue(authSelJson.getString("userVerification"));
				}

				String residentKey = null;
				if (authSelJson.containsKey("residentKey")) {
					residentKey = authSelJson.getString("residentKey");
				}

				authenticatorSelection = new AuthenticatorSelectionCriteria(attachment,
						requireResidentKey, residentKey, userVerification);
			}

			List<CredentialDescriptor> excludeCredentials = null;
			if (pubKeyObj.containsKey("excludeCredentials")) {
				excludeCredentials = new LinkedList<>();
				final JsonArray credentialsJson = pubKeyObj.getJsonArray("excludeCredentials");
				for (int i = 0; i < credentialsJson.size(); i++) {
					// IDs are decoded with Base64Codec.decode directly, without the addPadding
					// step used for client responses.
					final String id = credentialsJson.getJsonObject(i).getString("id");
					List<String> transports = null;
					if (credentialsJson.getJsonObject(i).containsKey("transports")) {
						transports = credentialsJson.getJsonObject(i).getJsonArray("transports").toStringList();
					}
					excludeCredentials
							.add(new CredentialDescriptor(new ByteKey(Base64Codec.decode(id)), transports));
				}
			}

			return new PublicKeyCredentialCreationOptions(new PublicKeyCredentialRpEntity(rpId, rpName), challenge,
					new PublicKeyCredentialUserEntity(userId, userName, userDisplayName), pubKeyCredParams, timeout,
					attestationConveyancePreference, authenticatorSelection, excludeCredentials);
		} else {
			// assertion
			final String rpId = pubKeyObj.getString("rpId");
			final String challenge = pubKeyObj.getString("challenge");
			final Long timeout = (Long) pubKeyObj.get("timeout");
			UserVerificationRequirement userVerification = null;
			if (pubKeyObj.containsKey("userVerification")) {
				userVerification = UserVerificationRequirement
						.fromValue(pubKeyObj.getString("userVerification"));
			}

			// Stays null when the key is absent, but an empty array gives an empty list, which
			// toMap then writes as an empty list.
			List<CredentialDescriptor> allowCredentials = null;
			if (pubKeyObj.containsKey("allowCredentials")) {
				allowCredentials = new LinkedList<>();
				final JsonArray credentialsJson = pubKeyObj.getJsonArray("allowCredentials");
				for (int i = 0; i < credentialsJson.size(); i++) {
					final String id = credentialsJson.getJsonObject(i).getString("id");
					List<String> transports = null;
					if (credentialsJson.getJsonObject(i).containsKey("transports")) {
						transports = credentialsJson.getJsonObject(i).getJsonArray("transports").toStringList();
					}
					allowCredentials
							.add(new CredentialDescriptor(new ByteKey(Base64Codec.decode(id)), transports));
				}
			}

			return new PublicKeyCredentialRequestOptions(challenge, timeout, rpId, allowCredentials,
					userVerification);
		}
	}

	/**
	 * Each subclass answers from its own userVerification setting, and only REQUIRED makes it
	 * true.
	 */
	public abstract boolean requiresUserVerification();

}
