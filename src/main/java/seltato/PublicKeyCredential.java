/*
 * Holds a client's reply to a registration or authentication request, built from its Base64 parts.
 * The three-argument constructor decodes an attestation object for registration. The five-argument
 * one decodes authenticator data, a signature and an optional user handle for authentication. Both
 * parse the client-data JSON into type, challenge and origin, so the fields of the other flow stay
 * null.
 */
package seltato;

public class PublicKeyCredential {
	private AttestationObject attestationObject;
	private String type;
	private ByteKey challenge;
	private String origin;
	private boolean crossOrigin;
	private ByteKey credentialId;
	private String clientDataJson;
	private AuthenticatorData authenticatorData;
	private String userHandle;
	private ByteKey signature;

	public PublicKeyCredential(final String credentialId, final String clientDataJson,
			final String attestationObject) {
		super();
		// Each Base64 input goes through addPadding before decoding, so unpadded values are
		// accepted.
		this.credentialId = new ByteKey(Base64Codec.decodePadded(Base64Codec.addPadding(credentialId)));
		this.parseClientDataJson(clientDataJson);
		this.attestationObject = AttestationObject
				.parse(Base64Codec.decodePadded(Base64Codec.addPadding(attestationObject)));
	}

	public PublicKeyCredential(final String credentialId, final String clientDataJson,
			final String authenticatorData, final String signature, final String userHandle) {
		super();
		this.credentialId = new ByteKey(Base64Codec.decodePadded(Base64Codec.addPadding(credentialId)));
		this.parseClientDataJson(clientDataJson);
		this.signature = new ByteKey(Base64Codec.decodePadded(Base64Codec.addPadding(signature)));
		if (userHandle != null) {
			// The user handle is decoded and re-encoded through Base64Codec, so it is stored in
			// that codec's encoding rather than as received.
			this.userHandle = Base64Codec.encode(Base64Codec.decodePadded(Base64Codec.addPadding(userHandle)));
		}
		this.authenticatorData = AuthenticatorData
				.parse(Base64Codec.decodePadded(Base64Codec.addPadding(authenticatorData)));
	}

	/**
	 * The raw JSON is stored before parsing; every failure, including a missing type, challenge or
	 * origin, is rethrown as IllegalArgumentException wrapping the cause.
	 */
	public void parseClientDataJson(final String clientDataJson) {
		try {
			this.clientDataJson = clientDataJson;
			final JsonObject json = JsonParser.parse(clientDataJson);

			if (json.get("type") == null) {
				throw new IllegalArgumentException(
						"Parsing FIDO Client Data JSON Failed because it's missing the type parameter");
			}
			type = json.getString("type");
			if (json.get("challenge") == null) {
				throw new IllegalArgumentException(
						"Parsing FIDO Client Data JSON Failed because it's missing the challenge parameter");
			}
			challenge = new ByteKey(Base64Codec.decodePadded(Base64Codec.addPadding(json.getString("challenge"))));
			if (json.get("origin") == null) {
				throw new IllegalArgumentException(
						"Parsing FIDO Client Data JSON Failed because it's missing the origin parameter");
			}
			origin = json.getString("origin");
			if (json.containsKey("crossOrigin")) {
				// crossOrigin is read as a string and converted, so any value other than "true",
				// ignoring case, gives false.
				crossOrigin = Boolean.valueOf(json.getString("crossOrigin"));
			}

			// A tokenBinding status of "supported" needs nothing more, "present" requires an id,
			// and any other status is rejected; case is ignored.
			if (json.containsKey("tokenBinding")) {
				final JsonObject tokenBinding = json.getJsonObject("tokenBinding");
				final String tokenBindingStatus = tokenBinding.getString("status");
				if (!tokenBindingStatus.equalsIgnoreCase("supported")) {
					if (tokenBindingStatus.equalsIgnoreCase("present")) {
						if (!tokenBinding.containsKey("id")) {
							throw new IllegalArgumentException(
									"tokenBindung.status is 'present' but id is not set");
						}
					} else {
						throw new IllegalArgumentException(
								"tokenBindung.status has unknown value '" + tokenBindingStatus + "'");
					}
				}
			}
		} catch (final Exception ex) {
			throw new IllegalArgumentException("Parsing FIDO Client Data JSON Failed.", ex);
		}

	}

	public String getType() {
		return type;
	}

	public ByteKey getChallenge() {
		return challenge;
	}

	public String getOrigin() {
		return origin;
	}

	public AttestationObject getAttestationObject() {
		return attestationObject;
	}

	public ByteKey getCredentialId() {
		return credentialId;
	}

	public String getClientDataJson() {
		return clientDataJson;
	}

	public AuthenticatorData getAuthenticatorData() {
		return authenticatorData;
	}

	public String getUserHandle() {
		return userHandle;
	}

	public ByteKey getSignature() {
		return signature;
	}

	/**
	 * The nested attestation object, authenticator data and signature are printed through their
	 * own toString, and null ones print as null.
	 */
	@Override
	public String toString() {
		return "PublicKeyCredential[" + "credentialId=" + Base64Codec.encode(credentialId.getBytes())
				+ ", clientDataJSON=" + clientDataJson + ", attestationObject=" + attestationObject
				+ ", authenticatorData=" + authenticatorData + ", userHandle=" + userHandle + ", signature="
				+ signature + "]";
	}

}
