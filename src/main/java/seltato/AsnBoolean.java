/*
 * Holds an ASN.1 BOOLEAN as its content octets. valueOf and of hand out two shared constants, and
 * any non-zero first octet reads as true.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 BOOLEAN.
 */
public class AsnBoolean extends Asn1Object {

    public static final AsnBoolean TRUE = new AsnBoolean(new byte[] { (byte) 0xff });
    public static final AsnBoolean FALSE = new AsnBoolean(new byte[] { 0 });

    AsnBoolean(byte[] content) {
        setBytes(content);
    }

    public static AsnBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public static AsnBoolean of(boolean value) {
        return valueOf(value);
    }

    /**
     * DER allows only 0x00 and 0xFF; any other non-zero octet is read as true as BER does.
     */
    public boolean getValue() {
        // Empty content reads as false. For example, content {0x01} gives true and {0x00} gives
        // false.
        return bytes.length > 0 && bytes[0] != 0;
    }

    public boolean booleanValue() {
        return getValue();
    }

    @Override
    public byte[] getContent() {
        // Returns a copy, so a caller can't change the octets of the shared TRUE and FALSE
        // constants.
        return bytes.clone();
    }

    @Override
    public byte[] getEncoded() {
        return encodePrimitive(1);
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
