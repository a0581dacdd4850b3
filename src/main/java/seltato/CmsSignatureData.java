/*
 * Wraps one parsed CMS SignedData and exposes it as indexed entries, each reached through three
 * overridable hooks: signedData gives the SignedData, signer the signer info inside it, and
 * content the bytes it signs. Verification, time stamp, digest, archive time stamp V3 and OCSP
 * lookups are all built on these hooks. Certificates, added time stamps and OCSP responses
 * supplied after parsing are kept in maps keyed by entry index; isMarked reports them and close
 * clears them. All signature checks run through check, which can reject a certificate outside its
 * validity window before asking SignedData to verify.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a CMS SignedData (PKCS#7): each signer info is one entry. The other readers of ReaderFactory build on the
 * hooks of this class: an entry has a SignedData, a signer in it and the content it signs.
 */
public class CmsSignatureData implements EntryReader {

    /** id-aa-ets-archiveTimestampV3 (ETSI EN 319 122-1) */
    private static final byte[] ARCHIVE_TIME_STAMP_V3 = Asn1ObjectId.of("0.4.0.1733.2.4").getEncoded();

    /** id-aa-ATSHashIndex-v3 (ETSI EN 319 122-1), an unsigned attribute of an archive time stamp V3 */
    private static final byte[] ATS_HASH_INDEX_V3 = Asn1ObjectId.of("0.4.0.19122.1.5").getEncoded();
    /** id-aa-ets-revocationValues (RFC 5126) */
    private static final byte[] REVOCATION_VALUES = Asn1ObjectId.of("1.2.840.113549.1.9.16.2.24").getEncoded();
    /** adbe-revocationInfoArchival, the revocation data of a PDF signature */
    private static final byte[] REVOCATION_INFO_ARCHIVAL = Asn1ObjectId.of("1.2.840.113583.1.1.8").getEncoded();
    /** id-aa-ets-sigPolicyId (RFC 5126) */
    private static final byte[] SIGNATURE_POLICY = Asn1ObjectId.of("1.2.840.113549.1.9.16.2.15").getEncoded();

    /**
     * The bytes as given; getData, readAll and container all return this same array.
     */
    protected final byte[] data;
    /**
     * May be null through the protected constructor; getCount and getVersion then treat the reader
     * as empty.
     */
    private final SignedData signedData;
    /**
     * Used when the signature carries no readable signer certificate; while it is set, check also
     * tests certificate validity times.
     */
    private CertificateParser certificateParser;
    private final Map<Integer, Certificate> certificates = new HashMap<>();
    private final Map<Integer, List<TimeStampToken>> addedTimeStamps = new HashMap<>();
    private final Map<Integer, OcspBasicResponse> responses = new HashMap<>();
    /**
     * Only reset and readAll move it, to zero or to the entry count.
     */
    private int position;
    /**
     * Read by content only when the SignedData holds no content of its own.
     */
    private byte[] detachedContent;

    public CmsSignatureData(byte[] data) throws ParseException {
        // Parsing happens in the SignedData constructor, so malformed input fails here with a
        // ParseException.
        this(data, new SignedData(data));
    }

    /** Gives the content that a detached signature signs and leaves out. */
    public void setDetachedContent(byte[] detachedContent) {
        this.detachedContent = detachedContent;
    }

    protected CmsSignatureData(byte[] data, SignedData signedData) {
        // No parsing is done here, so a null signedData is accepted.
        this.data = data;
        this.signedData = signedData;
    }

    /** Returns whether the signed content is held in the SignedData, false for a detached signature. */
    public boolean isContentIncluded() {
        return signedData != null && signedData.getSignedContent() != null;
    }

    protected void checkIndex(int idx) throws ParseException {
        // Because getCount is zero without a SignedData, every index fails in that case.
        if (idx < 0 || idx >= getCount()) {
            throw new ParseException("No signature entry " + idx, 0);
        }
    }

    /** The SignedData of entry idx. */
    protected SignedData signedData(int idx) throws ParseException {
        checkIndex(idx);
        // The base reader has a single SignedData shared by all entries; subclasses map idx to
        // their own.
        return signedData;
    }

