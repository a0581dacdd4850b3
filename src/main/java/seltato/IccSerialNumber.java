package seltato;

import java.text.ParseException;

/**
 * Serial number of the chip card holding the key (Common PKI) certificate extension. The parsed value is kept for encoding and display.
 */
public class IccSerialNumber extends CertExtension {

    public IccSerialNumber(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
