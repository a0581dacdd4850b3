/*
 * Holds the octets of an ASN.1 OCTET STRING as its content; encodePrimitive builds the tag-4
 * encoding on demand, and the readable forms print the octets in hexadecimal through appendBytes.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 OCTET STRING.
 */
public class Asn1OctetString extends Asn1Object {

    public Asn1OctetString(byte[] octets) {
        // The array is kept as passed, so the caller must not change it afterwards; the getters
        // hand out clones.
        setBytes(octets);
    }

    public byte[] getOctets() throws IOException {
        return bytes.clone();
    }

    public byte[] getValue() {
        return bytes.clone();
    }

    @Override
    public byte[] getContent() throws IOException {
        return bytes.clone();
    }

    @Override
    public byte[] getEncoded() {
        return encodePrimitive(4);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    /**
     * Returns the octets in hexadecimal; unless contentOnly, preceded by their number.
     */
    public String toIndentStringDetailed(String ind, boolean newLine, boolean contentOnly) {
        if (contentOnly) {
            return toIndentString(ind, newLine);
        }
        return (newLine ? ind : "") + bytes.length + " octets\n" + toIndentString(ind, true);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        StringBuilder sb = new StringBuilder();
        appendBytes(bytes, sb, ind, newLine);
        return sb.toString();
    }
}
