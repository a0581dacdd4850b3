/*
 * Holds a CRL entry's reason code and prints it as a number, indented only when addIndent is set.
 */
package seltato;


/**
 * Reason code of a CRL entry (RFC 5280 5.3.1): an ENUMERATED.
 */
public class CRLReason extends CertExtension {

    public CRLReason(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public int getReason() {
        // The value must be an Asn1Integer, else this cast throws.
        return ((Asn1Integer) value).getValue().intValue();
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) {
        return (addIndent ? indent : "") + getReason();
    }
}
