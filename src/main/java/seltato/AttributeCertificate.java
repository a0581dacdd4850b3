/*
 * Parses an attribute certificate once, in the constructor, and keeps its parsed values in fields:
 * the holder and issuer names, the serial number, the validity dates, the attributes and the
 * extensions. The getters return these fields. The kept top-level sequence serves the encoding and
 * length methods and the signature check. Any structural mismatch found while parsing is reported
 * as a ParseException at offset 0. As a Certificate it has no key of its own.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An attribute certificate (RFC 5755): SEQUENCE { acinfo AttributeCertificateInfo, signatureAlgorithm, signatureValue }
 * with AttributeCertificateInfo ::= SEQUENCE { version, holder, issuer, signature, serialNumber,
 * attrCertValidityPeriod, attributes, issuerUniqueID OPTIONAL, extensions OPTIONAL }.
 */
public class AttributeCertificate extends Certificate {

    /**
     * All encoding and length methods delegate to this sequence. isSignedBy reads the outer
     * signature algorithm (element 1) and the signature value (element 2) from it.
     */
    private final AsnSequence sequence;
    /**
     * Element 0 is the acinfo; its encoding is the data that the signature covers.
     */
    private final AsnSequence info;
    /**
     * Stays null when no directoryName is found in the holder. getDescription and toIndentString
     * then print "-".
     */
    private DistinguishedName holder;
    private DistinguishedName issuer;
    private BigInteger serialNumber;
    private Date notBefore;
    private Date notAfter;
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<CertExtension> extensions = new ArrayList<>();

    public AttributeCertificate(InputStream in) throws ParseException, IOException {
        // The type is checked before delegating, because the cast to AsnSequence would otherwise
        // happen outside the other constructor's catch.
        this(toSequence(Asn1Parser.parse(in)));
    }

