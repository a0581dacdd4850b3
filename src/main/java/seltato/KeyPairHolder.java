package seltato;

/**
 * An RSA key pair: the private key and its public key.
 */
public class KeyPairHolder {

	private final RsaPrivateKey privateKey;
	private final RsaPublicKey publicKey;

	public KeyPairHolder(RsaPrivateKey privateKey, RsaPublicKey publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public RsaPrivateKey getPrivateKey() {
		return privateKey;
	}

	public RsaPublicKey getPublicKey() {
		return publicKey;
	}
}
