/*
 * Wraps an X.500-style name held as a list of relative distinguished names (RDNs), each a set of
 * attribute sequences pairing an OID with a value. Parsing a sequence fills the rdns list, a field
 * for each recognised OID, a byte-keyed index of value strings and a canonical string written from
 * the last RDN to the first. Setters go through addAttribute, which replaces the value in the
 * first matching attribute or appends a new one-attribute RDN, and which also adds to the index.
 * Encoding, length, content and comparison methods each rebuild an outer sequence from rdns on
 * every call, so they see later setter changes.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DistinguishedName extends Asn1Object implements Comparable<DistinguishedName>, Asn1Encodable {
    /**
     * Assigned only in parse, so it stays null for an instance made with the no-argument
     * constructor.
     */
    private String canonical;
    /**
     * One entry per RDN, in the same order as the parsed sequence; each entry holds (OID, value)
     * attribute sequences.
     */
    private List<AsnSequence> rdns;
    /**
     * Maps a key built from the encoded OID bytes to every value string indexed for that OID, in
     * insertion order; this class only adds entries, so a setter call adds its value next to any
     * earlier one for that OID.
     */
    private TreeMap<ByteKey, Collection<String>> index = new TreeMap<>();
    /**
     * Common names and organizational units may repeat, so they are lists; each other attribute
     * field keeps only the last value parsed or set.
     */
    private List<Asn1Object> commonNames = new ArrayList();
    private Asn1Object country = null;
    private Asn1Object locality = null;
    private Asn1Object state = null;
    private Asn1Object street = null;
    private Asn1Object organization = null;
    private List<Asn1Object> organizationalUnits = new ArrayList();
    private Asn1Object email = null;
    private Asn1Object userId = null;
    private Asn1Object givenName = null;
    private Asn1Object surname = null;
    private Asn1Object serialNumber = null;
    private Asn1Object title = null;
    private Asn1Object pseudonym = null;
    private Asn1Object dnQualifier = null;

    public DistinguishedName(AsnSequence seq) {
        parse(seq);
    }

    public DistinguishedName() {
        this.rdns = new ArrayList();
    }

    /**
     * Walks the RDNs from last to first so the canonical string comes out in reverse order, e.g.
     * RDNs [C=AA, O=Org, CN=host] give "CN=host,O=Org,C=AA", while inserting each RDN at index 0
     * keeps rdns in the original order.
     */
    private final void parse(AsnSequence seq) {
        this.commonNames = new ArrayList();
        this.rdns = new ArrayList(seq.size());
        StringBuilder canon = new StringBuilder();
        for (int ii = seq.size() - 1; ii >= 0; ii--) {
            AsnSequence rdn = (AsnSequence) seq.get(ii);
            this.rdns.add(0, rdn);
            for (int ri = 0; ri < rdn.size(); ri++) {
                // Attributes that share one RDN are joined with '+', with no '+' before the first.
                if (ri > 0) {
                    canon.append('+');
                }
                AsnSequence attr = (AsnSequence) rdn.get(ri);
                Asn1ObjectId oid = (Asn1ObjectId) attr.get(0);
                Asn1Object value = attr.get(1);
                // Every attribute is indexed under its full encoded OID, recognised or not.
                indexValue(oid.getEncoded(), value);
                // Only the first seven recognised OIDs get a short label here; the others,
                // recognised or not, are written with the name that getName returns.
                String name = oid.getName();
                if (oid.matches(Asn1ObjectId.COMMON_NAME)) {
                    this.commonNames.add(value);
                    name = "CN";
                } else if (oid.matches(Asn1ObjectId.COUNTRY)) {
                    this.country = value;
                    name = "C";
                } else if (oid.matches(Asn1ObjectId.LOCALITY)) {
                    this.locality = value;
                    name = "L";
                } else if (oid.matches(Asn1ObjectId.STATE)) {
                    this.state = value;
                    name = "ST";
                } else if (oid.matches(Asn1ObjectId.STREET)) {
                    this.street = value;
                    name = "STREET";
                } else if (oid.matches(Asn1ObjectId.ORGANIZATION)) {
                    this.organization = value;
                    name = "O";
                } else if (oid.matches(Asn1ObjectId.ORGANIZATIONAL_UNIT)) {
                    this.organizationalUnits.add(value);
                    name = "OU";
                } else if (oid.matches(Asn1ObjectId.EMAIL)) {
                    this.email = value;
                } else if (oid.matches(Asn1ObjectId.USER_ID)) {
                    this.userId = value;
                } else if (oid.matches(Asn1ObjectId.SURNAME)) {
                    this.surname = value;
                } else if (oid.matches(Asn1ObjectId.GIVEN_NAME)) {
                    this.givenName = value;
                } else if (oid.matches(Asn1ObjectId.SERIAL_NUMBER)) {
                    this.serialNumber = value;
                } else if (oid.matches(Asn1ObjectId.TITLE)) {
                    this.title = value;
                } else if (oid.matches(Asn1ObjectId.DN_QUALIFIER)) {
                    this.dnQualifier = value;
                } else if (oid.matches(Asn1ObjectId.PSEUDONYM)) {
                    this.pseudonym = value;
                }
                canon.append(name);
                canon.append('=');
                canon.append(escapeValue(value.toString()));
            }
            // The RDN at index 0 is written last, so it gets no trailing comma.
            if (ii != 0) {
                canon.append(',');
            }
        }
        this.canonical = canon.toString();
    }

    // Escapes an attribute value for the canonical string form: special characters get a backslash,
    // some others are written as backslash plus hex code.
    private static String escapeValue(String value) {
        StringBuilder sb = new StringBuilder();
        int len = value.length();
        for (int ii = 0; ii < len; ii++) {
            char ci = value.charAt(ii);
            // A plain backslash prefix is used for the separator and quoting characters, for '#'
            // only at the start and for a space only at either end; e.g. " a,b" becomes "\ a\,b".
            if (ci == ',' || ci == '+' || ci == '\"' || ci == '\\' || ci == '<' || ci == '>' || ci == ';' || ((ci == '#' && ii == 0) || (ci == ' ' && (ii == 0 || ii == len - 1)))) {
                sb.append('\\').append(ci);
            } else if (ci == '\n' || ci == '&' || ci == '(' || ci == ')' || ci == '~' || ci == '*' || ci == '=' || ci == '/') {
                sb.append('\\');
                // toHexString gives lowercase hex with no padding, so a one-digit code gets a
                // leading zero: '\n' (10) gives "a" and is written "\0a", while '=' (61) is
                // written "\3d".
                String hex = Integer.toHexString(ci);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            } else {
                sb.append(ci);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a one-attribute RDN: an outer sequence made with false holding one inner sequence,
     * made with true, of the OID followed by the value.
     */
    private static AsnSequence createRdn(byte[] oid, Asn1Object value) {
        AsnSequence rdn = new AsnSequence(false);
        AsnSequence seq = new AsnSequence(true);
        rdn.add(seq);
        seq.add(Asn1ObjectId.fromBytes(oid));
        seq.add(value);
        return rdn;
    }

    /**
     * Collects every attribute across all RDNs whose OID matches, in RDN order; returns an empty
     * list when none match.
     */
    private static List<AsnSequence> findAttributes(List<AsnSequence> rdns, byte[] oid) {
        List<AsnSequence> pairs = new ArrayList<>();
        for (AsnSequence rdn : rdns) {
            for (int ii = 0; ii < rdn.size(); ii++) {
                AsnSequence seq = (AsnSequence) rdn.get(ii);
                if (((Asn1ObjectId) seq.get(0)).matches(oid)) {
                    pairs.add(seq);
                }
            }
        }
        return pairs;
    }

    /**
     * Same search as findAttributes but stops at the first match and returns null when there is
     * none.
     */
    private static AsnSequence findAttribute(List<AsnSequence> rdns, byte[] oid) {
        for (AsnSequence rdn : rdns) {
            for (int ii = 0; ii < rdn.size(); ii++) {
                AsnSequence seq = (AsnSequence) rdn.get(ii);
                if (((Asn1ObjectId) seq.get(0)).matches(oid)) {
                    return seq;
                }
            }
        }
        return null;
    }

    /**
     * Only the first matching attribute is changed, in place, by putting the value at position 1;
     * later attributes with the same OID, such as a second CN, keep their values. With no match, a
     * new RDN is added at the end of rdns.
     */
    private final void addAttribute(byte[] oid, Asn1Object value) {
        AsnSequence attr = findAttribute(this.rdns, oid);
        if (attr != null) {
            attr.set(value, 1);
        } else {
            AsnSequence rdn = createRdn(oid, value);
            this.rdns.add(rdn);
        }
        indexValue(oid, value);
    }

    /**
     * Adds the RDN objects held in rdns to a new outer sequence, so every encoding call reflects
     * the current list.
     */
    private final AsnSequence toSequence() {
        AsnSequence seq = new AsnSequence(true);
        for (AsnSequence rdn : this.rdns) {
            seq.add(rdn);
        }
        return seq;
    }

    /**
     * Returns null with no common name, the single value as is, or all values joined with ',';
     * e.g. CNs "a" and "b" give "a,b".
     */
    public String getCommonName() {
        int size = this.commonNames.size();
        if (size < 1) {
            return null;
        }
        if (size == 1) {
            return this.commonNames.get(0).toString();
        }
        StringBuilder sb = new StringBuilder();
        for (Asn1Object cname : this.commonNames) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(cname.toString());
        }
        return sb.toString();
    }

    public void setCommonName(String cn) {
        // The field list is reset to the new value alone, while addAttribute changes only the
        // first CN attribute in rdns.
        this.commonNames = new ArrayList();
        AsnUtf8String value = new AsnUtf8String(cn);
        this.commonNames.add(value);
        addAttribute(Asn1ObjectId.COMMON_NAME, value);
    }

    public String getCountry() {
        return null != this.country ? this.country.toString() : null;
    }

    public void setCountry(String country) {
        this.country = new AsnUtf8String(country);
        addAttribute(Asn1ObjectId.COUNTRY, this.country);
    }

    public String getLocality() {
        return null != this.locality ? this.locality.toString() : null;
    }

    public void setLocality(String value) {
        this.locality = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.LOCALITY, this.locality);
    }

    public String getState() {
        return null != this.state ? this.state.toString() : null;
    }

    public void setState(String value) {
        this.state = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.STATE, this.state);
    }

    public String getStreet() {
        return null != this.street ? this.street.toString() : null;
    }

    public void setStreet(String value) {
        this.street = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.STREET, this.street);
    }

    public String getOrganization() {
        return null != this.organization ? this.organization.toString() : null;
    }

    public void setOrganization(String value) {
        this.organization = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.ORGANIZATION, this.organization);
    }

    public String getOrganizationalUnit() {
        return !this.organizationalUnits.isEmpty() ? this.organizationalUnits.get(0).toString() : null;
    }

    public void setOrganizationalUnit(String value) {
        // On an empty list an empty-string entry goes in first, so the first call leaves [value,
        // ""]; each call puts its value at index 0, which is what the getter reads and what is
        // passed to addAttribute.
        if (this.organizationalUnits.isEmpty()) {
            this.organizationalUnits.add(new AsnUtf8String(""));
        }
        this.organizationalUnits.add(0, new AsnUtf8String(value));
        addAttribute(Asn1ObjectId.ORGANIZATIONAL_UNIT, this.organizationalUnits.get(0));
    }

    public String getEmail() {
        return null != this.email ? this.email.toString() : null;
    }

    public void setEmail(String value) {
        this.email = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.EMAIL, this.email);
    }

    public String getUserId() {
        return null != this.userId ? this.userId.toString() : null;
    }

    public void setUserId(String value) {
        this.userId = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.USER_ID, this.userId);
    }

    public String getSurname() {
        return null != this.surname ? this.surname.toString() : null;
    }

    public void setSurname(String value) {
        this.surname = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.SURNAME, this.surname);
    }

    public String getGivenName() {
        return null != this.givenName ? this.givenName.toString() : null;
    }

    public void setGivenName(String value) {
        this.givenName = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.GIVEN_NAME, this.givenName);
    }

    public String getSerialNumber() {
        return null != this.serialNumber ? this.serialNumber.toString() : null;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.SERIAL_NUMBER, this.serialNumber);
    }

    public String getTitle() {
        return null != this.title ? this.title.toString() : null;
    }

    public void setTitle(String value) {
        this.title = new AsnUtf8String(value);
        addAttribute(Asn1ObjectId.TITLE, this.title);
    }

    public String getDnQualifier() {
        return null != this.dnQualifier ? this.dnQualifier.toString() : null;
    }

    public String getPseudonym() {
        return null != this.pseudonym ? this.pseudonym.toString() : null;
    }

    /**
     * Creates the value list the first time a key is seen and then appends the value's string
     * form.
     */
    private final void indexValue(byte[] oid, Asn1Object value) {
        ByteKey key = new ByteKey(oid);
        Collection<String> items = this.index.computeIfAbsent(key, k -> {
            return new ArrayList<>();
        });
        items.add(value.toString());
    }

    /**
     * Returns the map field itself, so changes made by a caller show up in this instance.
     */
    public NavigableMap<ByteKey, Collection<String>> getIndex() {
        return this.index;
    }

    @Override
    public byte[] getEncoded() {
        // Each encoding-related method below rebuilds the outer sequence through toSequence
        // instead of keeping an encoded form.
        AsnSequence seq = toSequence();
        return seq.getEncoded();
    }

    @Override
    public void encode(OutputStream os) throws IOException {
        AsnSequence seq = toSequence();
        seq.writeTo(os);
    }

    @Override
    public long getEncodedLength() {
        AsnSequence seq = toSequence();
        return seq.getEncodedLength();
    }

    @Override
    public byte[] getContent() {
        return toSequence().getContent();
    }

    @Override
    public long getLength() {
        AsnSequence seq = toSequence();
        return seq.getDataLength();
    }

    @Override
    public int compareTo(DistinguishedName other) {
        // Orders names by the content bytes of the rebuilt sequence, passing false as the third
        // argument to ArrayUtil.compare.
        return ArrayUtil.compare(getContent(), other.getContent(), false);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is the case-sensitive form of matches.
        return matches(other, true);
    }

    // Every attribute of this name must occur in the other one and both must hold the same number of attributes.
    public boolean matches(Object other, boolean caseSensitive) {
        if (!(other instanceof DistinguishedName)) {
            return false;
        }
        try {
            int len1 = 0;
            int len2 = 0;
            // len1 counts the other name's attributes up front; len2 counts this name's attributes
            // as each one is checked, and the first attribute with no match returns false at once.
            // E.g. this {CN=a} against other {CN=a, O=b} finds CN but ends with 1 != 2, so it
            // returns false.
            List<AsnSequence> rdns2 = ((DistinguishedName) other).rdns;
            for (AsnSequence rdn : rdns2) {
                len1 += rdn.size();
            }
            for (AsnSequence rdn2 : this.rdns) {
                int ii = 0;
                while (ii < rdn2.size()) {
                    len2++;
                    AsnSequence attr1 = (AsnSequence) rdn2.get(ii);
                    byte[] oid1 = ((Asn1ObjectId) attr1.get(0)).getEncoded();
                    List<AsnSequence> attrs2 = findAttributes(rdns2, oid1);
                    if (attrs2.isEmpty()) {
                        return false;
                    }
                    boolean found = false;
                    for (AsnSequence attr2 : attrs2) {
                        Asn1Object value1 = attr1.get(1);
                        Asn1Object value2 = attr2.get(1);
                        // When caseSensitive is true and both values are string types, their
                        // toString results are compared; in every other case the values' own
                        // equals decides.
                        if (!caseSensitive || !value1.isStringType() || !value2.isStringType()) {
                            if (attr1.get(1).equals(attr2.get(1))) {
                                found = true;
                            }
                        } else if (value1.toString().equals(value2.toString())) {
                            found = true;
                        }
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        ii++;
                    } else {
                        return false;
                    }
                }
            }
            return len2 == len1;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Digests only the first non-null of common name, organization and country, or nothing
        // when all three are null.
        CipherDigest md = new CipherDigest();
        if (getCommonName() != null) {
            md.update(getCommonName().getBytes(StandardCharsets.UTF_8));
        } else if (getOrganization() != null) {
            md.update(getOrganization().getBytes(StandardCharsets.UTF_8));
        } else if (getCountry() != null) {
            md.update(getCountry().getBytes(StandardCharsets.UTF_8));
        }
        byte[] digest = md.digest();
        // Packs the first four digest bytes big-endian into the int; masking with 255 stops sign
        // extension, e.g. bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
        return ((digest[0] & 255) << 24) | ((digest[1] & 255) << 16) | ((digest[2] & 255) << 8) | ((digest[3] & 255) << 0);
    }

    public String getCanonical() {
        return this.canonical;
    }

    /**
     * Builds title, then given name and surname when both exist, otherwise the common name;
     * returns null when none of these is present.
     */
    public String toShortString() {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        String tString = null;
        if (this.title != null) {
            tString = this.title.toString();
            sb.append(this.title);
            count++;
        }
        if (this.givenName != null && this.surname != null) {
            if (count > 0) {
                sb.append(" ");
            }
            sb.append(this.givenName);
            count++;
            sb.append(" ");
            sb.append(this.surname);
            count++;
        } else {
            if (count > 0) {
                sb.append(" ");
            }
            String cn = getCommonName();
            if (null != cn) {
                // A common name that begins with the title has that prefix removed and the rest
                // trimmed, e.g. title "Dr" and CN "Dr Jo Roe" give "Dr Jo Roe" and not "Dr Dr Jo
                // Roe".
                if (null != tString && cn.startsWith(tString)) {
                    sb.append(StringUtils.trim(cn.substring(tString.length())));
                } else {
                    sb.append(cn);
                }
                count++;
            }
        }
        if (count < 1) {
            return null;
        }
        return sb.toString();
    }

    /**
     * Puts title and common name first, using the same title-prefix removal as toShortString, then
     * with showAllOrgs the organization and the first organizational unit, each after ", ".
     */
    public String formatDisplay(boolean showAllOrgs) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        String tString = null;
        if (this.title != null) {
            tString = this.title.toString();
            sb.append(this.title);
            count++;
        }
        String cn = getCommonName();
        if (cn != null) {
            if (count > 0) {
                sb.append(" ");
            }
            if (null != tString && cn.startsWith(tString)) {
                sb.append(StringUtils.trim(cn.substring(tString.length())));
            } else {
                sb.append(cn);
            }
            count++;
        }
        if (showAllOrgs) {
            if (this.organization != null) {
                if (count > 0) {
                    sb.append(", ");
                }
                sb.append(this.organization);
                count++;
            }
            if (!this.organizationalUnits.isEmpty()) {
                Object org = this.organizationalUnits.get(0);
                // The unit is shown only when an organization is also set and the two strings
                // differ.
                if (null != org && null != this.organization && !org.toString().equals(this.organization.toString())) {
                    if (count > 0) {
                        sb.append(", ");
                    }
                    sb.append(org);
                    count++;
                }
            }
        }
        // Country is used only when nothing else was added; with no country either the result is
        // an empty string, not null.
        if (count < 1 && this.country != null) {
            sb.append(this.country);
        }
        return sb.toString();
    }

    public String toDisplayString() {
        return formatDisplay(true);
    }

    @Override
    public String toIndentString(String padding, boolean head) throws ParseException {
        // Uses braces, a newline after the opening brace and one after every attribute.
        return formatWith(padding, head, "{", "}", "\n", true, true);
    }

    public String formatWith(String padding, boolean head, String prefix, String suffix, String newline, boolean prefixNewline, boolean fieldNewline) throws ParseException {
        String value;
        toSequence();
        // Attribute lines are indented four spaces past the given padding.
        String extra = padding + "    ";
        StringBuilder sb = new StringBuilder();
        if (head) {
            sb.append(padding);
        }
        if (prefix != null) {
            sb.append(prefix);
        }
        if (prefixNewline) {
            sb.append(newline);
        }
        for (AsnSequence rdn : this.rdns) {
            for (int jj = 0; jj < rdn.size(); jj++) {
                AsnSequence attr = (AsnSequence) rdn.get(jj);
                Asn1ObjectId oid = (Asn1ObjectId) attr.get(0);
                Asn1Object attrValue = attr.get(1);
                // Values of the time attribute are cast to ASNGeneralizedTime and printed through
                // formatValue; all other values use their own format.
                if (oid.matches(Asn1ObjectId.TIME_ATTRIBUTE)) {
                    value = ((ASNGeneralizedTime) attrValue).formatValue(extra, false);
                } else {
                    value = attrValue.format(extra, false);
                }
                sb.append(oid.format(extra, true));
                sb.append(" = ");
                sb.append(value);
                // With fieldNewline false, a newline goes only between attributes of the same RDN,
                // so nothing separates the last attribute of one RDN from the first of the next.
                if (fieldNewline) {
                    sb.append(newline);
                } else if (jj < rdn.size() - 1) {
                    sb.append(newline);
                }
            }
        }
        // The padding is added before the suffix whether or not head was set.
        sb.append(padding);
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }
}
