/*
 * Holds a string as big-endian 16-bit code units and writes it as an ASN.1 BMPString. The String
 * constructor splits each char into a high and a low byte. toIndentString rebuilds the chars from
 * byte pairs, and bytes holds only the content, without a header.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Character encoding in UTF-16.
 * 
 */
public class Utf16String extends Asn1Object implements Serializable {

    /**
     * Create from a byte array that represents the UTF16 encoded string.
     * 
     * @param utf16
     *            the value
     */
    public Utf16String(byte[] utf16) {
        setBytes(utf16);
    }

    /**
     * Create from a Java string.
     * 
     * @param value
     *            the value
     */
    public Utf16String(String value) {
        char[] c = value.toCharArray();
        final int length = c.length;
        bytes = new byte[2 * length];
        for (int i = 0; i < length; i++) {
            // High byte first: 'A' (0x0041) becomes 0x00 then 0x41. A surrogate pair stays two
            // separate 16-bit units.
            bytes[2 * i] = (byte) ((c[i] >> 8) & 0xff);
            bytes[2 * i + 1] = (byte) (c[i] & 0xff);
        }
        setBytes(bytes);
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public long getEncodedLength() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long len = getLength();
            // The header is written into a discarded buffer only to get the size that writeHeader
            // returns, which is then added to the content length.
            return len + Asn1Parser.writeHeader(baos, 4, false, false, len);
        } catch (IOException e) {
            // A ByteArrayOutputStream is not expected to fail, so an IOException here is rethrown
            // as an Error rather than declared.
            throw new Error("IOException baosA: " + e.getMessage());
        }
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // 30 is the universal BMPString tag
        Asn1Parser.writeHeader(out, 30, false, false, getLength());
        out.write(bytes);
    }

    @Override
    public boolean isCharacterString() {
        return true;
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        // Integer division drops a trailing odd byte, so 5 content bytes give 2 chars.
        long length = getLength() / 2;
        char[] c = new char[(int) length];
        for (int i = 0; i < length; i++)
            c[i] = (char) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
        sb.append(new String(c));
        return sb.toString();
    }
}