    /** The signer of entry idx within its SignedData. */
    protected int signer(int idx) {
        // Entry i is signer info i of the SignedData.
        return idx;
    }

    /** The content that entry idx signs; for a detached signature the content given, else null. */
    protected byte[] content(int idx) throws ParseException {
        byte[] content = signedData(idx).getSignedContent();
        // Embedded content takes precedence, so a detached content set for a signature that embeds
        // its content is ignored.
        return content != null ? content : detachedContent;
    }

    /** The encoded signature of entry idx. */
    protected byte[] container(int idx) throws ParseException {
        checkIndex(idx);
        // The index is checked, but the whole encoding is returned whatever entry is asked for.
        return data;
    }

    @Override
    public int getCount() {
        return signedData == null ? 0 : signedData.getSignerCount();
    }

    @Override
    public boolean verifyWithData(int idx, byte[] data, Date when, boolean checkRevocation, List<VerificationMessage> certs)
            throws IOException, ParseException, CertificateValidationException {
        // Reasons collected by check go to a fresh list, so they are lost to the caller.
        return check(idx, data, when, new ArrayList<>());
    }

    /** Checks the signature of entry idx over data, or over its own content for null; reasons go to errors. */
    protected boolean check(int idx, byte[] data, Date when, List<String> errors)
            throws IOException, ParseException, CertificateValidationException {
        SignedData sd = signedData(idx);
        // The validity test only runs when a certificate was set for the entry or a fallback
        // parser exists.
        if (certificates.containsKey(idx) || certificateParser != null) {
            CertificateParser cert = getCertificate(idx);
            // Checking time: the caller's when, else the signing-time attribute, else now; with no
            // when and no signing time, a certificate that has expired by now fails here.
            Date time = when != null ? when : getDate(idx) != null ? getDate(idx) : new Date();
            if (time.before(cert.getNotBefore()) || time.after(cert.getNotAfter())) {
                errors.add("The certificate of " + cert.getSubject().toDisplayString() + " is not valid at " + time);
                return false;
            }
        }
        // The caller's when is passed on, not the time chosen above; with null data the entry's
        // own content is used, which is null for a detached signature whose content was never set.
        return sd.verify(signer(idx), data != null ? data : content(idx), when, true, true, errors);
    }

    @Override
    public boolean verifyWithValidator(int idx, Date when, CertificateChainValidator validator, boolean crl,
            boolean ocsp, List<VerificationMessage> certs) throws IOException, ParseException, CertificateValidationException {
        // The same list carries check's reasons on into the validator.
        List<String> reasons = new ArrayList<>();
        if (!check(idx, null, when, reasons)) {
            return false;
        }
        // The same time choice as in check, computed again here.
        Date time = when != null ? when : getDate(idx) != null ? getDate(idx) : new Date();
        // Only a validator result of 1 counts as success.
        return validator.validateCertificateWithResults(getCertificate(idx), time, reasons, new ArrayList<>(), null,
                certs, false, false, false, false) == 1;
    }

    /** Checks the signature of entry idx over data, or over its own content for null, at providedTime or else when. */
    @Override
    public boolean verifyDigest(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when,
            Date providedTime, boolean isSeal, List<VerificationMessage> certificates)
            throws IOException, ParseException, CertificateValidationException {
        // providedTime, when given, replaces when as the checking time.
        return check(idx, data, providedTime != null ? providedTime : when, new ArrayList<>());
    }

    @Override
    public void setCertificateParser(CertificateParser parser) {
        this.certificateParser = parser;
    }

    /** The signer's certificate: one set for the entry, else the one the signature carries, else the parser set. */
    @Override
    public CertificateParser getCertificate(int idx) throws ParseException {
        // A set certificate that is not a CertificateParser is passed over.
        Certificate set = certificates.get(idx);
        if (set instanceof CertificateParser) {
            return (CertificateParser) set;
        }
        try {
            // If the signer certificate cannot be read, the parser set earlier is returned; with
            // no parser the ParseException propagates.
            return signedData(idx).getSignerCertificate(signer(idx));
        } catch (ParseException e) {
            if (certificateParser == null) {
                throw e;
            }
            return certificateParser;
        }
    }

