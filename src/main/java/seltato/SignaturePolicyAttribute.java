package seltato;

/**
 * The signature policy identifier attribute (ETSI CAdES).
 */
public class SignaturePolicyAttribute extends Attribute {

    protected SignaturePolicyAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.SIGNATURE_POLICY_IDENTIFIER), values);
    }
}
