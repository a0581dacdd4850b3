package seltato;

import java.text.ParseException;

/**
 * Netscape CA revocation URL certificate extension. The parsed value is kept for encoding and display.
 */
public class NetscapeCaRevocationUrl extends CertExtension {

    public NetscapeCaRevocationUrl(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
