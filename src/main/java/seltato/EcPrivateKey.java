package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An elliptic curve private key: the private value on the curve of its domain parameters.
 */
public class EcPrivateKey implements PrivateKeySpec {

    private final DomainParams domainParams;
    private final BigInteger privateValue;
    /** the public key of a generated pair, null for a parsed key */
    private EcKey publicKey;

    /**
     * @param ecPrivateKey ECPrivateKey ::= SEQUENCE { version, privateKey OCTET STRING, parameters [0] OPTIONAL,
     *        publicKey [1] OPTIONAL } (RFC 5915)
     */
    public EcPrivateKey(DomainParams domainParams, AsnSequence ecPrivateKey) throws ParseException {
        this.domainParams = domainParams;
        try {
            privateValue = new BigInteger(1, ((Asn1OctetString) ecPrivateKey.get(1)).getOctets());
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Invalid ECPrivateKey: " + e, 0);
        }
    }

    /**
     * An ephemeral key pair: the private value and its public key.
     */
    public EcPrivateKey(DomainParams domainParams, BigInteger privateValue, EcKey publicKey) {
        this.domainParams = domainParams;
        this.privateValue = privateValue;
        this.publicKey = publicKey;
    }

    public EcKey getPublicKey() {
        return publicKey;
    }

    public BigInteger getPrivateKey() {
        return privateValue;
    }

    public DomainParams getDomainParams() {
        return domainParams;
    }

    public BigInteger getPrivateValue() {
        return privateValue;
    }
}
