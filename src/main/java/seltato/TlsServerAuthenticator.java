package seltato;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The certificates that the server presents as a TLS server, each with its private key, found by the DNS names of
 * the certificate; while an ACME tls-alpn-01 challenge runs, the host name being challenged.
 */
public class TlsServerAuthenticator {

	/** A private key with its certificate chain, the key's certificate first. */
	private static final class KeyEntry {
		final PrivateKeySpec key;
		final CertificateParser[] chain;

		KeyEntry(PrivateKeySpec key, CertificateParser[] chain) {
			this.key = key;
			this.chain = chain;
		}
	}

	private final Map<String, KeyEntry> byHostName = new ConcurrentHashMap<>();

	private volatile String challengeHostName;

	/** The host name of the running tls-alpn-01 challenge, null when none runs. */
	public void setChallengeHostName(String hostName) {
		challengeHostName = hostName;
	}

	/**
	 * Decrypts the private key and presents it with the chain for every DNS name of the chain's first certificate,
	 * in place of a certificate presented for that name before.
	 *
	 * @param encryptedPrivateKey the EncryptedPrivateKeyInfo (PKCS #8) of the key
	 * @param chain the DER encoded certificates, the key's certificate first
	 * @param password the password the key is encrypted with
	 * @throws ServiceException if the key cannot be decrypted or a certificate cannot be read
	 */
	public void addCertificate(byte[] encryptedPrivateKey, byte[][] chain, String password) throws ServiceException {
		KeyEntry entry;
		try {
			AsnSequence keyInfo = PrivateKeyInfoCodec.decryptPrivateKeyInfo((AsnSequence) Asn1Parser.parse(encryptedPrivateKey), password);
			CertificateParser[] certificates = new CertificateParser[chain.length];
			for (int i = 0; i < chain.length; i++)
				certificates[i] = new CertificateParser(chain[i]);
			entry = new KeyEntry(PrivateKeyInfoCodec.decodePrivateKey(keyInfo), certificates);
		} catch (Exception e) {
			throw new ServiceException("Cannot install the TLS server certificate: " + e.getMessage(), e);
		}
		String[] names = entry.chain[0].getDnsNames();
		if (null == names || 0 == names.length)
			throw new ServiceException("The TLS server certificate " + entry.chain[0].getName() + " names no DNS host.");
		for (String name : names)
			byHostName.put(name.toLowerCase(), entry);
		Log.info("TLS server certificate " + entry.chain[0].getName() + " installed for " + String.join(", ", names)
				+ (challengeHostName == null ? "" : " while the challenge for " + challengeHostName + " runs") + ".");
	}
}
