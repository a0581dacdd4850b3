/*
 * Parses the value of an authority key identifier extension and prints it. The constructor walks
 * the value's elements and sorts each into a field by its context tag, so the getters and
 * toIndentString only read what parsing found. Each field stays null when its element is absent.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Authority key identifier (RFC 5280 4.2.1.1): SEQUENCE { [0] keyIdentifier, [1] authorityCertIssuer GeneralNames, [2] authorityCertSerialNumber }, all implicitly tagged and optional.
 */
public class AuthorityKeyIdentifier extends CertExtension {

    private byte[] keyIdentifier;
    private DistinguishedName authorityCertIssuer;
    private BigInteger authorityCertSerialNumber;

    public AuthorityKeyIdentifier(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be a sequence, or the cast throws ClassCastException; an empty sequence
        // leaves all three fields null.
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            Asn1TaggedObject tagged = (Asn1TaggedObject) seq.get(i);
            switch (tagged.getTag()) {
            case 0:
                // Implicit tagging hides the inner type, so the content is read as the universal
                // type given: 4 for OCTET STRING here, 16 for SEQUENCE and 2 for INTEGER below.
                keyIdentifier = ((Asn1OctetString) tagged.getObject(4)).getValue();
                break;
            case 1:
                AsnSequence names = (AsnSequence) tagged.getObject(16);
                // The loop runs only while no directory name has been found, so the first entry
                // that yields a non-null directory name wins and later names are skipped.
                for (int j = 0; j < names.size() && authorityCertIssuer == null; j++) {
                    authorityCertIssuer = new GeneralName((Asn1TaggedObject) names.get(j)).getDirectoryName();
                }
                break;
            case 2:
                authorityCertSerialNumber = ((Asn1Integer) tagged.getObject(2)).getValue();
                break;
            default:
                // Any tag other than 0, 1 or 2 aborts the whole parse, with error offset 0.
                throw new ParseException("Unknown element [" + tagged.getTag() + "] in AuthorityKeyIdentifier", 0);
            }
        }
    }

    /** Returns the key identifier, null if absent. */
    public byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    /** Returns the directory name of the issuer of the authority certificate, null if absent. */
    public DistinguishedName getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    /** Returns the serial number of the authority certificate, null if absent. */
    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        // With addIndent false the first line follows the caller's own label; each later line
        // still starts with the indent.
        StringBuilder sb = new StringBuilder(addIndent ? indent : "");
        // An absent key identifier prints as "-", while an absent issuer or serial number prints
        // no line at all.
        sb.append("keyIdentifier = ").append(keyIdentifier == null ? "-" : HexEncoder.encode(keyIdentifier));
        if (authorityCertIssuer != null) {
            sb.append('\n').append(indent).append("authorityCertIssuer = ").append(authorityCertIssuer.toIndentString(indent, false));
        }
        if (authorityCertSerialNumber != null) {
            sb.append('\n').append(indent).append("authorityCertSerialNumber = ").append(authorityCertSerialNumber);
        }
        return sb.toString();
    }
}
