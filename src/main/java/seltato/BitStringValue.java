package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A bit string.
 * 
 * The first byte determines the number of unused bit in the last data byte. The data bits are interpreted from left (most significant) to right (least
 * significant). The result is in network byte order (big endian).
 * 
 */
public class BitStringValue extends Asn1Object implements Serializable {

    /**
     * Create from an array of bytes. The first byte specifies the number of unused bits in the last data byte.
     * 
     * @param bitString
     *            the array of bytes
     */
    public BitStringValue(byte[] bitString) {
        setBytes(bitString);
    }

    public BitStringValue(byte unusedBits, byte[] bs) {
        bytes = new byte[bs.length + 1];
        bytes[0] = unusedBits;
        System.arraycopy(bs, 0, bytes, 1, bs.length);
        setBytes(bytes);
    }

    public boolean getBit(int index) {
        byte[] cont = getContent();
        int byteIndex = index / 8;
        if (byteIndex >= cont.length)
            return false;
        int bitIndex = 7 - (index % 8);
        return ((cont[byteIndex] >> bitIndex) & 1) == 1;
    }

    @Override
    public long getLength() {
        return bytes.length;
    }

    @Override
    public long getEncodedLength() {
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            long len = getLength();
            return len + Asn1Parser.writeHeader(baos, 4, false, false, len);
        } catch (IOException e) {
            throw new Error("IOException baosB: " + e.getMessage());
        }
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // 3 is the universal BIT STRING tag
        Asn1Parser.writeHeader(out, 3, false, false, getLength());
        out.write(bytes);
    }

    public byte[] getContent() {
        byte[] seq = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, seq, 0, seq.length);
        return seq;
    }

    public int getUnusedBits() {
        return bytes[0];
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        StringBuilder sb = new StringBuilder();
        appendBytes(bytes, sb, ind, newLine);
        return sb.toString();
    }
}
