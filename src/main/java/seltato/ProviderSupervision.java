package seltato;

import java.text.ParseException;

/**
 * Supervision of the certification service provider certificate extension. The parsed value is kept for encoding and display.
 */
public class ProviderSupervision extends CertExtension {

    public ProviderSupervision(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
