package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Decides who may sign an algorithm catalog: the signers whose certificates' SHA-256 fingerprints
 * (hex, one a line) stand in the resource algorithm-catalog-signers.txt. No one else is authorized.
 */
public final class CertificateChecker {

	private static final String SIGNERS = "/algorithm-catalog-signers.txt";

	private CertificateChecker() {
	}

	public static boolean isAuthorized(CertificateParser signer) throws IOException {
		String fingerprint;
		try {
			fingerprint = HexEncoder.encode(MessageDigest.getInstance("SHA-256").digest(signer.getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
		try (InputStream in = CertificateChecker.class.getResourceAsStream(SIGNERS)) {
			if (null == in) {
				return false;
			}
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				if (line.trim().equalsIgnoreCase(fingerprint)) {
					return true;
				}
			}
		}
		return false;
	}
}