    @Override
    public void setCertificate(Certificate cert, int idx) throws ParseException {
        checkIndex(idx);
        // Replaces any certificate set earlier and marks the entry as changed.
        certificates.put(idx, cert);
    }

    @Override
    public Date getDate(int idx) throws ParseException {
        // May be null when the signer info has no signing time; getDescription and check allow for
        // that.
        return signedData(idx).getSigningTime(signer(idx));
    }

    @Override
    public String getName(int idx) throws ParseException {
        return getCertificate(idx).getSubject().toDisplayString();
    }

    @Override
    public String getIssuer(int idx) throws ParseException {
        return getCertificate(idx).getIssuer().toDisplayString();
    }

    @Override
    public String getSerial(int idx) throws ParseException {
        // BigInteger.toString(16) gives lowercase hex with no leading zeros.
        return getCertificate(idx).getSerialNumber().toString(16);
    }

    @Override
    public String getHash(int idx) throws ParseException {
        // Hex of getDigest, so the signed message digest attribute is preferred over a fresh hash.
        return HexEncoder.toHex(getDigest(idx));
    }

    @Override
    public String[] getNames(int idx) {
        // A certificate that cannot be read gives an empty array rather than an exception;
        // otherwise it holds the common name, then the whole subject.
        try {
            DistinguishedName subject = getCertificate(idx).getSubject();
            return new String[] { subject.getCommonName(), subject.toDisplayString() };
        } catch (ParseException e) {
            return new String[0];
        }
    }

    @Override
    public String getDescription(int idx) throws ParseException {
        Date date = getDate(idx);
        // Without a signing time the description is the signer's name alone.
        return getName(idx) + (date == null ? "" : ", " + date);
    }

    @Override
    public List<AttributeCertificate> getAttributes(CertificateParser cert, int idx) throws ParseException {
        checkIndex(idx);
        // Entries carry no attribute certificates here; only the index is checked.
        return new ArrayList<>();
    }

