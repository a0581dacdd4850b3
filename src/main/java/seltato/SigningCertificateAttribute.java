package seltato;

/**
 * The signing certificate attribute (RFC 2634 with SHA-1, or RFC 5035 version 2 with any hash): the hash of the
 * signer's certificate.
 */
public class SigningCertificateAttribute extends Attribute {

    /**
     * @param v2 whether this is the version 2 attribute
     */
    protected SigningCertificateAttribute(AsnSequence values, boolean v2) {
        super(Asn1ObjectId.copy(v2 ? Asn1ObjectId.SIGNING_CERTIFICATE_V2 : Asn1ObjectId.SIGNING_CERTIFICATE), values);
    }
}
