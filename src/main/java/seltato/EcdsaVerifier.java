package seltato;

/**
 * ECDSA signature formats: a signature as the two plain numbers r and s of equal length becomes
 * the X9.62 encoding (the DER sequence of r and s).
 */
public class EcdsaVerifier {

	/** The X9.62 encoding of the signature; one that already is a DER sequence stays as it is. */
	public static byte[] toX962Signature(byte[] signature) {
		if (signature.length > 2 && signature[0] == 0x30 && ((signature[1] & 0xff) + 2 == signature.length || signature[1] == (byte) 0x81 && (signature[2] & 0xff) + 3 == signature.length)) {
			return signature;
		}
		return DTrustBaseCard.encodeEcdsa(signature, signature.length / 2);
	}
}
