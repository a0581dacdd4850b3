/*
 * Holds an INTEGER's two's complement content bytes and writes them as a primitive under the given
 * tag, 2 from the public constructors.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER.
 */
public class Asn1Integer extends Asn1Object {

    private final int tag;

    public Asn1Integer(BigInteger value) {
        // BigInteger yields the shortest two's complement form, so 128 becomes 00 80 and -1
        // becomes FF.
        this(value.toByteArray(), 2);
    }

    public Asn1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    /**
     * From the two's complement content octets of a value with the universal tag number tag.
     */
    Asn1Integer(byte[] content, int tag) {
        this.tag = tag;
        setBytes(content);
    }

    public BigInteger getValue() {
        // Empty content is read as zero instead of being passed to BigInteger, which rejects it.
        return bytes.length == 0 ? BigInteger.ZERO : new BigInteger(bytes);
    }

    @Override
    public byte[] getContent() {
        return bytes.clone();
    }

    @Override
    public byte[] getEncoded() {
        return encodePrimitive(tag);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        return (newLine ? ind : "") + getValue();
    }
}