    public AttributeCertificate(AsnSequence sequence) throws ParseException {
        this.sequence = sequence;
        try {
            info = (AsnSequence) sequence.get(0);
            // The holder (index 1) is cast to a sequence, while the issuer (index 2) is passed as
            // it is, because firstDirectoryName also accepts a tagged object. Index 3, the inner
            // signature algorithm, is skipped.
            holder = firstDirectoryName((AsnSequence) info.get(1));
            issuer = firstDirectoryName(info.get(2));
            serialNumber = ((Asn1Integer) info.get(4)).getValue();
            AsnSequence validity = (AsnSequence) info.get(5);
            // Both validity dates must be GeneralizedTime; any other time type fails the cast and
            // becomes a ParseException.
            notBefore = ((ASNGeneralizedTime) validity.get(0)).getDate();
            notAfter = ((ASNGeneralizedTime) validity.get(1)).getDate();
            AsnSequence list = (AsnSequence) info.get(6);
            for (int i = 0; i < list.size(); i++) {
                // Each attribute is parsed together with its position in the list.
                attributes.add(Attribute.parse((AsnSequence) list.get(i), i));
            }
            // Everything after the attributes is optional. Elements that are not sequences, such
            // as an issuerUniqueID, are passed over, so an extensions list is found whether it
            // stands at index 7 or 8.
            for (int i = 7; i < info.size(); i++) {
                if (info.get(i) instanceof AsnSequence) {
                    AsnSequence list2 = (AsnSequence) info.get(i);
                    for (int j = 0; j < list2.size(); j++) {
                        extensions.add(CertExtension.parse((AsnSequence) list2.get(j)));
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            // The offset is always 0; only the message carries the cause.
            throw new ParseException("Invalid attribute certificate: " + e, 0);
        }
    }

    private static AsnSequence toSequence(Asn1Object obj) throws ParseException {
        if (!(obj instanceof AsnSequence)) {
            throw new ParseException("An attribute certificate is a SEQUENCE", 0);
        }
        return (AsnSequence) obj;
    }

    /**
     * Returns the first directory name inside a holder or issuer structure: its general names stand directly in it, in a
     * tagged sequence, or inside the tagged baseCertificateID.
     */
    private static DistinguishedName firstDirectoryName(Asn1Object obj) throws ParseException {
        // Tag 4 is the directoryName choice of GeneralName. Any other tag is unwrapped as a
        // SEQUENCE (universal tag 16) and searched, for example the tagged baseCertificateID of a
        // holder.
        if (obj instanceof Asn1TaggedObject) {
            Asn1TaggedObject tagged = (Asn1TaggedObject) obj;
            if (tagged.getTag() == 4) {
                return new GeneralName(tagged).getDirectoryName();
            }
            return firstDirectoryName(tagged.getObject(16));
        }
        if (obj instanceof AsnSequence) {
            // The search is depth-first and the first match wins. An element that is neither
            // tagged nor a sequence yields null, so an INTEGER serial inside baseCertificateID is
            // passed over.
            for (Asn1Object element : (AsnSequence) obj) {
                DistinguishedName name = firstDirectoryName(element);
                if (name != null) {
                    return name;
                }
            }
        }
        // Returns null when nothing in the structure is a directoryName.
        return null;
    }

    /**
     * Returns the holder's name and the types of the attributes, one per line.
     */
    public String getDescription() {
        // Produces the holder followed by one line per attribute type. For example, a holder with
        // two attributes gives three lines joined by '\n', with no trailing newline.
        StringBuilder sb = new StringBuilder();
        sb.append(holder == null ? "-" : holder.getCanonical());
        for (Attribute attribute : attributes) {
            sb.append('\n').append(attribute.getType().getName());
        }
        return sb.toString();
    }

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /** Returns the name of the holder. */
    @Override
    public DistinguishedName getSubjectName() {
        return holder;
    }

    @Override
    public DistinguishedName getIssuerDN() {
        return issuer;
    }

    @Override
    public Date getNotBefore() {
        return notBefore;
    }

    @Override
    public Date getNotAfter() {
        return notAfter;
    }

    /** An attribute certificate holds no key. */
    @Override
    public byte[] getEncodedKey() {
        return null;
    }

    @Override
    public CertExtension[] getExtensions(Asn1ObjectId oid) {
        // Collects every matching extension in certificate order. The result is an empty array,
        // not null, when none matches.
        List<CertExtension> found = new ArrayList<>();
        for (CertExtension extension : extensions) {
            if (extension.getOid().matches(oid)) {
                found.add(extension);
            }
        }
        return found.toArray(new CertExtension[0]);
    }

    @Override
    public boolean isSignedBy(CertificateParser issuerCertificate) {
        try {
            // The OID string of the outer signatureAlgorithm is given to Signature.getInstance as
            // the algorithm name.
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier((AsnSequence) sequence.get(1));
            Signature verifier = Signature.getInstance(algorithm.getAlgorithm().getIdString());
            verifier.initVerify(issuerCertificate.getCertificate().getPublicKey());
            // The signed data is the full encoding of acinfo, including its tag and length, not
            // just its content.
            verifier.update(info.getEncoded());
            // The signature is the content of the signatureValue BIT STRING.
            return verifier.verify(((BitStringValue) sequence.get(2)).getContent());
        } catch (ParseException | GeneralSecurityException | ClassCastException e) {
            return false;
        }
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.encode(out);
    }

    @Override
    public long getLength() {
        return sequence.getLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        // The serial number is printed in hexadecimal, so 255 appears as ff.
        sb.append("{\n").append(more).append("serialNumber = ").append(serialNumber.toString(16)).append('\n');
        sb.append(more).append("holder = ").append(holder == null ? "-" : holder.toIndentString(more, false)).append('\n');
        sb.append(more).append("issuer = ").append(issuer == null ? "-" : issuer.toIndentString(more, false)).append('\n');
        // The dates are printed with Date.toString, in the JVM's default time zone.
        sb.append(more).append("validity = ").append(notBefore).append(" - ").append(notAfter).append('\n');
        for (Attribute attribute : attributes) {
            // Each attribute starts its own indented line, at one level deeper than the braces.
            sb.append(attribute.toIndentString(more, true)).append('\n');
        }
        return sb.append(ind).append('}').toString();
    }
}
