package seltato;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Generates RSA key pairs of a given modulus length from a given random source.
 */
public class RsaKeyGenerator {

	private final int bits;
	private final SecureRandom random;

	public RsaKeyGenerator(int bits, SecureRandom random) {
		this.bits = bits;
		this.random = random;
	}

	/**
	 * @return a fresh key pair
	 * @throws GeneralSecurityException if the platform cannot generate RSA keys of this length
	 */
	public KeyPairHolder generate() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, random);
		KeyPair pair = generator.generateKeyPair();
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		return new KeyPairHolder(
				new RsaPrivateKey(priv.getModulus(), priv.getPrivateExponent(), priv.getPrimeP(), priv.getPrimeQ()),
				new RsaPublicKey(pub.getModulus(), pub.getPublicExponent()));
	}
}
