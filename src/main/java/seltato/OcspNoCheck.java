package seltato;

import java.text.ParseException;

/**
 * OCSP no check (RFC 6960 4.2.2.2.1): the responder certificate needs no revocation check certificate extension. The parsed value is kept for encoding and display.
 */
public class OcspNoCheck extends CertExtension {

    public OcspNoCheck(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
