package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * CMS SignedData (RFC 5652): SEQUENCE { version, digestAlgorithms SET, encapContentInfo SEQUENCE { eContentType,
 * eContent [0] EXPLICIT OCTET STRING OPTIONAL }, certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL,
 * signerInfos SET OF SignerInfo }, read from its encoding; the signers are counted from 0.
 */
public class SignedData extends Asn1Object {

    private static final String RSA = "1.2.840.113549.1.1.1";
    private static final String EC = "1.2.840.10045.2.1";

    private final AsnSequence sequence;
    private final boolean definite;
    private Asn1ObjectId contentType;
    private byte[] content;
    private final List<CertificateParser> certificates = new ArrayList<>();
    private final List<AsnSequence> signerInfos = new ArrayList<>();

    /**
     * Reads a ContentInfo holding a SignedData, or a bare SignedData.
     */
    public SignedData(byte[] encoded) throws ParseException {
        Asn1Object obj = Asn1Parser.parse(encoded);
        try {
            AsnSequence seq = (AsnSequence) obj;
            if (seq.get(0) instanceof Asn1ObjectId) {
                if (!((Asn1ObjectId) seq.get(0)).matches(Asn1ObjectId.SIGNED_DATA)) {
                    throw new ParseException("The content is no SignedData but " + seq.get(0), 0);
                }
                seq = (AsnSequence) ((Asn1TaggedObject) seq.get(1)).getObject();
            }
            sequence = seq;
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid SignedData: " + e, 0);
        }
        definite = true;
        parse();
    }

    /**
     * Keeps the sequence; {@link #parse()} reads it.
     */
    public SignedData(AsnSequence sequence, boolean definite) {
        this.sequence = sequence;
        this.definite = definite;
    }

