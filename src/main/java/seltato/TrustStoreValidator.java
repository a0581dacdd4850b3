package seltato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Validates the certificate chain of a TLS peer against one trust store: the chain must validate
 * up to one of the store's trusted certificates, and the peer's certificate must name the host.
 */
public class TrustStoreValidator implements ChainValidator {

	private final CertificateChainValidator validator;
	private final Set<ByteKey> trustAnchors;

	/**
	 * @param validator the chain validator holding the store's trusted certificates
	 * @param trustAnchors the DER encodings of the store's trusted certificates
	 */
	public TrustStoreValidator(CertificateChainValidator validator, Set<ByteKey> trustAnchors) {
		this.validator = validator;
		this.trustAnchors = trustAnchors;
	}

	@Override
	public void validate(CertificateParser[] chain, String host) throws IOException {
		if (null == chain || chain.length < 1) {
			throw new IOException("The peer has sent no certificate.");
		}
		CertificateParser peer = chain[0];
		if (null != host && !matchesHost(peer.getDnsNames(), host)) {
			throw new IOException("The certificate of " + peer.getSubjectName() + " is not issued for the host " + host + ".");
		}
		// the peer's further certificates are the issuers it sends: filed to be found, not trusted
		validator.addTrustAnchors(Arrays.copyOfRange(chain, 1, chain.length));
		List<String> failReasons = new ArrayList<>();
		List<Certificate> path = new ArrayList<>();
		int result = validator.validateCertificatePath(peer, new Date(), failReasons, new ArrayList<String>(),
				path, new ArrayList<VerificationMessage>(), true, true, false, Boolean.TRUE, false);
		if (1 != result) {
			throw new IOException("The certificate chain of " + peer.getSubjectName() + " is not valid: "
					+ (failReasons.isEmpty() ? "result " + result : failReasons.get(0)));
		}
		boolean anchored = false;
		for (Certificate certificate : path) {
			anchored |= trustAnchors.contains(new ByteKey(certificate.getEncoded()));
		}
		if (!anchored) {
			throw new IOException("The certificate chain of " + peer.getSubjectName() + " does not end in a trusted certificate.");
		}
	}

	/**
	 * @return true if one of the names is the host, a name "*.domain" standing for any one label before the domain
	 */
	static boolean matchesHost(String[] names, String host) {
		String h = host.toLowerCase(Locale.ROOT);
		for (String name : names) {
			String n = name.toLowerCase(Locale.ROOT);
			if (n.equals(h)) {
				return true;
			}
			if (n.startsWith("*.")) {
				int dot = h.indexOf('.');
				if (dot > 0 && h.substring(dot + 1).equals(n.substring(2))) {
					return true;
				}
			}
		}
		return false;
	}
}
