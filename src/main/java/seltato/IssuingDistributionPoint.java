package seltato;

import java.text.ParseException;

/**
 * Issuing distribution point of a CRL (RFC 5280 5.2.5) certificate extension. The parsed value is kept for encoding and display.
 */
public class IssuingDistributionPoint extends CertExtension {

    public IssuingDistributionPoint(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
