package seltato;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.util.Collections;

/**
 * Opens software keys: a PKCS#12 file with one private key and its certificate chain becomes a sign unit.
 */
public class SoftKeyStore {

	/**
	 * @param pkcs12 the PKCS#12 file
	 * @param pin the password of the file and of the key in it
	 * @return a sign unit with the first private key of the file and its chain, the key's certificate first
	 * @throws ServiceException if the file cannot be opened with the password or holds no private key
	 */
	public SignUnit openSignUnit(byte[] pkcs12, String pin, Connection connection) throws ServiceException {
		if (null == pkcs12 || null == pin) {
			throw new ServiceException("A software key needs a PKCS#12 file and its password.");
		}
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(pkcs12), pin.toCharArray());
			for (String alias : Collections.list(store.aliases())) {
				if (!store.isKeyEntry(alias)) {
					continue;
				}
				Certificate[] chain = store.getCertificateChain(alias);
				CertificateParser[] certificates = new CertificateParser[chain.length];
				for (int i = 0; i < chain.length; i++) {
					certificates[i] = new CertificateParser(chain[i].getEncoded());
				}
				return new SignUnit((PrivateKey) store.getKey(alias, pin.toCharArray()), certificates);
			}
		} catch (Exception e) {
			throw new ServiceException("Cannot open the software key: " + e.getMessage(), e);
		}
		throw new ServiceException("The PKCS#12 file holds no private key.");
	}
}
