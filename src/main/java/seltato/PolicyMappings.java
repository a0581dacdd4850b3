package seltato;

import java.text.ParseException;

/**
 * Policy mappings (RFC 5280 4.2.1.5) certificate extension. The parsed value is kept for encoding and display.
 */
public class PolicyMappings extends CertExtension {

    public PolicyMappings(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
