package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * An X.509 certificate read from its DER encoding (RFC 5280):
 * Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm AlgorithmIdentifier, signature BIT STRING }.
 * Signature checks hand on to the JDK's X.509 implementation.
 */
public class CertificateParser extends Certificate {

    /** QC statement identifiers (ETSI EN 319 412-5). */
    private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
    private static final String QC_SSCD = "0.4.0.1862.1.4";
    /** Chain model of the validity model extension. */
    private static final String CHAIN_MODEL = "1.3.6.1.4.1.8301.3.5.1";

    private AsnSequence sequence;
    private AsnSequence tbs;
    private final boolean trusted;
    private BigInteger serialNumber;
    private AlgorithmIdentifier signatureAlgorithm;
    private DistinguishedName issuer;
    private DistinguishedName subject;
    private Date notBefore;
    private Date notAfter;
    private AsnSequence subjectPublicKeyInfo;
    private final List<CertExtension> extensions = new ArrayList<>();
    private X509Certificate certificate;

    public CertificateParser(byte[] der) throws ParseException {
        this(der, false);
    }

    /**
     * @param trusted whether the certificate comes from a trust store and so is a trust anchor
     */
    public CertificateParser(byte[] der, boolean trusted) throws ParseException {
        this(asSequence(Asn1Parser.parse(der)), trusted);
    }

    public CertificateParser(AsnSequence sequence) throws ParseException {
        this(sequence, false);
    }

