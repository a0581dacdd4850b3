package seltato;

import java.text.ParseException;

/**
 * Validity model (chain or shell model) of the certificate certificate extension. The parsed value is kept for encoding and display.
 */
public class ValidityModel extends CertExtension {

    public ValidityModel(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        return value.toIndentString(indent, addIndent);
    }
}
