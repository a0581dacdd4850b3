package seltato;

import java.text.ParseException;

/**
 * Subject directory attributes (RFC 5280 4.2.1.8) certificate extension. The parsed value is kept for encoding and display.
 */
public class DirectoryAttributes extends CertExtension {

    public DirectoryAttributes(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
