package seltato;

import java.text.ParseException;

/**
 * Retention period of the registration data of a qualified certificate (ETSI EN 319 412-5) certificate extension. The parsed value is kept for encoding and display.
 */
public class QcRetentionPeriod extends CertExtension {

    public QcRetentionPeriod(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