    /**
     * Reads content, certificates and signer infos from the sequence.
     */
    public void parse() throws ParseException {
        certificates.clear();
        signerInfos.clear();
        try {
            AsnSequence encap = (AsnSequence) sequence.get(2);
            contentType = (Asn1ObjectId) encap.get(0);
            content = null;
            if (encap.size() > 1) {
                Asn1Object eContent = ((Asn1TaggedObject) encap.get(1)).getObject();
                content = eContent instanceof Asn1OctetString ? ((Asn1OctetString) eContent).getOctets() : eContent.getContents();
            }
            for (int i = 3; i < sequence.size(); i++) {
                Asn1Object element = sequence.get(i);
                if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTag() == 0) {
                    for (Asn1Object cert : (AsnSequence) ((Asn1TaggedObject) element).getObject(17)) {
                        if (cert instanceof AsnSequence) {
                            certificates.add(new CertificateParser((AsnSequence) cert));
                        }
                    }
                } else if (element instanceof AsnSequence) {
                    for (Asn1Object signerInfo : (AsnSequence) element) {
                        signerInfos.add((AsnSequence) signerInfo);
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Invalid SignedData: " + e, 0);
        }
    }

    public boolean isDefinite() {
        return definite;
    }

    public Asn1ObjectId getContentType() {
        return contentType;
    }

    /**
     * Returns the encapsulated content, null for a detached signature.
     */
    public byte[] getSignedContent() {
        return content;
    }

    public CertificateParser[] getCertificates() {
        return certificates.toArray(new CertificateParser[0]);
    }

    /**
     * Returns the version of the SignedData.
     */
    public Integer getVersion() {
        return ((Asn1Integer) sequence.get(0)).getValue().intValue();
    }

    /**
     * Returns the certificate revocation lists that the SignedData carries in its crls field.
     */
    public CertificateRevocationListBuilder[] getRevocationLists() throws ParseException {
        List<CertificateRevocationListBuilder> crls = new ArrayList<>();
        for (int i = 3; i < sequence.size(); i++) {
            Asn1Object element = sequence.get(i);
            if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTag() == 1) {
                for (Asn1Object crl : (AsnSequence) ((Asn1TaggedObject) element).getObject(17)) {
                    if (crl instanceof AsnSequence) {
                        crls.add(new CertificateRevocationListBuilder((AsnSequence) crl));
                    }
                }
            }
        }
        return crls.toArray(new CertificateRevocationListBuilder[0]);
    }

    public int getSignerCount() {
        return signerInfos.size();
    }

    /**
     * Returns the certificate that the signer info names, by issuer and serial number or by subject key identifier.
     *
     * @throws ParseException if the SignedData does not carry it
     */
    public CertificateParser getSignerCertificate(int signer) throws ParseException {
        try {
            Asn1Object sid = signerInfo(signer).get(1);
            for (CertificateParser cert : certificates) {
                if (sid instanceof AsnSequence) {
                    AsnSequence issuerAndSerial = (AsnSequence) sid;
                    BigInteger serial = ((Asn1Integer) issuerAndSerial.get(1)).getValue();
                    if (serial.equals(cert.getSerialNumber())
                            && new DistinguishedName((AsnSequence) issuerAndSerial.get(0)).equals(cert.getIssuer())) {
                        return cert;
                    }
                } else {
                    byte[] keyId = ((Asn1TaggedObject) sid).getContent();
                    CertExtension[] skis = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER));
                    if (skis != null && skis.length > 0 && MessageDigest.isEqual(keyId, ((SubjectKeyIdentifier) skis[0]).getKeyIdentifier())) {
                        return cert;
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid SignerInfo: " + e, 0);
        }
        throw new ParseException("The SignedData does not hold the certificate of signer " + signer, 0);
    }

    private AsnSequence signerInfo(int signer) throws ParseException {
        if (signer < 0 || signer >= signerInfos.size()) {
            throw new ParseException("The SignedData has no signer " + signer, 0);
        }
        return signerInfos.get(signer);
    }

    private Asn1TaggedObject signedAttributes(int signer) throws ParseException {
        Asn1Object element = signerInfo(signer).get(3);
        return element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTag() == 0 ? (Asn1TaggedObject) element : null;
    }

    /**
     * Returns the values of the signed attribute of type oid, null if the signer has none.
     */
    public AsnSequence getSignedAttribute(int signer, byte[] oid) throws ParseException {
        Asn1TaggedObject attributes = signedAttributes(signer);
        if (attributes != null) {
            for (Asn1Object attribute : (AsnSequence) attributes.getObject(17)) {
                if (((Asn1ObjectId) ((AsnSequence) attribute).get(0)).matches(oid)) {
                    return (AsnSequence) ((AsnSequence) attribute).get(1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the SignerInfo of the signer as the SignedData holds it.
     */
    public AsnSequence getSignerInfo(int signer) throws ParseException {
        return signerInfo(signer);
    }

    /**
     * Returns the encoded elements of the certificates [0] or CRLs [1] field, an empty list if it is missing.
     */
    public List<byte[]> getEncodedElements(int tag) throws ParseException, IOException {
        List<byte[]> elements = new ArrayList<>();
        for (int i = 3; i < sequence.size(); i++) {
            Asn1Object element = sequence.get(i);
            if (element instanceof Asn1TaggedObject && ((Asn1TaggedObject) element).getTag() == tag) {
                for (Asn1Object item : (AsnSequence) ((Asn1TaggedObject) element).getObject(17)) {
                    elements.add(item.getEncoded());
                }
            }
        }
        return elements;
    }

    /**
     * Returns the values of the unsigned attribute of type oid, null if the signer has none.
     */
    public AsnSequence getUnsignedAttribute(int signer, byte[] oid) throws ParseException {
        AsnSequence info = signerInfo(signer);
        Asn1Object last = info.get(info.size() - 1);
        if (last instanceof Asn1TaggedObject && ((Asn1TaggedObject) last).getTag() == 1) {
            for (Asn1Object attribute : (AsnSequence) ((Asn1TaggedObject) last).getObject(17)) {
                if (((Asn1ObjectId) ((AsnSequence) attribute).get(0)).matches(oid)) {
                    return (AsnSequence) ((AsnSequence) attribute).get(1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the signing time attribute of the signer, null if there is none.
     */
    public Date getSigningTime(int signer) throws ParseException {
        AsnSequence values = getSignedAttribute(signer, Asn1ObjectId.SIGNING_TIME);
        return values == null ? null : ((ASNGeneralizedTime) values.get(0)).getDate();
    }

    public AlgorithmIdentifier getDigestAlgorithm(int signer) throws ParseException {
        return new AlgorithmIdentifier((AsnSequence) signerInfo(signer).get(2));
    }

    public AlgorithmIdentifier getSignatureAlgorithm(int signer) throws ParseException {
        AsnSequence info = signerInfo(signer);
        return new AlgorithmIdentifier((AsnSequence) info.get(signedAttributes(signer) == null ? 3 : 4));
    }

    /**
     * Returns the signature value of the signer.
     */
    public byte[] getSignature(int signer) throws ParseException {
        try {
            AsnSequence info = signerInfo(signer);
            return ((Asn1OctetString) info.get(signedAttributes(signer) == null ? 4 : 5)).getOctets();
        } catch (IOException | ClassCastException e) {
            throw new ParseException("Invalid SignerInfo: " + e, 0);
        }
    }

    /**
     * Verifies the signature of a signer: the message digest attribute against the content, the signature against
     * the key of the signer's certificate, and the suitability of the hash at the signing time.
     *
     * @param detachedContent the signed content of a detached signature, null for the encapsulated content
     * @param at the time of the checks, null for the signing time attribute or else now
     * @param checkValidity whether the signer's certificate must be valid at that time
     * @param checkKeyUsage whether the signer's certificate must allow digital signatures or non-repudiation
     * @param errors receives the reasons of a failed check, may be null
     * @throws CertificateValidationException if the hash was no longer suitable at that time
     */
    public boolean verify(int signer, byte[] detachedContent, Date at, boolean checkValidity, boolean checkKeyUsage,
            List<String> errors) throws ParseException, IOException, CertificateValidationException {
        List<String> reasons = errors == null ? new ArrayList<>() : errors;
        CertificateParser cert = getSignerCertificate(signer);
        Date time = at != null ? at : getSigningTime(signer) != null ? getSigningTime(signer) : new Date();
        if (checkValidity && (time.before(cert.getNotBefore()) || time.after(cert.getNotAfter()))) {
            reasons.add("The certificate of " + cert.getSubject().toDisplayString() + " is not valid at " + time);
            return false;
        }
        CertExtension[] keyUsage = cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE));
        if (checkKeyUsage && keyUsage != null && keyUsage.length > 0 && !((KeyUsageExtension) keyUsage[0]).hasDigitalSignature()
                && !((KeyUsageExtension) keyUsage[0]).hasNonRepudiation()) {
            reasons.add("The key usage of " + cert.getSubject().toDisplayString() + " does not allow signatures");
            return false;
        }
        HashAlgorithm hash;
        try {
            hash = CertificateVerifierFactory.create(getDigestAlgorithm(signer).getAlgorithm());
        } catch (UnsupportedAlgorithmException e) {
            reasons.add("Unknown hash algorithm: " + e.getMessage());
            return false;
        }
        hash.checkValidity(time, null, -1, -1, false, null);
        byte[] signed = detachedContent != null ? detachedContent : content;
        if (signed == null) {
            reasons.add("The signed content is missing");
            return false;
        }
        hash.update(signed);
        byte[] digest = hash.digest();
        Asn1TaggedObject attributes = signedAttributes(signer);
        byte[] data = signed;
        if (attributes != null) {
            AsnSequence messageDigest = getSignedAttribute(signer, Asn1ObjectId.MESSAGE_DIGEST);
            if (messageDigest == null || !MessageDigest.isEqual(digest, ((Asn1OctetString) messageDigest.get(0)).getOctets())) {
                reasons.add("The message digest does not match the content");
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Asn1Parser.writeValue(out, 17, true, attributes.getContent());
            data = out.toByteArray();
        }
        if (!verifySignature(getSignatureAlgorithm(signer), hash, cert.getCertificate().getPublicKey(), data, getSignature(signer))) {
            reasons.add("The signature of " + cert.getSubject().toDisplayString() + " does not match");
            return false;
        }
        return true;
    }

    /**
     * Verifies a signature whose algorithm identifier may name only the key type, rsaEncryption or ecPublicKey.
     */
    static boolean verifySignature(AlgorithmIdentifier algorithm, HashAlgorithm hash, PublicKey key, byte[] data,
            byte[] signature) throws ParseException {
        String id = algorithm.getAlgorithm().getIdString();
        if (RSA.equals(id) || EC.equals(id)) {
            algorithm = AlgorithmIdentifier.forSignature(RSA.equals(id) ? "RSA" : "EC", hash, false);
        }
        return algorithm.verifySignature(key, data, signature);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.writeTo(out, definite);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        return toIndentStringDetailed(ind, newLine, false);
    }

    /**
     * Shows content type, signers and certificates.
     *
     * @param contentOnly whether only the content is shown, without signers and certificates
     */
    public String toIndentStringDetailed(String ind, boolean newLine, boolean contentOnly) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder(newLine ? ind : "").append("{\n");
        sb.append(more).append("content type = ").append(contentType.toIndentString(more, false)).append('\n');
        if (content != null) {
            sb.append(more).append("content =\n");
            appendBytes(content, sb, more + "    ", true);
            sb.append('\n');
        }
        if (!contentOnly) {
            for (int i = 0; i < signerInfos.size(); i++) {
                sb.append(more).append("signer ").append(i).append(" = ").append(getSignerCertificate(i).getSubject().toDisplayString());
                Date signingTime = getSigningTime(i);
                sb.append(signingTime == null ? "" : ", signed " + signingTime).append('\n');
            }
            for (CertificateParser cert : certificates) {
                sb.append(more).append("certificate = ").append(cert.getSubject().toDisplayString()).append('\n');
            }
        }
        return sb.append(ind).append('}').toString();
    }
}
