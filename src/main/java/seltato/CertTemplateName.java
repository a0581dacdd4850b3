package seltato;

import java.text.ParseException;

/**
 * Certificate template name (Microsoft) certificate extension. The parsed value is kept for encoding and display.
 */
public class CertTemplateName extends CertExtension {

    public CertTemplateName(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
