/*
 * Decodes a CBOR attestation object into three parts: its format string, its statement wrapped as
 * an AttestationInput, and its authenticator data parsed by AuthenticatorData. The only way to
 * build an instance is parse, and every field is fixed once it is set.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A WebAuthn attestation object: the CBOR map of the attestation format (fmt), the attestation
 * statement (attStmt) and the authenticator data (authData).
 */
public class AttestationObject {

	private final String format;
	private final AttestationInput attestationInput;
	private final AuthenticatorData authData;

	private AttestationObject(String format, AttestationInput attestationInput, AuthenticatorData authData) {
		this.format = format;
		this.attestationInput = attestationInput;
		this.authData = authData;
	}

	/**
	 * @throws IllegalArgumentException for data that is no attestation object
	 */
	public static AttestationObject parse(byte[] bytes) {
		Object decoded;
		try {
			decoded = new CborReader(new ByteArrayInputStream(bytes)).readObject();
		} catch (IOException e) {
			throw new IllegalArgumentException("The attestation object is no valid CBOR: " + e.getMessage(), e);
		}
		if (!(decoded instanceof Map)) {
			throw new IllegalArgumentException("The attestation object is no CBOR map");
		}
		Map<?, ?> map = (Map<?, ?>) decoded;
		// All three keys are checked before any of the casts below. A missing key, or one of the
		// wrong CBOR type such as fmt given as a byte string, ends as an IllegalArgumentException
		// rather than a ClassCastException.
		if (!(map.get("fmt") instanceof String) || !(map.get("attStmt") instanceof Map) || !(map.get("authData") instanceof byte[])) {
			throw new IllegalArgumentException("The attestation object lacks fmt, attStmt or authData");
		}
		return new AttestationObject((String) map.get("fmt"), new AttestationInput((Map<?, ?>) map.get("attStmt")),
				AuthenticatorData.parse((byte[]) map.get("authData")));
	}

	public String getFormat() {
		return format;
	}

	public AttestationInput getAttestationInput() {
		return attestationInput;
	}

	public AuthenticatorData getAuthData() {
		return authData;
	}
}
