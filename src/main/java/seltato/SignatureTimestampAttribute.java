package seltato;

/**
 * The signature time stamp attribute (RFC 3126): time stamp tokens over the signature value.
 */
public class SignatureTimestampAttribute extends Attribute {

    protected SignatureTimestampAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.SIGNATURE_TIME_STAMP), values);
    }
}
