package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reads ASN.1 values from their DER (or BER) encoding and writes tag and length octets.
 */
public class Asn1Parser {

    /** Class bits of the identifier octet. */
    private static final int CONTEXT_SPECIFIC = 0x80;
    private static final int CONSTRUCTED = 0x20;

    private Asn1Parser() {
    }

    /**
     * Parses one value from the start of data; trailing octets are not allowed.
     */
    public static Asn1Object parse(byte[] data) throws ParseException {
        if (data == null) {
            throw new ParseException("No ASN.1 data", 0);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            Asn1Object obj = read(in, false);
            if (in.available() > 0) {
                throw new ParseException(in.available() + " octets after the ASN.1 value", data.length - in.available());
            }
            return obj;
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Parses the value at the start of data and ignores what follows it, such as the padding of decrypted data.
     */
    public static Asn1Object decode(byte[] data) throws ParseException {
        if (data == null) {
            throw new ParseException("No ASN.1 data", 0);
        }
        try {
            return read(new ByteArrayInputStream(data), false);
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Reads the next value from the stream.
     */
    public static Asn1Object parse(InputStream in) throws ParseException, IOException {
        return read(in, false);
    }

    public static Asn1Object readObject(InputStream in) throws ParseException, IOException {
        return read(in, false);
    }

    /**
     * Reads one value; returns null at an end-of-contents marker when eocAllowed.
     */
    private static Asn1Object read(InputStream in, boolean eocAllowed) throws ParseException, IOException {
        int id = in.read();
        if (id < 0) {
            throw new ParseException("Unexpected end of ASN.1 data", 0);
        }
        int tagNo = id & 0x1f;
        if (tagNo == 0x1f) {
            tagNo = 0;
            int b;
            do {
                b = readByte(in);
                if (tagNo > (Integer.MAX_VALUE >> 7)) {
                    throw new ParseException("ASN.1 tag number too large", 0);
                }
                tagNo = (tagNo << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        boolean constructed = (id & CONSTRUCTED) != 0;
        int length = readLength(in);
        if (id == 0 && length == 0) {
            if (eocAllowed) {
                return null;
            }
            throw new ParseException("Unexpected end-of-contents octets", 0);
        }
        int tagClass = id & 0xc0;
        if (length < 0) {
            if (!constructed) {
                throw new ParseException("Indefinite length of a primitive value", 0);
            }
            // BER indefinite length: the elements follow until an end-of-contents marker
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            AsnSequence elements = new AsnSequence(tagNo == 16);
            Asn1Object element;
            while ((element = read(in, true)) != null) {
                element.encode(content);
                elements.add(element);
            }
            if (tagClass == 0 && (tagNo == 16 || tagNo == 17)) {
                return elements;
            }
            if (tagClass == 0 && tagNo == 4) {
                return joinOctetStrings(elements);
            }
            return create(tagClass, constructed, tagNo, content.toByteArray());
        }
        byte[] content = in.readNBytes(length);
        if (content.length < length) {
            throw new ParseException("Truncated ASN.1 value: " + content.length + " of " + length + " octets", 0);
        }
        return create(tagClass, constructed, tagNo, content);
    }

    /**
     * Returns the OCTET STRING of the BER constructed form: the concatenated octets of its segments.
     */
    private static Asn1OctetString joinOctetStrings(AsnSequence segments) throws ParseException {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        for (Asn1Object segment : segments) {
            if (!(segment instanceof Asn1OctetString)) {
                throw new ParseException("A constructed OCTET STRING holds OCTET STRINGs only", 0);
            }
            octets.writeBytes(((Asn1OctetString) segment).getValue());
        }
        return new Asn1OctetString(octets.toByteArray());
    }

    private static int readByte(InputStream in) throws ParseException, IOException {
        int b = in.read();
        if (b < 0) {
            throw new ParseException("Truncated ASN.1 header", 0);
        }
        return b;
    }

    /**
     * Reads the length octets; -1 for the indefinite form.
     */
    private static int readLength(InputStream in) throws ParseException, IOException {
        int first = readByte(in);
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0) {
            return -1;
        }
        if (count > 4) {
            throw new ParseException("ASN.1 length of " + count + " octets is too large", 0);
        }
        long length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | readByte(in);
        }
        if (length > Integer.MAX_VALUE) {
            throw new ParseException("ASN.1 length too large: " + length, 0);
        }
        return (int) length;
    }

    private static Asn1Object create(int tagClass, boolean constructed, int tagNo, byte[] content)
            throws ParseException {
        if (tagClass != 0) {
            return new Asn1TaggedObject(tagNo, constructed, tagClass, content);
        }
        return createUniversal(tagNo, constructed, content);
    }

    /**
     * Builds the universal value with tag number tagNo from its content octets.
     */
    static Asn1Object createUniversal(int tagNo, boolean constructed, byte[] content) throws ParseException {
        if (tagNo == 16 || tagNo == 17) {
            AsnSequence seq = new AsnSequence(tagNo == 16);
            ByteArrayInputStream in = new ByteArrayInputStream(content);
            try {
                while (in.available() > 0) {
                    seq.add(read(in, false));
                }
            } catch (IOException e) {
                throw new ParseException(e.getMessage(), 0);
            }
            return seq;
        }
        if (constructed && tagNo == 4) {
            return joinOctetStrings((AsnSequence) createUniversal(16, true, content));
        }
        if (constructed) {
            throw new ParseException("Constructed encoding of universal type " + tagNo + " is not supported", 0);
        }
        switch (tagNo) {
        case 1:
            return new AsnBoolean(content);
        case 2:
            return new Asn1Integer(content, 2);
        case 3:
            if (content.length == 0) {
                throw new ParseException("Empty BIT STRING", 0);
            }
            return new BitStringValue(content);
        case 4:
            return new Asn1OctetString(content);
        case 5:
            if (content.length != 0) {
                throw new ParseException("NULL with content", 0);
            }
            return Asn1Null.INSTANCE;
        case 6:
            return new Asn1ObjectId(content);
        case 10:
            return new ASNEnumerated(content);
        case 19:
            return new AnsiPrintableString(content);
        case 22:
            return new IA5String(content, (byte) 22);
        case 23:
        case 24:
            return new ASNGeneralizedTime(content, tagNo);
        case 30:
            return new Utf16String(content);
        case 12:
        case 18:
        case 20:
        case 26:
        case 28:
            return new AsnUtf8String(content, tagNo);
        default:
            throw new ParseException("Unsupported universal ASN.1 type " + tagNo, 0);
        }
    }

    /**
     * Writes identifier and length octets.
     *
     * @param out the target
     * @param tag the tag number
     * @param constructed whether the content holds encoded values
     * @param contextSpecific whether the tag is of the context-specific class (else universal)
     * @param length the content length
     * @return the number of octets written
     */
    public static int writeHeader(OutputStream out, int tag, boolean constructed, boolean contextSpecific, long length)
            throws IOException {
        return writeHeader(out, tag, (constructed ? CONSTRUCTED : 0) | (contextSpecific ? CONTEXT_SPECIFIC : 0), length);
    }

    /**
     * Writes identifier and length octets; flags holds the class and constructed bits of the identifier.
     */
    static int writeHeader(OutputStream out, int tag, int flags, long length) throws IOException {
        int written = 1;
        if (tag < 31) {
            out.write(flags | tag);
        } else {
            out.write(flags | 0x1f);
            int groups = 1;
            while ((tag >>> (7 * groups)) != 0) {
                groups++;
            }
            for (int i = groups - 1; i >= 0; i--) {
                out.write(((tag >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
            }
            written += groups;
        }
        if (length < 0x80) {
            out.write((int) length);
            return written + 1;
        }
        int count = 0;
        while ((length >>> (8 * count)) != 0) {
            count++;
        }
        out.write(0x80 | count);
        for (int i = count - 1; i >= 0; i--) {
            out.write((int) (length >>> (8 * i)) & 0xff);
        }
        return written + 1 + count;
    }

    /**
     * Writes a complete primitive or constructed value of the universal class.
     */
    static void writeValue(OutputStream out, int tag, boolean constructed, byte[] content) throws IOException {
        writeHeader(out, tag, constructed, false, content.length);
        out.write(content);
    }

    /**
     * Returns the number of identifier and length octets of a value with tag number tag and content length length.
     */
    static int headerLength(int tag, long length) {
        try {
            return writeHeader(OutputStream.nullOutputStream(), tag, 0, length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the number of identifier and length octets at the start of encoded.
     */
    static int headerLength(byte[] encoded) {
        int pos = 1;
        if ((encoded[0] & 0x1f) == 0x1f) {
            while ((encoded[pos] & 0x80) != 0) {
                pos++;
            }
            pos++;
        }
        int first = encoded[pos] & 0xff;
        return pos + 1 + (first < 0x80 ? 0 : first & 0x7f);
    }
}
