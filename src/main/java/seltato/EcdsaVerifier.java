package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * ECDSA signature formats: a signature as the two plain numbers r and s of equal length becomes
 * the X9.62 encoding (the DER sequence of r and s).
 */
public class EcdsaVerifier {

	/** The X9.62 encoding of the signature; one that already is a DER sequence stays as it is. */
	public static byte[] a(byte[] signature) {
		if (signature.length > 2 && signature[0] == 0x30 && ((signature[1] & 0xff) + 2 == signature.length || signature[1] == (byte) 0x81 && (signature[2] & 0xff) + 3 == signature.length)) {
			return signature;
		}
		int half = signature.length / 2;
		byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(signature, 0, half)).toByteArray();
		byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(signature, half, signature.length)).toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		if (r.length + s.length + 4 > 127) {
			out.write(0x81);
		}
		out.write(r.length + s.length + 4);
		out.write(0x02);
		out.write(r.length);
		out.write(r, 0, r.length);
		out.write(0x02);
		out.write(s.length);
		out.write(s, 0, s.length);
		return out.toByteArray();
	}
}