    @Override
    public CertificateParser[] getCertificates(int idx) throws ParseException {
        return signedData(idx).getCertificates();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getBytes(int idx) throws IOException {
        try {
            // A ParseException is rethrown as an IOException with the same message and cause.
            return content(idx);
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getRawBytes(int idx) throws ParseException {
        return container(idx);
    }

    @Override
    public byte[] getSignature(int idx) throws IOException {
        try {
            return signedData(idx).getSignature(signer(idx));
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean hasNext() {
        // True until readAll moves the position to the end; reset makes it true again when entries
        // exist.
        return position < getCount();
    }

    @Override
    public void reset() {
        position = 0;
    }

    @Override
    public byte[] readAll() {
        position = getCount();
        return data;
    }

    @Override
    public boolean isValid(int idx) {
        try {
            // Checks the entry's own content at its signing time, or now; any of the three
            // failures counts as invalid.
            return check(idx, null, null, new ArrayList<>());
        } catch (IOException | ParseException | CertificateValidationException e) {
            return false;
        }
    }

    /** The time of the first signature time stamp, else the signing time. */
    @Override
    public Date getTime(int idx) {
        // Embedded time stamps come before added ones, so an added time stamp only decides the
        // time when none is embedded; a ParseException from the signing time gives null.
        TimeStampToken[] timeStamps = getTimeStamps(idx);
        try {
            return timeStamps != null ? timeStamps[0].getGenerationTime() : getDate(idx);
        } catch (ParseException e) {
            return null;
        }
    }

    private TimeStampToken[] unsignedTimeStamps(int idx, byte[] oid) {
        // Collects the values of the unsigned attribute; on a read or cast failure the error is
        // logged and the tokens read so far are returned, so the result is never null.
        List<TimeStampToken> tokens = new ArrayList<>();
        try {
            AsnSequence values = signedData(idx).getUnsignedAttribute(signer(idx), oid);
            if (values != null) {
                for (Asn1Object value : values) {
                    tokens.add(new TimeStampToken((AsnSequence) value));
                }
            }
        } catch (ParseException | IOException | ClassCastException e) {
            Log.warn("Could not read the time stamps of signature entry " + idx + ": " + e.getMessage());
        }
        return tokens.toArray(new TimeStampToken[0]);
    }

    /** The signature time stamps, null when the entry has none. */
    @Override
    public TimeStampToken[] getTimeStamps(int idx) {
        // Embedded signature time stamps first, then those added later; unlike the archive list,
        // an empty result becomes null.
        List<TimeStampToken> tokens = new ArrayList<>(List.of(unsignedTimeStamps(idx, Asn1ObjectId.SIGNATURE_TIME_STAMP)));
        tokens.addAll(addedTimeStamps.getOrDefault(idx, new ArrayList<>()));
        return tokens.isEmpty() ? null : tokens.toArray(new TimeStampToken[0]);
    }

    @Override
    public TimeStampToken[] getArchiveTimeStamps(int idx) {
        return unsignedTimeStamps(idx, ARCHIVE_TIME_STAMP_V3);
    }

    /** The signature time stamps followed by the archive time stamps. */
    @Override
    public TimeStampToken[] getTimeStampChain(int idx) {
        TimeStampToken[] timeStamps = getTimeStamps(idx);
        // getTimeStamps may give null, which counts as no signature time stamps.
        List<TimeStampToken> chain = new ArrayList<>(timeStamps == null ? List.of() : List.of(timeStamps));
        chain.addAll(List.of(getArchiveTimeStamps(idx)));
        return chain.toArray(new TimeStampToken[0]);
    }

    @Override
    public void setTimeStamp(TimeStampToken tst, int idx) throws ParseException {
        checkIndex(idx);
        // Drops all time stamps added earlier for the entry; the embedded ones stay.
        addedTimeStamps.put(idx, new ArrayList<>(List.of(tst)));
    }

    @Override
    public void addTimeStamp(TimeStampToken ts, int idx) throws ParseException {
        checkIndex(idx);
        // Appends after earlier added time stamps and marks the entry.
        addedTimeStamps.computeIfAbsent(idx, k -> new ArrayList<>()).add(ts);
    }

    @Override
    public TimeStampInfo getTimeStampInfo(int idx) throws ParseException {
        TimeStampToken[] timeStamps = getTimeStamps(idx);
        if (timeStamps == null) {
            // The info of the first time stamp, so an embedded one wins over an added one.
            throw new ParseException("Signature entry " + idx + " carries no time stamp", 0);
        }
        return timeStamps[0].getTimeStampInfo();
    }

    @Override
    public boolean checkRange(int idx, int safe) throws ParseException {
        // Both bounds apply: with 5 entries and safe 3, only indexes 0 to 2 pass.
        return idx >= 0 && idx < Math.min(getCount(), safe);
    }

    @Override
    public EncryptionContext getEncryptionContext() throws ParseException {
        // SignedData never has an encryption context here, so decrypt fails after its index check.
        throw new ParseException("Signed data carries no encrypted content", 0);
    }

    @Override
    public byte[] decrypt(int idx, byte[] p, int offset) throws ParseException {
        checkIndex(idx);
        return getEncryptionContext().decrypt(p, offset);
    }

    @Override
    public byte[] decryptWith(EncryptionContext encCtx, byte[] p, int offset) throws ParseException {
        // Uses only the given context and ignores this reader's data.
        return encCtx.decrypt(p, offset);
    }

    /** Whether entry i was changed after reading: a certificate, time stamp or OCSP response set for it. */
    @Override
    public boolean isMarked(int i) {
        // Only state added after reading counts; the parsed signature itself is never changed.
        return certificates.containsKey(i) || addedTimeStamps.containsKey(i) || responses.containsKey(i);
    }

    @Override
    public void setResponse(OcspBasicResponse response, int idx) throws ParseException {
        checkIndex(idx);
        // Replaces an earlier response; ocspResponses lists it before the embedded ones.
        responses.put(idx, response);
    }

    /** The hash of the signature value with the digest algorithm of entry idx, as a signature time stamp covers it. */
    @Override
    public byte[] transform(byte[] signature, int idx) {
        try {
            // A fresh hash object per call; an unknown algorithm or a bad index gives null instead
            // of an exception.
            HashAlgorithm hash = getHashAlgorithm(idx);
            hash.update(signature);
            return hash.digest();
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public byte[][] getChunks(int idx) {
        try {
            byte[] content = content(idx);
            // Detached content that was never set gives no chunks; otherwise the content is one
            // chunk.
            return content == null ? new byte[0][] : new byte[][] { content };
        } catch (ParseException e) {
            return new byte[0][];
        }
    }

    @Override
    public CertificateRevocationListBuilder[] getRevocationLists(int idx) {
        try {
            return signedData(idx).getRevocationLists();
        } catch (ParseException e) {
            // A bad index gives an empty array.
            return new CertificateRevocationListBuilder[0];
        }
    }

    @Override
    public byte[] getPayload(int idx) throws ParseException {
        return content(idx);
    }

    @Override
    public HashAlgorithm getHashAlgorithm(int idx) throws ParseException {
        try {
            // The signer info's digest algorithm; an unsupported one becomes a ParseException.
            return CertificateVerifierFactory.create(signedData(idx).getDigestAlgorithm(signer(idx)).getAlgorithm());
        } catch (UnsupportedAlgorithmException e) {
            throw new ParseException("Unknown hash algorithm: " + e.getMessage(), 0);
        }
    }

    /** The message digest attribute of entry idx, else the hash of its content. */
    @Override
    public byte[] getDigest(int idx) throws ParseException {
        // The first value of the message digest attribute must be an octet string holding the
        // signed hash.
        AsnSequence messageDigest = signedData(idx).getSignedAttribute(signer(idx), Asn1ObjectId.MESSAGE_DIGEST);
        try {
            if (messageDigest != null) {
                return ((Asn1OctetString) messageDigest.get(0)).getOctets();
            }
        } catch (IOException e) {
            throw new ParseException("Invalid message digest: " + e.getMessage(), 0);
        }
        // Without the attribute the content is hashed with the signer's digest algorithm, so
        // detached content must have been set.
        byte[] content = content(idx);
        if (content == null) {
            throw new ParseException("Signature entry " + idx + " holds neither digest nor content", 0);
        }
        HashAlgorithm hash = getHashAlgorithm(idx);
        hash.update(content);
        return hash.digest();
    }

    @Override
    public void close() {
        // Only the later additions are cleared; data, position, detached content and the fallback
        // parser remain.
        certificates.clear();
        addedTimeStamps.clear();
        responses.clear();
    }

    @Override
    public Integer getVersion() {
        return signedData == null ? null : signedData.getVersion();
    }

    @Override
    public boolean isDetachedSignature() {
        // A signature without embedded content, or with no SignedData at all, counts as detached.
        return !isContentIncluded();
    }

    /**
     * Unlike getHashAlgorithm, the algorithm is given by its identifier rather than taken from a
     * signer.
     */
    private static byte[] digest(Asn1ObjectId algorithm, byte[] data) throws ParseException {
        try {
            HashAlgorithm hash = CertificateVerifierFactory.createHashAlgorithm(algorithm);
            hash.update(data);
            return hash.digest();
        } catch (UnsupportedAlgorithmException e) {
            throw new ParseException("Unknown hash algorithm: " + e.getMessage(), 0);
        }
    }

    /** The ATSHashIndexV3 in archive time stamp V3 number archiveIndex of entry idx. */
    private AsnSequence hashIndex(int idx, int archiveIndex) throws ParseException {
        // The range is checked against the archive time stamps read from the signature.
        TimeStampToken[] archiveTimeStamps = getArchiveTimeStamps(idx);
        if (archiveIndex < 0 || archiveIndex >= archiveTimeStamps.length) {
            throw new ParseException("Signature entry " + idx + " has no archive time stamp " + archiveIndex, 0);
        }
        // The hash index is an unsigned attribute of signer 0 inside the time stamp token's
        // SignedData; its first value is used.
        AsnSequence values = archiveTimeStamps[archiveIndex].getSignedData().getUnsignedAttribute(0, ATS_HASH_INDEX_V3);
        if (values == null) {
            throw new ParseException("Archive time stamp " + archiveIndex + " carries no ats-hash-index-v3", 0);
        }
        return (AsnSequence) values.get(0);
    }

    @Override
    public boolean isHashIndexValid(int idx, int archiveIndex) throws ParseException, IOException {
        AsnSequence index = hashIndex(idx, archiveIndex);
        // hashIndAlgorithm is left out for its default, SHA-256
        int offset = index.size() > 3 ? 1 : 0;
        Asn1ObjectId algorithm = offset == 1 ? new AlgorithmIdentifier((AsnSequence) index.get(0)).getAlgorithm()
                : Asn1ObjectId.of("2.16.840.1.101.3.4.2.1");
        SignedData sd = signedData(idx);
        List<byte[]> attributes = new ArrayList<>();
        AsnSequence info = sd.getSignerInfo(signer(idx));
        // The unsigned attributes are the [1] tagged field at the end of the SignerInfo; without
        // it the attribute list stays empty.
        Asn1Object last = info.get(info.size() - 1);
        if (last instanceof Asn1TaggedObject && ((Asn1TaggedObject) last).getTag() == 1) {
            for (Asn1Object attribute : (AsnSequence) ((Asn1TaggedObject) last).getObject(17)) {
                attributes.add(attribute.getEncoded());
            }
        }
        // These lists pair in order with the three hash lists of the index: SignedData elements 0
        // and 1, then the unsigned attributes.
        List<List<byte[]>> present = List.of(sd.getEncodedElements(0), sd.getEncodedElements(1), attributes);
        for (int k = 0; k < 3; k++) {
            // Hashes are compared as ByteKey values so the set matches on byte content.
            Set<ByteKey> hashes = new HashSet<>();
            for (byte[] element : present.get(k)) {
                hashes.add(new ByteKey(digest(algorithm, element)));
            }
            // Every listed hash must match some present element; extra present elements are
            // allowed, so an index listing 2 hashes matches a SignedData with 3 elements when both
            // are found.
            for (Asn1Object listed : (AsnSequence) index.get(offset + k)) {
                if (!hashes.contains(new ByteKey(((Asn1OctetString) listed).getOctets()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The message imprint of an archive time stamp V3 (ETSI EN 319 122-1): the hash of eContentType, the hash of the
     * content, the signer info's fields but the unsigned attributes, and the time stamp's ATSHashIndexV3.
     */
    @Override
    public byte[] computeDocumentHash(int archiveIndex, byte[] content, int idx) throws ParseException, IOException {
        AsnSequence index = hashIndex(idx, archiveIndex);
        // The archive time stamp's own hash algorithm is used, not the one named in the hash
        // index.
        Asn1ObjectId algorithm = getArchiveTimeStamps(idx)[archiveIndex].getHashAlgorithm().getAlgorithm();
        SignedData sd = signedData(idx);
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // The order of these inputs is part of the imprint; changing it gives a different hash.
        input.writeBytes(sd.getContentType().getEncoded());
        input.writeBytes(digest(algorithm, content));
        for (Asn1Object field : sd.getSignerInfo(signer(idx))) {
            // Every SignerInfo field is included except the [1] unsigned attributes.
            if (!(field instanceof Asn1TaggedObject && ((Asn1TaggedObject) field).getTag() == 1)) {
                input.writeBytes(field.getEncoded());
            }
        }
        // The hash index is appended last, in its encoded form.
        input.writeBytes(index.getEncoded());
        return digest(algorithm, input.toByteArray());
    }

    /**
     * The OCSP responses of entry idx: one set for it, those of the PDF revocation archive and of the CAdES
     * revocation values.
     */
    private List<byte[]> ocspResponses(int idx) throws ParseException, IOException {
        List<byte[]> found = new ArrayList<>();
        // A response set through setResponse is listed first.
        if (responses.containsKey(idx)) {
            found.add(responses.get(idx).getEncoded());
        }
        SignedData sd = signedData(idx);
        // The PDF archive is a signed attribute and the CAdES values an unsigned one; either may
        // be missing.
        for (AsnSequence values : new AsnSequence[] { sd.getSignedAttribute(signer(idx), REVOCATION_INFO_ARCHIVAL),
                sd.getUnsignedAttribute(signer(idx), REVOCATION_VALUES) }) {
            if (values == null) {
                continue;
            }
            for (Asn1Object field : (AsnSequence) values.get(0)) {
                // Within the first value, only the [1] tagged field is read, and each element of
                // it is taken as an encoded OCSP response.
                if (field instanceof Asn1TaggedObject && ((Asn1TaggedObject) field).getTag() == 1) {
                    for (Asn1Object response : (AsnSequence) ((Asn1TaggedObject) field).getObject()) {
                        found.add(response.getEncoded());
                    }
                }
            }
        }
        return found;
    }

    @Override
    public byte[] findOcspResponse(byte[] encodedKey, int idx) throws ParseException, IOException {
        // Candidates are the certificates the SignedData carries plus the signer's certificate.
        List<CertificateParser> certs = new ArrayList<>(Arrays.asList(getCertificates(idx)));
        certs.add(getCertificate(idx));
        for (CertificateParser cert : certs) {
            // A candidate is chosen by its encoded public key.
            if (!Arrays.equals(cert.getEncodedKey(), encodedKey)) {
                continue;
            }
            for (byte[] response : ocspResponses(idx)) {
                for (OcspSingleStatus status : new OcspBasicResponse(response).getResponses()) {
                    OcspCertId id = status.getCertId();
                    // A response matches when its cert id has the candidate's serial number and
                    // the hash of the candidate's issuer name, computed with the algorithm that
                    // the cert id names; the first such response is returned.
                    if (id.getSerialNumber().equals(cert.getSerialNumber()) && Arrays.equals(id.getIssuerNameHash(),
                            digest(id.getHashAlgorithm().getAlgorithm(), cert.getIssuer().getEncoded()))) {
                        return response;
                    }
                }
            }
        }
        // Null when no candidate has the key or no response names it.
        return null;
    }

    @Override
    public String[] getNotices(int idx) throws ParseException, IOException {
        // Null means no policy attribute; an empty array means an implied policy.
        AsnSequence values = signedData(idx).getSignedAttribute(signer(idx), SIGNATURE_POLICY);
        if (values == null) {
            return null;
        }
        if (!(values.get(0) instanceof AsnSequence)) {
            // signaturePolicyImplied
            return new String[0];
        }
        AsnSequence policy = (AsnSequence) values.get(0);
        List<String> notices = new ArrayList<>();
        // The policy identifier as a dotted string always comes first.
        notices.add(((Asn1ObjectId) policy.get(0)).getIdString());
        // Qualifiers are optional and are only present when the policy has more than two fields.
        if (policy.size() > 2) {
            for (Asn1Object qualifierInfo : (AsnSequence) policy.get(2)) {
                // The qualifier value is the second field of each qualifier info.
                Asn1Object qualifier = ((AsnSequence) qualifierInfo).get(1);
                // an SPUserNotice holds an optional noticeRef sequence and its explicit text
                for (Asn1Object part : qualifier instanceof AsnSequence ? (AsnSequence) qualifier : List.of(qualifier)) {
                    // Nested sequences such as a notice reference are skipped; any other part, a
                    // URI qualifier included, is decoded as UTF-8 text.
                    if (!(part instanceof AsnSequence)) {
                        notices.add(new String(part.getContent(), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return notices.toArray(new String[0]);
    }
}
