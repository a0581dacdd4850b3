package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The attestation statement (attStmt) of a WebAuthn attestation object: the signature, its
 * COSE algorithm and the attestation certificate chain (x5c), as far as the format has them.
 */
public class AttestationInput {

	private final Map<?, ?> statement;

	public AttestationInput(Map<?, ?> statement) {
		this.statement = statement;
	}

	/** @return the certificates of x5c, the attestation certificate first; null when there are none */
	public List<ByteKey> getCertificates() {
		Object x5c = statement.get("x5c");
		if (!(x5c instanceof List)) {
			return null;
		}
		List<ByteKey> certificates = new ArrayList<>();
		for (Object cert : (List<?>) x5c) {
			certificates.add(new ByteKey((byte[]) cert));
		}
		return certificates;
	}

	public byte[] getSignature() {
		return (byte[]) statement.get("sig");
	}

	/** @return the COSE algorithm of the signature, null when not given */
	public Long getAlgorithm() {
		return (Long) statement.get("alg");
	}
}
