/*
 * Encrypts an XML text for one certificate holder and keeps the result as a parsed element. The
 * constructor reads the public key from the recipient's certificate and makes a fresh AES key. It
 * wraps that key with RSA-OAEP, encrypts the UTF-8 text with AES-GCM, and writes both Base64
 * values into an EncryptedData string with the given prefixes. That string is parsed once, and the
 * getter returns the stored result.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.text.ParseException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Encrypts an XML text for the holder of a certificate (XML Encryption 1.1): the content with a
 * new AES-256-GCM key, that key with the certificate's RSA key (RSA-OAEP).
 */
public class XmlEncryptor {

	static final String XMLNS_XENC = "http://www.w3.org/2001/04/xmlenc#";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final ParsedSignature encryptedElement;

	/**
	 * @param xml the text to encrypt: an element, or element content when {@code contentOnly} is
	 *            set
	 * @param recipient the certificate of the recipient
	 * @param dsPrefix the namespace prefix of XML Signature
	 * @param xencPrefix the namespace prefix of XML Encryption
	 */
	public XmlEncryptor(String xml, CertificateParser recipient, String dsPrefix, String xencPrefix, boolean contentOnly)
			throws ParseException, CipherKeyException, IOException {
		byte[] encryptedKey;
		byte[] cipherText;
		try {
			// The encoded certificate is read as X.509 only to get its public key; a key the RSA
			// cipher can't use makes init throw, which the catch below turns into a
			// CipherKeyException.
			PublicKey publicKey = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(recipient.getEncoded())).getPublicKey();
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			// 256 bits to match the aes256-gcm method written into the output.
			generator.init(256);
			SecretKey key = generator.generateKey();

			Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			// These OAEP settings (SHA-1 digest, MGF1 with SHA-1, default label) must match the
			// rsa-oaep-mgf1p method and SHA-1 DigestMethod written below, or the recipient can't
			// unwrap the key.
			keyCipher.init(Cipher.ENCRYPT_MODE, publicKey,
					new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
			encryptedKey = keyCipher.doFinal(key.getEncoded());

			// A new random 12-byte IV each call, stored in front of the ciphertext so the
			// recipient can read it back.
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8));
			// GCM's doFinal appends the 16-byte tag, so 100 bytes of text give 12 + 100 + 16 = 128
			// bytes here.
			cipherText = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, cipherText, 0, iv.length);
			System.arraycopy(encrypted, 0, cipherText, iv.length, encrypted.length);
		} catch (GeneralSecurityException e) {
			// Only the message of the JCA failure is kept, not the exception itself.
			throw new CipherKeyException("Can't encrypt XML for the certificate: " + e.getMessage());
		}
		// Prefix plus colon for each element name, e.g. prefix xenc gives xenc:CipherData.
		String x = xencPrefix + ":";
		String ds = dsPrefix + ":";
		// Type tells whether the plaintext was element content or a whole element; the wrapped key
		// sits in KeyInfo, the encrypted text in the outer CipherData.
		String result = "<" + x + "EncryptedData xmlns:" + xencPrefix + "=\"" + XMLNS_XENC + "\" xmlns:" + dsPrefix
				+ "=\"http://www.w3.org/2000/09/xmldsig#\" Type=\"" + XMLNS_XENC + (contentOnly ? "Content" : "Element") + "\">"
				+ "<" + x + "EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\"/>"
				+ "<" + ds + "KeyInfo><" + x + "EncryptedKey>"
				+ "<" + x + "EncryptionMethod Algorithm=\"" + XMLNS_XENC + "rsa-oaep-mgf1p\">"
				+ "<" + ds + "DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/></" + x + "EncryptionMethod>"
				+ "<" + x + "CipherData><" + x + "CipherValue>" + Base64.getEncoder().encodeToString(encryptedKey) + "</" + x + "CipherValue></"
				+ x + "CipherData></" + x + "EncryptedKey></" + ds + "KeyInfo>"
				+ "<" + x + "CipherData><" + x + "CipherValue>" + Base64.getEncoder().encodeToString(cipherText) + "</" + x + "CipherValue></"
				+ x + "CipherData></" + x + "EncryptedData>";
		encryptedElement = SignatureParser.parse(result.getBytes(StandardCharsets.UTF_8));
	}

	public ParsedSignature getEncryptedElement() {
		return encryptedElement;
	}
}
