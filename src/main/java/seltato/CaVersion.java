package seltato;

import java.text.ParseException;

/**
 * CA version (Microsoft): index of the CA certificate and key certificate extension. The parsed value is kept for encoding and display.
 */
public class CaVersion extends CertExtension {

    public CaVersion(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
