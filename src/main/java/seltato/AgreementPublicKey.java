/*
 * Holds one public key of a key agreement in one of two forms, chosen by the domain parameters: an
 * elliptic-curve point when the params carry a curve spec, else a big integer modulo the params'
 * prime. Each constructor sets one of point and element and leaves the other null. The byte
 * constructor and getEncoded convert between bytes and that form. add and multiply return new
 * keys; multiply builds on the private point addition by double-and-add.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * A public key of a key agreement: a point of an elliptic curve, or an element of a
 * Diffie-Hellman group, with the group's operations on it.
 */
public class AgreementPublicKey
{
	private final DomainParams params;
	private final ECPoint point;
	private final BigInteger element;

	public AgreementPublicKey(DomainParams params, ECPoint point)
	{
		this.params = params;
		this.point = point;
		this.element = null;
	}

	public AgreementPublicKey(DomainParams params, BigInteger element)
	{
		this.params = params;
		this.point = null;
		this.element = element;
	}

	/**
	 * @param encoded an uncompressed point (04, x, y) or a group element, big-endian
	 */
	public AgreementPublicKey(DomainParams params, byte[] encoded) throws IOException
	{
		this.params = params;
		// With no curve spec, the whole input is read as an unsigned big-endian group element, and
		// its length is not checked.
		if (params.getSpec() == null)
		{
			this.point = null;
			this.element = new BigInteger(1, encoded);
			return;
		}
		int size = fieldSize(params.getSpec());
		// A 256-bit curve gives a size of 32, so only 65-byte input starting with 04 passes.
		if (encoded.length != 1 + 2 * size || encoded[0] != 0x04)
		{
			throw new IOException("Not an uncompressed point of " + (8 * size) + " bits");
		}
		this.element = null;
		this.point = new ECPoint(new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1, 1 + size)),
				new BigInteger(1, java.util.Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
	}

	private static int fieldSize(ECParameterSpec spec)
	{
		// Rounds bits up to whole bytes: a 521-bit field gives (521 + 7) / 8 = 66.
		return (spec.getCurve().getField().getFieldSize() + 7) / 8;
	}

	public DomainParams getParams()
	{
		return params;
	}

	public ECPoint getPoint()
	{
		return point;
	}

	public byte[] getEncoded() throws IOException
	{
		if (point == null)
		{
			// Group elements are padded to the byte length of the prime.
			return unsigned(element, (params.getPrime().bitLength() + 7) / 8);
		}
		if (point == ECPoint.POINT_INFINITY)
		{
			throw new IOException("The point at infinity has no encoding");
		}
		int size = fieldSize(params.getSpec());
		byte[] out = new byte[1 + 2 * size];
		out[0] = 0x04;
		System.arraycopy(unsigned(point.getAffineX(), size), 0, out, 1, size);
		System.arraycopy(unsigned(point.getAffineY(), size), 0, out, 1 + size, size);
		return out;
	}

	static byte[] unsigned(BigInteger value, int size)
	{
		// Left-pads with zeros, or drops leading bytes such as the sign byte when toByteArray is
		// longer. For example, 255 with size 1 gives bytes 00 FF, so n = 1 and the output is FF.
		byte[] b = value.toByteArray();
		byte[] out = new byte[size];
		int n = Math.min(b.length, size);
		System.arraycopy(b, b.length - n, out, size - n, n);
		return out;
	}

	/**
	 * The group operation: point addition, or multiplication modulo p.
	 */
	public AgreementPublicKey add(AgreementPublicKey other)
	{
		if (point == null)
		{
			// other must also be in element form, since other.element is used directly.
			return new AgreementPublicKey(params, element.multiply(other.element).mod(params.getPrime()));
		}
		return new AgreementPublicKey(params, add(point, other.point));
	}

	/**
	 * The group operation repeated k times: scalar multiplication, or exponentiation modulo p.
	 */
	public AgreementPublicKey multiply(BigInteger k)
	{
		if (point == null)
		{
			return new AgreementPublicKey(params, element.modPow(k, params.getPrime()));
		}
		ECPoint result = ECPoint.POINT_INFINITY;
		// Scans the bits of k from the top, doubling each time and adding the point on a set bit.
		// For k = 5 (binary 101) the result runs O, P, 2P, 4P, 5P; k = 0 leaves the point at
		// infinity.
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			result = add(result, result);
			if (k.testBit(i))
			{
				result = add(result, point);
			}
		}
		return new AgreementPublicKey(params, result);
	}

	private ECPoint add(ECPoint a, ECPoint b)
	{
		// The point at infinity is the identity; it is recognised by reference against
		// ECPoint.POINT_INFINITY.
		if (a == ECPoint.POINT_INFINITY)
		{
			return b;
		}
		if (b == ECPoint.POINT_INFINITY)
		{
			return a;
		}
		BigInteger p = ((ECFieldFp) params.getSpec().getCurve().getField()).getP();
		BigInteger lambda;
		if (a.getAffineX().equals(b.getAffineX()))
		{
			// The same x with a different y means b is the negation of a; doubling a point whose y
			// is 0 also gives infinity.
			if (!a.getAffineY().equals(b.getAffineY()) || a.getAffineY().signum() == 0)
			{
				return ECPoint.POINT_INFINITY;
			}
			// Doubling uses the tangent slope (3x² + a) / 2y mod p.
			BigInteger x2 = a.getAffineX().pow(2);
			lambda = x2.multiply(BigInteger.valueOf(3)).add(params.getSpec().getCurve().getA())
					.multiply(a.getAffineY().shiftLeft(1).modInverse(p)).mod(p);
		}
		else
		{
			// Distinct points use the chord slope (y2 − y1) / (x2 − x1) mod p.
			lambda = b.getAffineY().subtract(a.getAffineY()).multiply(b.getAffineX().subtract(a.getAffineX()).modInverse(p)).mod(p);
		}
		// x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) − y1, where BigInteger.mod keeps both results
		// non-negative.
		BigInteger x = lambda.pow(2).subtract(a.getAffineX()).subtract(b.getAffineX()).mod(p);
		BigInteger y = lambda.multiply(a.getAffineX().subtract(x)).subtract(a.getAffineY()).mod(p);
		return new ECPoint(x, y);
	}
}
