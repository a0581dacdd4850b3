/*
 * Keeps the elements of a SEQUENCE or SET in insertion order and writes them as one constructed
 * value. getContent concatenates the encoding of each element, and encode or writeTo puts the
 * header in front, with tag 16 for a SEQUENCE or 17 for a SET. Parsing content goes through
 * Asn1Parser.createUniversal, and the elements it yields are copied into this list. add, insert
 * and set change the list in place. Lengths and encodings are recomputed from the current elements
 * on every call.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ASN.1 SEQUENCE or SET: an ordered list of values.
 */
public class AsnSequence extends Asn1Object implements Iterable<Asn1Object> {

    /**
     * Fixed at construction; it chooses the tag when writing and the label printed by
     * toIndentString.
     */
    private final boolean sequence;
    private final List<Asn1Object> elements = new ArrayList<>();

    /**
     * @param sequence true for a SEQUENCE, false for a SET
     */
    public AsnSequence(boolean sequence) {
        this.sequence = sequence;
    }

    /**
     * Reads the elements from the content octets of a SEQUENCE (or SET).
     */
    public AsnSequence(byte[] content, boolean sequence) throws ParseException {
        this(sequence);
        // The content is parsed with universal tag 16 whatever sequence says, and only the
        // resulting elements are kept. The flag of this object still decides how it is written.
        elements.addAll(((AsnSequence) Asn1Parser.createUniversal(16, true, content)).elements);
    }

    public boolean isSequence() {
        return sequence;
    }

    public void add(Asn1Object element) {
        elements.add(element);
    }

    public void addElement(Asn1Object element) {
        add(element);
    }

    /**
     * Inserts element at index, moving the following elements back.
     */
    public void insert(Asn1Object element, int index) {
        // index may equal size() to append. A negative or larger index makes the list throw
        // IndexOutOfBoundsException.
        elements.add(index, element);
    }

    /**
     * Replaces the element at index.
     */
    public void set(Asn1Object element, int index) {
        elements.set(index, element);
    }

    public Asn1Object get(int index) {
        return elements.get(index);
    }

    public Asn1Object getElement(int index) {
        return get(index);
    }

    public int size() {
        return elements.size();
    }

    @Override
    public Iterator<Asn1Object> iterator() {
        return elements.iterator();
    }

    @Override
    public byte[] getContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Asn1Object element : elements) {
                element.encode(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode an element: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTo(out, true);
    }

    /**
     * Writes this value with a definite length or, for useDefiniteLength false, in the BER indefinite form.
     */
    public void writeTo(OutputStream out, boolean useDefiniteLength) throws IOException {
        int tag = sequence ? 16 : 17;
        if (useDefiniteLength) {
            byte[] content = getContent();
            Asn1Parser.writeHeader(out, tag, true, false, content.length);
            out.write(content);
        } else {
            // Indefinite form: an identifier octet with the constructed bit 0x20 set (0x30 for a
            // SEQUENCE), the length octet 0x80, the elements, then two zero end-of-contents
            // octets.
            out.write(0x20 | tag);
            out.write(0x80);
            for (Asn1Object element : elements) {
                element.encode(out);
            }
            out.write(0);
            out.write(0);
        }
    }

    @Override
    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode an element: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public byte[] encode() {
        return getEncoded();
    }

    @Override
    public long getLength() {
        // Sums the full encoded length of each element, so an empty sequence has content length 0.
        // This matches the content written in the definite form.
        long length = 0;
        for (Asn1Object element : elements) {
            length += element.getEncodedLength();
        }
        return length;
    }

    @Override
    public long getEncodedLength() {
        long length = getLength();
        return length + Asn1Parser.headerLength(16, length);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append(sequence ? "SEQUENCE {" : "SET {");
        for (Asn1Object element : elements) {
            sb.append('\n').append(element.toIndentString(ind + "  ", true));
        }
        sb.append('\n').append(ind).append('}');
        return sb.toString();
    }
}
