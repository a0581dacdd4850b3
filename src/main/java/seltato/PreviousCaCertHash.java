package seltato;

import java.text.ParseException;

/**
 * Hash of the previous CA certificate (Microsoft) certificate extension. The parsed value is kept for encoding and display.
 */
public class PreviousCaCertHash extends CertExtension {

    public PreviousCaCertHash(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
