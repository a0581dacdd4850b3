package seltato;

import java.io.IOException;

/**
 * A tagged value built for writing, in the context-specific, application or private class. The
 * LDAP protocol operations are written as [APPLICATION n] values.
 */
public class AsnTaggedElement extends Asn1TaggedObject {

    /**
     * Tags obj with the context-specific tag number tag.
     *
     * @param implicit true to replace the tag of obj, false to wrap obj
     */
    public AsnTaggedElement(Asn1Object obj, int tag, boolean implicit) {
        super(obj, tag, implicit);
    }

    /**
     * @param application true for the application class
     * @param privateClass true for the private class (if not application); else context-specific
     * @param implicit true to replace the tag of obj, false to wrap obj
     */
    public AsnTaggedElement(Asn1Object obj, int tag, boolean application, boolean privateClass, boolean implicit) {
        super(tag, !implicit || (encode(obj)[0] & 0x20) != 0, tagClass(application, privateClass), content(obj, implicit));
    }

    /**
     * A tagged value of the given content octets.
     *
     * @param primitive true if the content holds no encoded values
     */
    public AsnTaggedElement(int tag, boolean application, boolean privateClass, boolean primitive, byte[] content) {
        super(tag, !primitive, tagClass(application, privateClass), content);
    }

    private static int tagClass(boolean application, boolean privateClass) {
        return application ? 0x40 : privateClass ? 0xc0 : 0x80;
    }

    private static byte[] encode(Asn1Object obj) {
        try {
            return obj.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot encode the tagged value: " + e.getMessage(), e);
        }
    }

    private static byte[] content(Asn1Object obj, boolean implicit) {
        byte[] encoded = encode(obj);
        return implicit ? java.util.Arrays.copyOfRange(encoded, Asn1Parser.headerLength(encoded), encoded.length) : encoded;
    }
}
