package seltato;

/**
 * The signer location attribute (ETSI CAdES): country, locality and postal address of the signer.
 */
public class SignerLocationAttribute extends Attribute {

    protected SignerLocationAttribute(AsnSequence values) {
        super(Asn1ObjectId.copy(Asn1ObjectId.SIGNER_LOCATION), values);
    }
}
