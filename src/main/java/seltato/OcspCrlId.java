package seltato;

import java.text.ParseException;

/**
 * OCSP CRL references (RFC 6960 4.4.2) certificate extension. The parsed value is kept for encoding and display.
 */
public class OcspCrlId extends CertExtension {

    public OcspCrlId(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
