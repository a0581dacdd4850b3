package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * An elliptic curve public key: a point on the curve of its domain parameters.
 */
public class EcKey {

    private final DomainParams domainParams;
    private final BigInteger x;
    private final BigInteger y;

    public EcKey(DomainParams domainParams, BigInteger x, BigInteger y) {
        this.domainParams = domainParams;
        this.x = x;
        this.y = y;
    }

    /**
     * The key of an encoded point in the uncompressed form 04 || X || Y.
     */
    public EcKey(DomainParams domainParams, byte[] point) {
        this(domainParams, coordinate(point, 0), coordinate(point, 1));
    }

    private static BigInteger coordinate(byte[] point, int index) {
        if (point == null || point.length < 3 || point[0] != 4 || point.length % 2 == 0) {
            throw new IllegalArgumentException("Not an uncompressed elliptic curve point.");
        }
        int length = (point.length - 1) / 2;
        return new BigInteger(1, java.util.Arrays.copyOfRange(point, 1 + index * length, 1 + (index + 1) * length));
    }

    public DomainParams getDomainParams() {
        return domainParams;
    }

    public DomainParams getCurveParameters() {
        return domainParams;
    }

    private AgreementPublicKey toAgreementKey() {
        return new AgreementPublicKey(domainParams, new ECPoint(x, y));
    }

    private static EcKey of(AgreementPublicKey key) {
        return new EcKey(key.getParams(), key.getPoint().getAffineX(), key.getPoint().getAffineY());
    }

    /** The point multiplied by k. */
    public EcKey multiply(BigInteger k) {
        return of(toAgreementKey().multiply(k));
    }

    /** The sum of this point and the other. */
    public EcKey add(EcKey other) {
        return of(toAgreementKey().add(other.toAgreementKey()));
    }

    /** The uncompressed point 04 || X || Y. */
    public byte[] encode() throws IOException {
        return toAgreementKey().getEncoded();
    }

    /** The X coordinate in the field's length, the key's compressed form in PACE. */
    public byte[] getRawPoint() throws IOException {
        byte[] point = encode();
        return java.util.Arrays.copyOfRange(point, 1, 1 + (point.length - 1) / 2);
    }

    /**
     * The public key data object over which a PACE authentication token is computed:
     * 7F49 { 06 protocol, 86 point }, the point uncompressed or, when compressed, its X coordinate.
     */
    public byte[] computeAuthToken(Asn1ObjectId protocol, boolean compressed) throws IOException {
        byte[] point = compressed ? getRawPoint() : encode();
        return new TlvBuilder(0x7F49, new TlvBuilder(0x06, protocol.getContent()).encode(),
                new TlvBuilder(0x86, point).encode()).encode();
    }

    /**
     * Returns the key in the JDK's form.
     *
     * @throws GeneralSecurityException if the point is not on the curve
     */
    public PublicKey toPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), domainParams.getSpec()));
    }
}
