/*
 * Turns a PIN into a Base64 HMAC string. The constructor reads the PIN secret from the request
 * configuration, and encryptPin computes the MAC over the UTF-8 PIN bytes with that secret.
 */
package seltato;

import java.nio.charset.StandardCharsets;

/**
 * Store only encrypted PINs.
 */
public class PinEncryptor {

	private static byte[] secret;
	private HmacEngine hmac;
	private static final byte[] desKey = new byte[24];
	private TripleDesCipher des;

	public PinEncryptor() {
		Log.info("Will use HMAC and 3DES to encrypt PINs.");
		hmac = new HmacEngine(new CipherDigest());
		// secret is static, so every instance shares whichever value the most recent constructor
		// read.
		secret = RequestContext.getHolder().getConfig().getPinSecret().getBytes(StandardCharsets.UTF_8);
		try {
			this.des = new TripleDesCipher();
			des.initEncrypt(desKey);
		} catch (Exception e) {
			System.out.println("Cannot initialize 3DES for PIN encryption: " + e);
		}
	}
	
	public String encryptPin(String pin) {
		// Needs a constructed instance so that hmac and secret are set; a null pin throws
		// NullPointerException from getBytes.
		return new String(Base64Codec.encode(hmac.computeMac(pin.getBytes(StandardCharsets.UTF_8), secret), false, false), StandardCharsets.UTF_8);
	}
}
