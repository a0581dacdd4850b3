package seltato;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * An opened signing key with its certificate chain, the signing certificate first: signs with
 * RSA (PKCS #1 v1.5 over the DigestInfo, or PSS over the data) or ECDSA until it is closed.
 */
public class SignUnit {

	private PrivateKey key;
	private final CertificateParser[] certificates;

	public SignUnit(PrivateKey key, CertificateParser[] certificates) {
		this.key = key;
		this.certificates = certificates;
	}

	public CertificateParser getSigningCertificate() {
		return certificates[0];
	}

	public CertificateParser getCertificate() {
		return getSigningCertificate();
	}

	/** The key, for a TLS connection that authenticates with this unit; null once closed. */
	public PrivateKey getPrivateKey() {
		return key;
	}

	/** The certificate chain. */
	public CertificateParser[] getCertificateChain() {
		return certificates;
	}

	/**
	 * Signs the data: with PSS over the data, else over the DigestInfo of its hash; an EC key
	 * signs the data with ECDSA. The further options are those of other sign units; a key held
	 * here takes none.
	 */
	public byte[] sign(byte[] data, byte[] digestInfo, HashAlgorithm hash, boolean pss, boolean option, Object options, boolean option2)
			throws ApiErrorException {
		if (key == null) {
			throw new ApiErrorException(0, false, "The sign unit is closed.");
		}
		try {
			return signWithKey(data, digestInfo, hash, pss);
		} catch (GeneralSecurityException e) {
			throw new ApiErrorException(0, false, "The sign unit cannot sign: " + e.getMessage());
		}
	}

	private byte[] signWithKey(byte[] data, byte[] digestInfo, HashAlgorithm hash, boolean pss) throws GeneralSecurityException {
		Signature signer;
		byte[] input = data;
		String hashName = hash.getAlgorithmName();
		if ("EC".equals(key.getAlgorithm())) {
			signer = Signature.getInstance(hashName.replace("-", "") + "withECDSA");
		} else if (pss) {
			signer = Signature.getInstance("RSASSA-PSS");
			signer.setParameter(new PSSParameterSpec(hashName, "MGF1", new MGF1ParameterSpec(hashName), hash.getDigestLength(), 1));
		} else {
			signer = Signature.getInstance("NONEwithRSA");
			input = digestInfo;
		}
		signer.initSign(key);
		signer.update(input);
		return signer.sign();
	}

	/** Forgets the key; the unit signs no more. */
	public void close() {
		key = null;
	}
}
