package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Encodes an elliptic curve private value as ECPrivateKey ::= SEQUENCE { version 1, privateKey OCTET STRING } (RFC
 * 5915); the curve is named beside it.
 */
public class EcPrivateKeyEncoder extends Asn1Object {

    private final AsnSequence sequence = new AsnSequence(true);

    public EcPrivateKeyEncoder(BigInteger privateValue) {
        byte[] value = privateValue.toByteArray();
        if (value.length > 1 && value[0] == 0) {
            value = Arrays.copyOfRange(value, 1, value.length);
        }
        sequence.add(new Asn1Integer(BigInteger.ONE));
        sequence.add(new Asn1OctetString(value));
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
