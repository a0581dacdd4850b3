package seltato;

/**
 * The signer attributes attribute (ETSI CAdES): claimed or certified attributes of the signer.
 */
public class SignerAttributesAttribute extends Attribute {

    protected SignerAttributesAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.SIGNER_ATTRIBUTES), values);
    }
}
