/*
 * Carries one certificate as an octet string after the fields of its parent response and marks
 * itself with tag 53 in the constructor. parse reads the certificate at the index the parent
 * returns, and encode appends it in that same position.
 */
package seltato;

import java.text.ParseException;

public class CertificateRequest extends BaseResponse {

    private byte[] certificate;

    public CertificateRequest(int version, byte[] certificate) {
        super(version);
        setTag(53);
        this.certificate = certificate;
    }

    @Override
    public int parse(AsnSequence asnSequence) throws ParseException {
        int index = super.parse(asnSequence);

        // The catch wraps every failure, including the type-mismatch ParseException thrown inside,
        // so the caller always sees the "Could not decode required parameter: " prefix.
        try {
            final Asn1Object certificateObject = asnSequence.get(index++);
            if (certificateObject instanceof Asn1OctetString) {
                this.certificate = ((Asn1OctetString) certificateObject).getOctets();
            } else {
                throw new ParseException("Parameter 'certificate' is not of type ASNOctetString", 0);
            }
        } catch (Exception e) {
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }
        return index;
    }

    @Override
    public void encode(AsnSequence asnSequence) throws ParseException {
        super.encode(asnSequence);
        asnSequence.add(new Asn1OctetString(certificate));
    }
}
