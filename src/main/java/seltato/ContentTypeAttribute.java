package seltato;

/**
 * The content type attribute (RFC 5652 11.1): the type of the signed content.
 */
public class ContentTypeAttribute extends Attribute {

    protected ContentTypeAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.CONTENT_TYPE), values);
    }
}
