/*
 * Parses a subject alternative name value into a list of GeneralName entries when constructed,
 * keeps the given value as the extension value, and renders the names one per line.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subject alternative names (RFC 5280 4.2.1.6): a sequence of general names.
 */
public class SubjectAltName extends CertExtension {

    private final List<GeneralName> names = new ArrayList<>();

    public SubjectAltName(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be a sequence whose elements are all tagged objects; otherwise a cast
        // throws ClassCastException.
        AsnSequence seq = (AsnSequence) value;
        for (int i = 0; i < seq.size(); i++) {
            names.add(new GeneralName((Asn1TaggedObject) seq.get(i)));
        }
    }

    public List<GeneralName> getNames() {
        return names;
    }

    @Override
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
        StringBuilder sb = new StringBuilder();
        for (GeneralName name : names) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // After the first name, the indent is forced, so later lines line up; the first line
            // follows the caller's addIndent.
            sb.append(name.toIndentString(indent, addIndent || sb.length() > 0));
        }
        return sb.toString();
    }
}
