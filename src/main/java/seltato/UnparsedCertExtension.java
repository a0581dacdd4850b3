package seltato;

import java.text.ParseException;

/**
 * A certificate extension that is kept without interpreting it: either its parsed value or, when the content of the
 * OCTET STRING is no DER, the raw content.
 */
public class UnparsedCertExtension extends CertExtension {

    /**
     * @param value the parsed value, null if it could not be parsed
     * @param rawValue the content of the extension's OCTET STRING, used when value is null
     */
    public UnparsedCertExtension(Asn1ObjectId oid, boolean critical, Asn1Object value, byte[] rawValue) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        this.rawValue = rawValue;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        if (value != null) {
            return value.toIndentString(indent, addIndent);
        }
        StringBuilder sb = new StringBuilder();
        appendBytes(rawValue, sb, indent, addIndent);
        return sb.toString();
    }
}
