/*
 * Holds an RSA private key as its ASN.1 sequence of integers, either parsed from a stream or built
 * from the key values, and reads each field by its position in that sequence; encoding hands the
 * held sequence to its own encoder.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1, prime2, exponent1,
 * exponent2, coefficient, otherPrimeInfos OPTIONAL } (RFC 8017, A.1.2).
 */
public class RsaPrivateKeyAsn1 extends Asn1Object {

    private final AsnSequence sequence;

    public RsaPrivateKeyAsn1(InputStream in) throws ParseException, IOException {
        Asn1Object obj = Asn1Parser.parse(in);
        // Requiring at least nine elements keeps the getters, which read up to index 5, inside the
        // sequence; extra parsed elements such as otherPrimeInfos stay in it and are encoded
        // again.
        if (!(obj instanceof AsnSequence) || ((AsnSequence) obj).size() < 9) {
            throw new ParseException("Invalid RSAPrivateKey", 0);
        }
        sequence = (AsnSequence) obj;
    }

    public RsaPrivateKeyAsn1(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP,
            BigInteger primeQ, BigInteger exponentP, BigInteger exponentQ, BigInteger coefficient) {
        sequence = new AsnSequence(true);
        // Version 0 goes first, so the indices match the parsed form: 1 modulus, 3 private
        // exponent, 4 and 5 the primes.
        for (BigInteger value : new BigInteger[] {BigInteger.ZERO, modulus, publicExponent, privateExponent, primeP, primeQ,
                exponentP, exponentQ, coefficient}) {
            sequence.add(new Asn1Integer(value));
        }
    }

    private BigInteger get(int index) {
        return ((Asn1Integer) sequence.get(index)).getValue();
    }

    public BigInteger getModulus() {
        return get(1);
    }

    public BigInteger getPrivateExponent() {
        return get(3);
    }

    public BigInteger getPrimeP() {
        return get(4);
    }

    public BigInteger getPrimeQ() {
        return get(5);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.encode(out);
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }
}