    private CertificateParser(AsnSequence sequence, boolean trusted) throws ParseException {
        this.sequence = sequence;
        this.trusted = trusted;
        if (sequence.size() != 3) {
            throw new ParseException("A certificate has 3 elements, not " + sequence.size(), 0);
        }
        try {
            tbs = (AsnSequence) sequence.get(0);
            int i = 0;
            if (tbs.get(0) instanceof Asn1TaggedObject && ((Asn1TaggedObject) tbs.get(0)).getTag() == 0) {
                i++;
            }
            serialNumber = ((Asn1Integer) tbs.get(i++)).getValue();
            signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) tbs.get(i++));
            issuer = new DistinguishedName((AsnSequence) tbs.get(i++));
            AsnSequence validity = (AsnSequence) tbs.get(i++);
            notBefore = ((ASNGeneralizedTime) validity.get(0)).getDate();
            notAfter = ((ASNGeneralizedTime) validity.get(1)).getDate();
            subject = new DistinguishedName((AsnSequence) tbs.get(i++));
            subjectPublicKeyInfo = (AsnSequence) tbs.get(i++);
            for (; i < tbs.size(); i++) {
                Asn1TaggedObject tagged = (Asn1TaggedObject) tbs.get(i);
                if (tagged.getTag() == 3) {
                    AsnSequence list = (AsnSequence) tagged.getObject();
                    for (int j = 0; j < list.size(); j++) {
                        extensions.add(CertExtension.parse((AsnSequence) list.get(j)));
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("Invalid certificate: " + e, 0);
        }
    }

    /**
     * Starts a new version 3 certificate, signed with RSA and hash; the setters give its fields, {@link #getTbsBytes()}
     * the part to sign and {@link #setSignature(byte[])} completes it.
     */
    public CertificateParser(HashAlgorithm hash) {
        this.trusted = false;
        signatureAlgorithm = new AlgorithmIdentifier(hash.getSignatureAlgorithmId(), Asn1Null.INSTANCE);
    }

    public void setSubject(DistinguishedName subject) {
        this.subject = subject;
    }

    public void setIssuer(DistinguishedName issuer) {
        this.issuer = issuer;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets the RSA key given by the big-endian octets of modulus and public exponent.
     */
    public void setPublicKey(byte[] modulus, byte[] exponent) {
        AsnSequence key = new AsnSequence(true);
        key.add(new Asn1Integer(new BigInteger(1, modulus)));
        key.add(new Asn1Integer(new BigInteger(1, exponent)));
        subjectPublicKeyInfo = new AsnSequence(true);
        subjectPublicKeyInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION), Asn1Null.INSTANCE));
        subjectPublicKeyInfo.add(new BitStringValue((byte) 0, key.getEncoded()));
    }

    /**
     * Sets the subject alternative names to the general names of names.
     */
    public void setSubjectAlternativeNames(SemanticsInformation names) throws ParseException {
        extensions.removeIf(extension -> extension.getOid().matches(Asn1ObjectId.SUBJECT_ALT_NAME));
        extensions.add(new SubjectAltName(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME), false, names.value));
    }

    public void addRawExtension(CertExtension extension) {
        extensions.add(extension);
    }

    /**
     * Completes a new certificate with the signature over {@link #getTbsBytes()}.
     */
    public void setSignature(byte[] signature) {
        sequence = new AsnSequence(true);
        sequence.add(tbs == null ? buildTbs() : tbs);
        sequence.add(signatureAlgorithm);
        sequence.add(new BitStringValue((byte) 0, signature));
        certificate = null;
    }

    private AsnSequence buildTbs() {
        tbs = new AsnSequence(true);
        tbs.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(2)), 0, false));
        tbs.add(new Asn1Integer(serialNumber));
        tbs.add(signatureAlgorithm);
        tbs.add(issuer);
        AsnSequence validity = new AsnSequence(true);
        validity.add(new ASNGeneralizedTime(notBefore, false));
        validity.add(new ASNGeneralizedTime(notAfter, false));
        tbs.add(validity);
        tbs.add(subject);
        tbs.add(subjectPublicKeyInfo);
        if (!extensions.isEmpty()) {
            AsnSequence list = new AsnSequence(true);
            extensions.forEach(list::add);
            tbs.add(new Asn1TaggedObject(list, 3, false));
        }
        return tbs;
    }

    private static AsnSequence asSequence(Asn1Object obj) throws ParseException {
        if (!(obj instanceof AsnSequence)) {
            throw new ParseException("A certificate is a SEQUENCE", 0);
        }
        return (AsnSequence) obj;
    }

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public DistinguishedName getSubject() {
        return subject;
    }

    @Override
    public DistinguishedName getSubjectName() {
        return subject;
    }

    public DistinguishedName getSubjectDN() {
        return subject;
    }

    public DistinguishedName getSubjectDn() {
        return subject;
    }

    public DistinguishedName getIssuer() {
        return issuer;
    }

    @Override
    public DistinguishedName getIssuerDN() {
        return issuer;
    }

    public DistinguishedName getIssuerName() {
        return issuer;
    }

    /**
     * Returns the common name of the subject, else its canonical name.
     */
    public String getName() {
        String cn = subject.getCommonName();
        return cn != null ? cn : subject.getCanonical();
    }

    /**
     * Returns the common name of the subject with every character other than letters, digits, '-' and '_' replaced by
     * '_', for use as a file name.
     */
    public String getFileBaseName() {
        return getName().replaceAll("[^A-Za-z0-9_-]", "_");
    }

    @Override
    public Date getNotBefore() {
        return notBefore;
    }

    @Override
    public Date getNotAfter() {
        return notAfter;
    }

    public Date getExpiryDate() {
        return notAfter;
    }

    public Date getValidityEnd() {
        return notAfter;
    }

    public boolean isExpired() {
        return new Date().after(notAfter);
    }

    /**
     * Returns true if the certificate was read from a trust store.
     */
    public boolean isTrusted() {
        return trusted;
    }

    public boolean isTrustAnchor() {
        return trusted;
    }

    @Override
    public CertExtension[] getExtensions(Asn1ObjectId oid) {
        List<CertExtension> found = new ArrayList<>();
        for (CertExtension extension : extensions) {
            if (extension.getOid().matches(oid)) {
                found.add(extension);
            }
        }
        return found.isEmpty() ? null : found.toArray(new CertExtension[0]);
    }

    public CertExtension[] findExtensions(Asn1ObjectId oid) {
        return getExtensions(oid);
    }

    private CertExtension getExtension(byte[] oid) {
        CertExtension[] found = getExtensions(Asn1ObjectId.of(oid));
        return found != null ? found[0] : null;
    }

    /**
     * Returns the signer details extension, null if the certificate has none.
     */
    public SignerDetails getSignerDetails() {
        return (SignerDetails) getExtension(Asn1ObjectId.SIGNER_DETAILS);
    }

    /**
     * Returns the extensions that are kept without being understood, null if there are none.
     */
    public CertExtension[] getAdditionalExtensions() {
        List<CertExtension> found = new ArrayList<>();
        for (CertExtension extension : extensions) {
            if (extension instanceof UnparsedCertExtension) {
                found.add(extension);
            }
        }
        return found.isEmpty() ? null : found.toArray(new CertExtension[0]);
    }

    /**
     * Returns true unless the certificate holds attributes of its own (extensions kept without being
     * understood, such as profession or restriction attributes); then no attribute certificate is needed.
     */
    public boolean isAttributeCertRequired() {
        return getAdditionalExtensions() == null;
    }

    /**
     * Returns true if the certificate carries a critical extension that is kept without being understood.
     */
    public boolean isFlagged() {
        for (CertExtension extension : extensions) {
            if (extension instanceof UnparsedCertExtension && extension.isCritical()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path length constraint of the basic constraints, -1 if there is none.
     */
    public int getPathLength() {
        CertExtension constraints = getExtension(Asn1ObjectId.BASIC_CONSTRAINTS);
        return constraints == null ? -1 : ((BasicConstraints) constraints).getPathLength();
    }

    /**
     * Returns how many intermediate CA certificates may follow below this one: negative if this is no CA certificate
     * (no basic constraints with cA, or a key usage without keyCertSign), Integer.MAX_VALUE if unlimited.
     *
     * @throws InvalidClassException if an extension has an unexpected type
     */
    public int getCaPathLength() throws InvalidClassException {
        CertExtension constraints = getExtension(Asn1ObjectId.BASIC_CONSTRAINTS);
        CertExtension keyUsage = getExtension(Asn1ObjectId.KEY_USAGE);
        if (constraints != null && !(constraints instanceof BasicConstraints)
                || keyUsage != null && !(keyUsage instanceof KeyUsageExtension)) {
            throw new InvalidClassException("Unexpected basic constraints or key usage in " + getName());
        }
        if (constraints == null || !((BasicConstraints) constraints).isCa()
                || keyUsage != null && !((KeyUsageExtension) keyUsage).canSignCertificates()) {
            return -1;
        }
        int pathLength = ((BasicConstraints) constraints).getPathLength();
        return pathLength < 0 ? Integer.MAX_VALUE : pathLength;
    }

    /**
     * Returns the id of the trust center that this CA certificate belongs to in the certificate store; null, since a
     * certificate read from its encoding belongs to none.
     */
    public Long getCaId() {
        return null;
    }

    /**
     * Returns the DNS names of the subject alternative names.
     */
    public String[] getDnsNames() {
        List<String> names = new ArrayList<>();
        CertExtension[] sans = getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_ALT_NAME));
        for (CertExtension extension : sans == null ? new CertExtension[0] : sans) {
            for (GeneralName name : ((SubjectAltName) extension).getNames()) {
                if (name.getDnsName() != null) {
                    names.add(name.getDnsName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Returns the identifiers of the QC statements, null if the certificate has none.
     */
    private List<String> getQcStatementIds() {
        CertExtension statements = getExtension(Asn1ObjectId.QES_EXTENSION);
        if (statements == null || !(statements.value instanceof AsnSequence)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        AsnSequence seq = (AsnSequence) statements.value;
        for (int i = 0; i < seq.size(); i++) {
            ids.add(((Asn1ObjectId) ((AsnSequence) seq.get(i)).get(0)).getIdString());
        }
        return ids;
    }

    /**
     * Returns true if a QC statement declares the certificate qualified.
     */
    public boolean isQualified() {
        List<String> ids = getQcStatementIds();
        return ids != null && ids.contains(QC_COMPLIANCE);
    }

    /**
     * Returns true if a QC statement declares the private key held in a secure signature creation device.
     */
    public boolean isKeyOnSecureSignatureDevice() {
        List<String> ids = getQcStatementIds();
        return ids != null && ids.contains(QC_SSCD);
    }

    /**
     * Returns the identifiers of the QC statements, null if there are none.
     */
    public String getQualifiedStatement() {
        List<String> ids = getQcStatementIds();
        return ids == null || ids.isEmpty() ? null : String.join(", ", ids);
    }

    /**
     * Returns the identifiers of the certificate policies, null if there are none.
     */
    public String getPolicyIdentifier() {
        CertExtension policies = getExtension(Asn1ObjectId.CERTIFICATE_POLICIES);
        if (policies == null || !(policies.value instanceof AsnSequence)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        AsnSequence seq = (AsnSequence) policies.value;
        for (int i = 0; i < seq.size(); i++) {
            ids.add(((Asn1ObjectId) ((AsnSequence) seq.get(i)).get(0)).getIdString());
        }
        return ids.isEmpty() ? null : String.join(", ", ids);
    }

    /**
     * Returns true if the validity model extension names the chain model, under which signatures made while the
     * certificate was valid stay valid after it expired.
     */
    public boolean isUnlimitedValidity() {
        CertExtension model = getExtension(Asn1ObjectId.VALIDITY_MODEL);
        if (model == null || !(model.value instanceof AsnSequence)) {
            return false;
        }
        Asn1Object id = ((AsnSequence) model.value).get(0);
        return id instanceof Asn1ObjectId && ((Asn1ObjectId) id).getIdString().equals(CHAIN_MODEL);
    }

    /**
     * Returns true if the issuer names a test service (an organization or common name containing "TEST").
     */
    public boolean isTestCertificate() {
        String org = issuer.getOrganization();
        String cn = issuer.getCommonName();
        return org != null && org.contains("TEST") || cn != null && cn.contains("TEST");
    }

    @Override
    public byte[] getEncodedKey() {
        return subjectPublicKeyInfo.getEncoded();
    }

    /**
     * Returns the elliptic curve key of the certificate, given as an uncompressed point on a named curve.
     */
    public EcKey getEcPublicKey() throws ParseException {
        DomainParams curve = DomainParams.fromParameters(new AlgorithmIdentifier((AsnSequence) subjectPublicKeyInfo.get(0)).getParameters());
        byte[] point = getPublicKeyBytes();
        int length = (point.length - 1) / 2;
        if (point[0] != 4 || point.length != 2 * length + 1) {
            throw new ParseException("The elliptic curve key is not an uncompressed point", 0);
        }
        return new EcKey(curve, new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + length)),
                new BigInteger(1, Arrays.copyOfRange(point, 1 + length, point.length)));
    }

    /**
     * Returns the subject public key, the content of the BIT STRING without the unused-bits octet.
     */
    public byte[] getPublicKeyBytes() {
        return ((BitStringValue) subjectPublicKeyInfo.get(1)).getContent();
    }

    private AsnSequence getRsaKey() throws ParseException {
        return (AsnSequence) Asn1Parser.parse(getPublicKeyBytes());
    }

    /**
     * Returns the unsigned modulus of an RSA key.
     */
    public byte[] getModulus() throws ParseException {
        return toUnsigned(((Asn1Integer) getRsaKey().get(0)).getValue());
    }

    public byte[] getPublicExponent() throws ParseException {
        return toUnsigned(((Asn1Integer) getRsaKey().get(1)).getValue());
    }

    /**
     * Returns the modulus of an RSA key in two's complement form.
     */
    public byte[] getRsaModulus() throws ParseException {
        return ((Asn1Integer) getRsaKey().get(0)).getValue().toByteArray();
    }

    public byte[] getRsaExponent() throws ParseException {
        return ((Asn1Integer) getRsaKey().get(1)).getValue().toByteArray();
    }

    private static byte[] toUnsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    /**
     * Returns the DER encoding of the TBSCertificate, the part that the signature covers.
     */
    public byte[] getTbsBytes() {
        return (tbs == null ? buildTbs() : tbs).getEncoded();
    }

    /**
     * Returns the certificate in the JDK's form.
     */
    public X509Certificate getCertificate() throws ParseException {
        if (certificate == null) {
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(getEncoded()));
            } catch (GeneralSecurityException e) {
                throw new ParseException("The JDK cannot read the certificate: " + e.getMessage(), 0);
            }
        }
        return certificate;
    }

    public X509Certificate getCertificateObject() throws ParseException {
        return getCertificate();
    }

    @Override
    public boolean isSignedBy(CertificateParser issuerCertificate) {
        try {
            getCertificate().verify(issuerCertificate.getCertificate().getPublicKey());
            return true;
        } catch (ParseException | GeneralSecurityException e) {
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
    public boolean equals(Object other) {
        return other instanceof CertificateParser && super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append("{\n");
        sb.append(more).append("serialNumber = ").append(serialNumber.toString(16)).append('\n');
        sb.append(more).append("issuer = ").append(issuer.toIndentString(more, false)).append('\n');
        sb.append(more).append("subject = ").append(subject.toIndentString(more, false)).append('\n');
        sb.append(more).append("notBefore = ").append(notBefore).append('\n');
        sb.append(more).append("notAfter = ").append(notAfter).append('\n');
        for (CertExtension extension : extensions) {
            sb.append(more).append(extension.getOid().getName()).append(extension.isCritical() ? " (critical)" : "")
                    .append(" = ").append(extension.toIndentString(more + "    ", false)).append('\n');
        }
        sb.append(ind).append('}');
        return sb.toString();
    }
}
