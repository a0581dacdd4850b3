package seltato;

/**
 * The message digest attribute (RFC 5652 11.2): the hash of the signed content.
 */
public class MessageDigestAttribute extends Attribute {

    /**
     * @param position the index of this attribute among the signed attributes; the digest does not depend on it
     */
    protected MessageDigestAttribute(AsnSequence values, int position) {
        super(Asn1ObjectId.copy(Asn1ObjectId.MESSAGE_DIGEST), values);
    }
}
