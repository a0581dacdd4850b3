/*
 * Represents ASN.1 NULL as one shared instance whose content is always empty and whose encoding is
 * always the two octets 5, 0, so getEncoded never fails and never calls the parser.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ASN.1 NULL value.
 */
public class Asn1Null extends Asn1Object {

    public static final Asn1Null INSTANCE = new Asn1Null();

    private Asn1Null() {
        setBytes(new byte[0]);
    }

    @Override
    public byte[] getContent() {
        return new byte[0];
    }

    @Override
    public byte[] getEncoded() {
        return new byte[] { 5, 0 };
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        return (newLine ? ind : "") + "NULL";
    }
}
