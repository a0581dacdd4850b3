package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPrivateKeySpec;

/**
 * A PKCS#12 key store holding one private key with its certificate chain, the first certificate
 * being the one of the key.
 */
public class Pkcs12Store {

	private final CertificateParser[] certificates;
	private final RsaPrivateKey privateKey;

	public Pkcs12Store(CertificateParser[] certificates, RsaPrivateKey privateKey) {
		this.certificates = certificates;
		this.privateKey = privateKey;
	}

	/**
	 * @param password protects the key store and the key in it
	 * @return the DER encoded PKCS#12 file
	 */
	public byte[] encode(String password) throws IOException {
		if (null == certificates || certificates.length < 1) {
			throw new IOException("A PKCS#12 key store needs at least the certificate of its key.");
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate[] chain = new Certificate[certificates.length];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = factory.generateCertificate(new ByteArrayInputStream(certificates[i].getEncoded()));
			}
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new RSAPrivateKeySpec(privateKey.getModulus(), privateKey.getPrivateExponent()));
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			char[] pwd = password.toCharArray();
			store.setKeyEntry("1", key, pwd, chain);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, pwd);
			return out.toByteArray();
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot create the PKCS#12 key store: " + e.getMessage(), e);
		}
	}
}
