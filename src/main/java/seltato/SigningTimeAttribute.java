package seltato;

/**
 * The signing time attribute (RFC 5652 11.3), or its extended form.
 */
public class SigningTimeAttribute extends Attribute {

    /**
     * @param extended whether this is the extended signing time attribute
     */
    protected SigningTimeAttribute(AsnSequence values, boolean extended) {
        super(Asn1ObjectId.copy(extended ? Asn1ObjectId.SIGNING_TIME_EXTENDED : Asn1ObjectId.SIGNING_TIME), values);
    }
}
