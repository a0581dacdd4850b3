package seltato;

/**
 * The content hints attribute (RFC 2634): a description and the type of the innermost content.
 */
public class ContentHintsAttribute extends Attribute {

    protected ContentHintsAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.CONTENT_HINTS), values);
    }
}
