package seltato;

/**
 * The content identifier attribute (RFC 2634): an OCTET STRING naming the content.
 */
public class ContentIdentifierAttribute extends Attribute {

    protected ContentIdentifierAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.CONTENT_IDENTIFIER), values);
    }
}
