package seltato;

import java.text.ParseException;

/**
 * Freshest CRL (delta CRL distribution points, RFC 5280 4.2.1.15) certificate extension. The parsed value is kept for encoding and display.
 */
public class FreshestCRL extends CertExtension {

    public FreshestCRL(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
