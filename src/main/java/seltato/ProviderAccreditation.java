package seltato;

import java.text.ParseException;

/**
 * Accreditation of the certification service provider certificate extension. The parsed value is kept for encoding and display.
 */
public class ProviderAccreditation extends CertExtension {

    public ProviderAccreditation(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
