package seltato;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;

/**
 * The domain parameters of a named elliptic curve; the JDK's provider holds the curve.
 */
public abstract class DomainParams {

    private final String oid;
    private final ECParameterSpec spec;
    /** p, q and g of a Diffie-Hellman group; null for a curve */
    private BigInteger[] group;
    /** the generator that a PACE mapping set, null for the group's own */
    private AgreementPublicKey generator;

    /**
     * @param oid the dotted object identifier of the named curve
     */
    protected DomainParams(String oid) {
        this.oid = oid;
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(oid));
            spec = params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The curve " + oid + " is not available: " + e.getMessage(), e);
        }
    }

    /**
     * A Diffie-Hellman group: the prime p, the order q of the subgroup and its generator g.
     */
    protected DomainParams(String oid, BigInteger p, BigInteger q, BigInteger g) {
        this.oid = oid;
        this.spec = null;
        this.group = new BigInteger[] {p, q, g};
    }

    /**
     * Returns the parameters of a key agreement (PACE, chip authentication): a standardized
     * parameter id or the object identifier of a named curve.
     */
    public static DomainParams parse(Asn1Object parameter) throws ParseException {
        if (parameter instanceof Asn1Integer) {
            switch (((Asn1Integer) parameter).getValue().intValue()) {
                case 8: return new DhGroup1024();
                case 9: return new DhGroup2048();
                case 10: return new DhGroup2048Q224();
                case 11: return new DhGroup2048Q256();
                case 12: return new EcCurveP256();
                case 13: return new EcCurveBrainpoolP256();
                case 14: return new EcCurveBrainpoolP224();
                case 15: return new EcCurveP384();
                case 16: return new EcCurveBrainpoolP384();
                case 17: return new EcCurveBrainpoolP512();
                case 18: return new EcCurveP521();
                default: throw new ParseException("Unsupported standardized domain parameters " + parameter, 0);
            }
        }
        if (parameter instanceof Asn1ObjectId) {
            for (DomainParams curve : new DomainParams[] {new EcCurveP256(), new EcCurveP384(), new EcCurveP521(), new EcCurveBrainpoolP224(),
                    new EcCurveBrainpoolP256(), new EcCurveBrainpoolP384(), new EcCurveBrainpoolP512()}) {
                if (curve.oid.equals(((Asn1ObjectId) parameter).getIdString())) {
                    return curve;
                }
            }
        }
        throw new ParseException("Unsupported domain parameters: " + parameter, 0);
    }

    /**
     * Returns the prime of the group: the field's prime of a curve, p of a Diffie-Hellman group.
     */
    public BigInteger getPrime() {
        return spec != null ? ((ECFieldFp) spec.getCurve().getField()).getP() : group[0];
    }

    /**
     * Returns the order of the generator.
     */
    public BigInteger getOrder() {
        return spec != null ? spec.getOrder() : group[1];
    }

    /**
     * Returns the generator: the one a PACE mapping set, else the group's own.
     */
    public AgreementPublicKey getGenerator() {
        if (generator != null) {
            return generator;
        }
        return spec != null ? new AgreementPublicKey(this, spec.getGenerator()) : new AgreementPublicKey(this, group[2]);
    }

    public void setGenerator(AgreementPublicKey generator) {
        this.generator = generator;
    }

    /**
     * Sets the mapped generator of PACE's generic mapping as the generator of these parameters.
     */
    public void setPeerKey(EcKey mapped) throws java.io.IOException {
        setGenerator(new AgreementPublicKey(this, mapped.encode()));
    }

    /**
     * Returns the generator as a point.
     */
    public EcKey getGroup() {
        ECPoint g = getGenerator().getPoint();
        return new EcKey(this, g.getAffineX(), g.getAffineY());
    }

    /**
     * Generates an ephemeral key pair on the generator: a private value in [1, order - 1].
     */
    public EcPrivateKey generateKeyPair(SecureRandom random) throws ParseException {
        if (spec == null) {
            throw new ParseException("Not the parameters of an elliptic curve: " + oid, 0);
        }
        BigInteger d;
        do {
            d = new BigInteger(getOrder().bitLength(), random);
        } while (d.signum() == 0 || d.compareTo(getOrder()) >= 0);
        return new EcPrivateKey(this, d, getGroup().multiply(d));
    }

    /**
     * Returns the point that the private value and the peer's public key share.
     */
    public EcKey computeSharedPoint(BigInteger privateValue, EcKey peer) {
        return peer.multiply(privateValue);
    }

    /**
     * Returns the shared secret of the key agreement: the X coordinate of the shared point.
     */
    public byte[] keyAgreement(BigInteger privateValue, EcKey peer) throws java.io.IOException {
        return computeSharedPoint(privateValue, peer).getRawPoint();
    }

    /**
     * Forgets the generator of an earlier PACE mapping.
     */
    public void clear() {
        generator = null;
    }

    /**
     * Returns the named curve that the parameters of an elliptic curve key's algorithm identifier name.
     */
    public static DomainParams fromParameters(Asn1Object parameters) throws ParseException {
        if (parameters instanceof Asn1ObjectId) {
            for (DomainParams curve : new DomainParams[] {new EcCurveP256(), new EcCurveP384(), new EcCurveP521()}) {
                if (curve.oid.equals(((Asn1ObjectId) parameters).getIdString())) {
                    return curve;
                }
            }
        }
        throw new ParseException("Unsupported elliptic curve parameters: " + parameters, 0);
    }

    /**
     * Returns the curve; the parameters of a named curve are the curve.
     */
    public DomainParams getCurve() {
        return this;
    }

    /**
     * Returns the DER encoding of the curve's object identifier.
     */
    public byte[] getNamedCurveOid() {
        return Asn1ObjectId.of(oid).getEncoded();
    }

    public ECParameterSpec getSpec() {
        return spec;
    }
}
