/*
 * Selects a WebAuthn attestation verifier by its format string through forFormat. Each constant's
 * verify checks the statement's signature over data built from the authenticator data and the
 * client data hash. It returns an AttestationResult with the attestation type and the certificates
 * as raw bytes. An invalid statement is reported as IllegalArgumentException, and
 * verifyWithCertificate wraps checked security exceptions into the same type. None of the three
 * verifiers reads conformanceTest.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WebAuthn attestation statement formats this server verifies: "none", "packed" (full and
 * self attestation) and "fido-u2f".
 */
public enum AttestationFormats {

	NONE("none") {
		@Override
		public AttestationResult verify(AttestationInput attStmt, AuthenticatorData authData, ByteKey clientDataHash, Boolean conformanceTest) {
			// Nothing is checked; the result has type NONE and an empty chain.
			return new AttestationResult(AttestationType.NONE, new ArrayList<>());
		}
	},

	PACKED("packed") {
		@Override
		public AttestationResult verify(AttestationInput attStmt, AuthenticatorData authData, ByteKey clientDataHash, Boolean conformanceTest)
				throws ParseException {
			// The signed data is the raw authenticator data followed directly by the client data
			// hash.
			byte[] signedData = concat(authData.getRawData().getBytes(), clientDataHash.getBytes());
			Long alg = attStmt.getAlgorithm();
			if (alg == null || attStmt.getSignature() == null) {
				throw new IllegalArgumentException("The packed attestation statement lacks alg or sig");
			}
			List<ByteKey> x5c = attStmt.getCertificates();
			if (x5c == null || x5c.isEmpty()) {
				// self attestation: signed with the credential key itself
				Map<Long, Object> credentialKey = authData.getCredentialPublicKey();
				// The statement's alg must equal the alg entry of the credential's COSE key, or
				// the self attestation is rejected before its signature is checked.
				if (!alg.equals(credentialKey.get(PublicKeyCose.ALG_LABEL))) {
					throw new IllegalArgumentException("The self attestation uses the algorithm " + alg + " but the credential key has "
							+ credentialKey.get(PublicKeyCose.ALG_LABEL));
				}
				if (!PublicKeyCose.verifyWithKey(credentialKey, signedData, attStmt.getSignature())) {
					throw new IllegalArgumentException("The signature of the packed self attestation is invalid");
				}
				return new AttestationResult(AttestationType.SELF, new ArrayList<>());
			}
			// The first x5c entry is the certificate whose key checks sig. The whole list is then
			// returned as the chain, with type BASIC.
			verifyWithCertificate(x5c.get(0).getBytes(), javaAlgorithm(alg.intValue()), signedData, attStmt.getSignature());
			return new AttestationResult(AttestationType.BASIC, toChain(x5c));
		}
	},

	FIDO_U2F("fido-u2f") {
		@Override
		public AttestationResult verify(AttestationInput attStmt, AuthenticatorData authData, ByteKey clientDataHash, Boolean conformanceTest) {
			List<ByteKey> x5c = attStmt.getCertificates();
			if (x5c == null || x5c.size() != 1 || attStmt.getSignature() == null) {
				throw new IllegalArgumentException("The fido-u2f attestation statement needs exactly one certificate and a signature");
			}
			Map<Long, Object> key = authData.getCredentialPublicKey();
			byte[] x = (byte[]) key.get(PublicKeyCose.X_COORD_LABEL);
			byte[] y = (byte[]) key.get(PublicKeyCose.Y_COORD_LABEL);
			// x and y must each be 32 bytes, the coordinate size of a P-256 point.
			if (x == null || y == null || x.length != 32 || y.length != 32) {
				throw new IllegalArgumentException("The fido-u2f credential key is no P-256 key");
			}
			// Uncompressed point form: 0x04, then x, then y, 65 bytes in all.
			byte[] publicKeyU2F = concat(new byte[] { 0x04 }, concat(x, y));
			// Signed data is 0x00, the RP ID hash, the client data hash, the credential ID and the
			// 65-byte key, in that order. With 32-byte hashes and a 16-byte credential ID that is
			// 1+32+32+16+65 = 146 bytes.
			byte[] signedData = concat(new byte[] { 0x00 }, concat(authData.getRpIdHash().getBytes(),
					concat(clientDataHash.getBytes(), concat(authData.getCredentialId().getBytes(), publicKeyU2F))));
			verifyWithCertificate(x5c.get(0).getBytes(), "SHA256withECDSA", signedData, attStmt.getSignature());
			return new AttestationResult(AttestationType.BASIC, toChain(x5c));
		}
	};

	private final String format;

	AttestationFormats(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * @throws IllegalArgumentException for a format this server does not verify
	 */
	public static AttestationFormats forFormat(String format) {
		// Matching is exact and case-sensitive. An unknown or null format throws rather than
		// returning null.
		for (AttestationFormats f : values()) {
			if (f.format.equals(format)) {
				return f;
			}
		}
		throw new IllegalArgumentException("The attestation format '" + format + "' is not supported");
	}

	/**
	 * Verifies the attestation statement over the authenticator data and the hash of the client
	 * data.
	 *
	 * @throws IllegalArgumentException when the statement is invalid
	 */
	public abstract AttestationResult verify(AttestationInput attStmt, AuthenticatorData authData, ByteKey clientDataHash,
			Boolean conformanceTest) throws ParseException;

	private static void verifyWithCertificate(byte[] certificate, String algorithm, byte[] data, byte[] signature) {
		try {
			// Parses the DER certificate with the standard X.509 factory and uses only its public
			// key.
			PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(key);
			verifier.update(data);
			if (!verifier.verify(signature)) {
				throw new IllegalArgumentException("The attestation signature is invalid");
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The attestation signature can't be verified: " + e.getMessage(), e);
		}
	}

	/**
	 * Maps a COSE algorithm number through CoseAlgorithm to a JCA signature name; for example,
	 * ES256 gives SHA256withECDSA. A number CoseAlgorithm doesn't know throws, and so does a
	 * constant not listed in this switch.
	 */
	private static String javaAlgorithm(int coseAlgorithm) {
		CoseAlgorithm alg = CoseAlgorithm.fromValue(coseAlgorithm);
		if (alg == null) {
			throw new IllegalArgumentException("Unknown COSE algorithm " + coseAlgorithm);
		}
		switch (alg) {
		case ES256: return "SHA256withECDSA";
		case ES384: return "SHA384withECDSA";
		case ES512: return "SHA512withECDSA";
		case RS256: return "SHA256withRSA";
		case RS384: return "SHA384withRSA";
		case RS512: return "SHA512withRSA";
		case RS1: return "SHA1withRSA";
		case EdDSA: return "Ed25519";
		default: throw new IllegalArgumentException("The COSE algorithm " + alg + " is not supported for attestation");
		}
	}

	private static List<byte[]> toChain(List<ByteKey> x5c) {
		List<byte[]> chain = new ArrayList<>();
		for (ByteKey cert : x5c) {
			chain.add(cert.getBytes());
		}
		return chain;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// The buffer is sized to both lengths up front; the result is a followed by b.
		ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}
}
