/*
 * Wraps a parsed key usage extension and answers bit queries by casting the stored value to
 * BitStringValue, both for the named checks and for the readable listing.
 */
package seltato;


/**
 * Key usage (RFC 5280 4.2.1.3): a BIT STRING, bit 0 digitalSignature, 1 nonRepudiation, 5 keyCertSign.
 */
public class KeyUsageExtension extends CertExtension {

    public KeyUsageExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    private boolean hasBit(int index) {
        return ((BitStringValue) value).getBit(index);
    }

    public boolean hasDigitalSignature() {
        return hasBit(0);
    }

    public boolean hasNonRepudiation() {
        return hasBit(1);
    }

    public boolean canSignCertificates() {
        return hasBit(5);
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) {
        String[] names = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement",
                "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
        StringBuilder sb = new StringBuilder(addIndent ? indent : "");
        for (int i = 0; i < names.length; i++) {
            if (hasBit(i)) {
                // A comma goes in only once the builder holds more than the indent. With bits 0
                // and 5 set and indent "  ", the result is "  digitalSignature, keyCertSign"; with
                // no bit set, only the indent or an empty string remains.
                sb.append(sb.length() > (addIndent ? indent.length() : 0) ? ", " : "").append(names[i]);
            }
        }
        return sb.toString();
    }
}
