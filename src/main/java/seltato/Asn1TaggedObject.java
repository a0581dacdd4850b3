package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A value with a tag of the context-specific (or application or private) class.
 *
 * An explicit tag wraps the complete encoding of the inner value; an implicit tag replaces the tag of the inner value,
 * so its content is read with {@link #getObject(int)} and the universal tag number of the inner type.
 */
public class Asn1TaggedObject extends Asn1Object {

    private final int tag;
    private final int tagClass;
    private final boolean constructed;
    private final boolean implicit;
    /** The inner value; null while a parsed object has not been read. */
    private Asn1Object object;

    /**
     * Tags obj with the context-specific tag number tag.
     *
     * @param implicit true to replace the tag of obj, false to wrap obj
     */
    public Asn1TaggedObject(Asn1Object obj, int tag, boolean implicit) {
        this.object = obj;
        this.tag = tag;
        this.tagClass = 0x80;
        this.implicit = implicit;
        this.constructed = !implicit || isConstructed(obj);
    }

    private static boolean isConstructed(Asn1Object obj) {
        try {
            return (obj.getEncoded()[0] & 0x20) != 0;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A parsed tagged value with its content octets.
     */
    Asn1TaggedObject(int tag, boolean constructed, int tagClass, byte[] content) {
        this.tag = tag;
        this.tagClass = tagClass;
        this.constructed = constructed;
        this.implicit = false;
        setBytes(content);
    }

    public int getTag() {
        return tag;
    }

    public int getTagNo() {
        return tag;
    }

    public int getTagNumber() {
        return tag;
    }

    /**
     * Returns the value inside an explicit tag.
     */
    public Asn1Object getObject() throws ParseException {
        if (object == null) {
            object = Asn1Parser.parse(bytes);
        }
        return object;
    }

    /**
     * Returns the value of an implicit tag, read as the universal type with tag number universalTag.
     */
    public Asn1Object getObject(int universalTag) throws ParseException {
        if (bytes != null) {
            return Asn1Parser.createUniversal(universalTag, constructed, bytes);
        }
        return object;
    }

    public Asn1Object getImplicitObject(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    public Asn1Object getObjectAs(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    public Asn1Object getTypedObject(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    public Asn1Object parseAs(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    public Asn1Object getElement(int universalTag) throws ParseException {
        return getObject(universalTag);
    }

    @Override
    public byte[] getContent() {
        if (bytes != null) {
            return bytes.clone();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (implicit) {
                out.write(object.getContent());
            } else {
                object.encode(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode the tagged value: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public long getLength() {
        if (bytes != null) {
            return bytes.length;
        }
        return implicit ? object.getLength() : object.getEncodedLength();
    }

    @Override
    public long getEncodedLength() {
        long length = getLength();
        return length + Asn1Parser.headerLength(tag, length);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        byte[] content = getContent();
        Asn1Parser.writeHeader(out, tag, tagClass | (constructed ? 0x20 : 0), content.length);
        out.write(content);
    }

    @Override
    public byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(out);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append('[').append(tag).append("] ");
        if (object != null) {
            sb.append(object.toIndentString(ind + "  ", false));
        } else if (constructed) {
            try {
                sb.append(getObject().toIndentString(ind + "  ", false));
            } catch (ParseException e) {
                appendBytes(bytes, sb, ind + "  ", false);
            }
        } else {
            appendBytes(bytes, sb, ind + "  ", false);
        }
        return sb.toString();
    }
}
