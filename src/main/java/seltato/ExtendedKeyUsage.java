package seltato;

import java.text.ParseException;

/**
 * Extended key usage (RFC 5280 4.2.1.12): a sequence of purpose identifiers certificate extension. The parsed value is kept for encoding and display.
 */
public class ExtendedKeyUsage extends CertExtension {

    public ExtendedKeyUsage(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
