package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Base class of all ASN.1 values. A primitive value keeps its DER content octets in {@link #bytes}; a structured value
 * overrides {@link #encode(OutputStream)} and the length methods.
 *
 * Several members stand under a second name that the callers use; each of those hands on to the first name, so a
 * subclass overrides only the first name.
 */
public abstract class Asn1Object implements Asn1Encodable, Serializable {

    /** DER content octets of a primitive value. */
    protected byte[] bytes;

    protected void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the DER encoding of a primitive value of the universal type tag with the content {@link #bytes}.
     */
    protected byte[] encodePrimitive(int tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 6);
        try {
            Asn1Parser.writeValue(out, tag, false, bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Writes tag, length and content of this value.
     */
    public void encode(OutputStream out) throws IOException {
        throw new IOException(getClass().getSimpleName() + " has no DER encoding");
    }

    public final void writeTo(OutputStream out) throws IOException {
        encode(out);
    }

    public final void encodeTo(OutputStream out) throws IOException {
        encode(out);
    }

    /**
     * Returns the complete DER encoding.
     */
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public final byte[] toBytes() {
        return getDistinguishedEncoding();
    }

    /**
     * Returns the complete DER encoding; for values whose encoding cannot fail.
     */
    public final byte[] getDistinguishedEncoding() {
        try {
            return getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode " + getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public final byte[] getEncodedValue() {
        return getDistinguishedEncoding();
    }

    /**
     * Returns the content octets, the encoding without tag and length.
     */
    public byte[] getContent() throws IOException {
        if (bytes != null) {
            return bytes.clone();
        }
        byte[] encoded = getEncoded();
        int header = Asn1Parser.headerLength(encoded);
        return Arrays.copyOfRange(encoded, header, encoded.length);
    }

    /**
     * Returns the content octets; for values whose encoding cannot fail.
     */
    public final byte[] getContents() {
        try {
            return getContent();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode " + getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public final byte[] getDerBytes() {
        return getContents();
    }

    /**
     * Returns the length of the content octets.
     */
    public long getLength() {
        if (bytes != null) {
            return bytes.length;
        }
        try {
            return getContent().length;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public final long getContentLength() {
        return getLength();
    }

    public final long getDataLength() {
        return getLength();
    }

    public final long getValDerLength() {
        return getLength();
    }

    public final long getContentsLength() {
        return getLength();
    }

    public final long getNotBeforeTime() {
        return getLength();
    }

    /**
     * Returns the length of the complete encoding.
     */
    public long getEncodedLength() {
        try {
            return getEncoded().length;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public final long getDerLength() {
        return getEncodedLength();
    }

    public final long getNotAfterTime() {
        return getEncodedLength();
    }

    public final long getSize() {
        return getEncodedLength();
    }

    /**
     * Returns the length of tag and length octets.
     */
    public long getHeaderLength() {
        return getEncodedLength() - getLength();
    }

    /**
     * Returns true for the character string types.
     */
    public boolean isCharacterString() {
        return false;
    }

    public final boolean isStringType() {
        return isCharacterString();
    }

    /**
     * Returns a readable form, indented by ind.
     *
     * @param ind the indent of the lines
     * @param newLine whether the first line is indented too
     */
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        StringBuilder sb = new StringBuilder();
        try {
            appendBytes(getEncoded(), sb, ind, newLine);
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
        return sb.toString();
    }

    public final String toIndentedString(String ind, boolean newLine) throws ParseException {
        return toIndentString(ind, newLine);
    }

    public final String toStringIndented(String ind, boolean newLine) throws ParseException {
        return toIndentString(ind, newLine);
    }

    public final String format(String ind, boolean newLine) throws ParseException {
        return toIndentString(ind, newLine);
    }

    public final String describe(String ind, boolean newLine) throws ParseException {
        return toIndentString(ind, newLine);
    }

    public final String toDisplayString(String ind, boolean newLine) throws ParseException {
        return toIndentString(ind, newLine);
    }

    /**
     * Appends bytes in hexadecimal, 32 to a line.
     */
    protected static void appendBytes(byte[] data, StringBuilder sb, String ind, boolean newLine) {
        String hex = HexEncoder.encode(data);
        for (int i = 0; i < hex.length(); i += 64) {
            if (i > 0) {
                sb.append('\n');
            }
            if (i > 0 || newLine) {
                sb.append(ind);
            }
            sb.append(hex, i, Math.min(hex.length(), i + 64));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Asn1Object)) {
            return false;
        }
        try {
            return Arrays.equals(getEncoded(), ((Asn1Object) other).getEncoded());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        try {
            return Arrays.hashCode(getEncoded());
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        try {
            return toIndentString("", false);
        } catch (ParseException e) {
            return getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
