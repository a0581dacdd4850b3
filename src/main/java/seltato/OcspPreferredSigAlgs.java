package seltato;

import java.text.ParseException;

/**
 * OCSP preferred signature algorithms (RFC 6960 4.4.7) certificate extension. The parsed value is kept for encoding and display.
 */
public class OcspPreferredSigAlgs extends CertExtension {

    public OcspPreferredSigAlgs(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
