/*
 * Wraps a subject key identifier extension and shows its key bytes as hex.
 */
package seltato;

import java.io.IOException;

/**
 * Subject key identifier (RFC 5280 4.2.1.2): an OCTET STRING identifying the public key.
 */
public class SubjectKeyIdentifier extends CertExtension {

    public SubjectKeyIdentifier(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public byte[] getKeyIdentifier() {
        // Throws ClassCastException if the value is not an octet string.
        return ((Asn1OctetString) value).getValue();
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) {
        // The indent is added only when addIndent is set.
        return (addIndent ? indent : "") + HexEncoder.encode(getKeyIdentifier());
    }
}
