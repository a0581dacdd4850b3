package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a CMS SignedData (PKCS#7): each signer info is one entry. The other readers of ReaderFactory build on the
 * hooks of this class: an entry has a SignedData, a signer in it and the content it signs.
 */
public class CmsSignatureData implements EntryReader {

    /** id-aa-ets-archiveTimestampV3 (ETSI EN 319 122-1) */
    private static final byte[] ARCHIVE_TIME_STAMP_V3 = Asn1ObjectId.of("0.4.0.1733.2.4").getEncoded();

    protected final byte[] data;
    private final SignedData signedData;
    private CertificateParser certificateParser;
    private final Map<Integer, Certificate> certificates = new HashMap<>();
    private final Map<Integer, List<TimeStampToken>> addedTimeStamps = new HashMap<>();
    private final Map<Integer, OcspBasicResponse> responses = new HashMap<>();
    private int position;

    public CmsSignatureData(byte[] data) throws ParseException {
        this(data, new SignedData(data));
    }

    protected CmsSignatureData(byte[] data, SignedData signedData) {
        this.data = data;
        this.signedData = signedData;
    }

    /** Returns whether the signed content is held in the SignedData, false for a detached signature. */
    public boolean isContentIncluded() {
        return signedData != null && signedData.getSignedContent() != null;
    }

    protected void checkIndex(int idx) throws ParseException {
        if (idx < 0 || idx >= getCount()) {
            throw new ParseException("No signature entry " + idx, 0);
        }
    }

    /** The SignedData of entry idx. */
    protected SignedData signedData(int idx) throws ParseException {
        checkIndex(idx);
        return signedData;
    }

    /** The signer of entry idx within its SignedData. */
    protected int signer(int idx) {
        return idx;
    }

    /** The content that entry idx signs, null for a detached signature. */
    protected byte[] content(int idx) throws ParseException {
        return signedData(idx).getSignedContent();
    }

    /** The encoded signature of entry idx. */
    protected byte[] container(int idx) throws ParseException {
        checkIndex(idx);
        return data;
    }

    @Override
    public int getCount() {
        return signedData == null ? 0 : signedData.getSignerCount();
    }

    @Override
    public boolean verifyWithData(int idx, byte[] data, Date when, boolean checkRevocation, List<Certificate2> certs)
            throws IOException, ParseException, CertificateValidationException {
        return check(idx, data, when, new ArrayList<>());
    }

    /** Checks the signature of entry idx over data, or over its own content for null; reasons go to errors. */
    protected boolean check(int idx, byte[] data, Date when, List<String> errors)
            throws IOException, ParseException, CertificateValidationException {
        SignedData sd = signedData(idx);
        if (certificates.containsKey(idx) || certificateParser != null) {
            CertificateParser cert = getCertificate(idx);
            Date time = when != null ? when : getDate(idx) != null ? getDate(idx) : new Date();
            if (time.before(cert.getNotBefore()) || time.after(cert.getNotAfter())) {
                errors.add("The certificate of " + cert.getSubject().toDisplayString() + " is not valid at " + time);
                return false;
            }
        }
        return sd.verify(signer(idx), data != null ? data : content(idx), when, true, true, errors);
    }

    @Override
    public boolean verifyWithValidator(int idx, Date when, CertificateChainValidator validator, boolean crl,
            boolean ocsp, List<Certificate2> certs) throws IOException, ParseException, CertificateValidationException {
        List<String> reasons = new ArrayList<>();
        if (!check(idx, null, when, reasons)) {
            return false;
        }
        Date time = when != null ? when : getDate(idx) != null ? getDate(idx) : new Date();
        return validator.validateCertificateWithResults(getCertificate(idx), time, reasons, new ArrayList<>(), null,
                certs, false, false, false, true) == 1;
    }

    @Override
    public boolean verifyDigest(int idx, byte[] data, TimestampDigest digest, byte[] signature, Date when,
            Date providedTime, boolean isSeal, List<Certificate2> certificates)
            throws IOException, ParseException, CertificateValidationException {
        byte[] hash = signature != null ? signature : digest != null ? digest.getDigestValue() : null;
        byte[] covered = data != null ? data : getSignature(idx);
        Date at = providedTime != null ? providedTime : when;
        for (TimeStampToken token : getTimeStamps(idx)) {
            if (token.verify(covered, hash, at, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    certificates, 0, at == null, true)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCertificateParser(CertificateParser parser) {
        this.certificateParser = parser;
    }

    /** The signer's certificate: one set for the entry, else the one the signature carries, else the parser set. */
    @Override
    public CertificateParser getCertificate(int idx) throws ParseException {
        Certificate set = certificates.get(idx);
        if (set instanceof CertificateParser) {
            return (CertificateParser) set;
        }
        try {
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
        certificates.put(idx, cert);
    }

    @Override
    public Date getDate(int idx) throws ParseException {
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
        return getCertificate(idx).getSerialNumber().toString(16);
    }

    @Override
    public String getHash(int idx) throws ParseException {
        return HexEncoder.toHex(getDigest(idx));
    }

    @Override
    public String[] getNames(int idx) {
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
        return getName(idx) + (date == null ? "" : ", " + date);
    }

    @Override
    public List<AttributeCertificate> getAttributes(CertificateParser cert, int idx) throws ParseException {
        checkIndex(idx);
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
            return check(idx, null, null, new ArrayList<>());
        } catch (IOException | ParseException | CertificateValidationException e) {
            return false;
        }
    }

    /** The time of the first signature time stamp, else the signing time. */
    @Override
    public Date getTime(int idx) {
        TimeStampToken[] timeStamps = getTimeStamps(idx);
        try {
            return timeStamps.length > 0 ? timeStamps[0].getGenerationTime() : getDate(idx);
        } catch (ParseException e) {
            return null;
        }
    }

    private TimeStampToken[] unsignedTimeStamps(int idx, byte[] oid) {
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

    @Override
    public TimeStampToken[] getTimeStamps(int idx) {
        List<TimeStampToken> tokens = new ArrayList<>(List.of(unsignedTimeStamps(idx, Asn1ObjectId.SIGNATURE_TIME_STAMP)));
        tokens.addAll(addedTimeStamps.getOrDefault(idx, new ArrayList<>()));
        return tokens.toArray(new TimeStampToken[0]);
    }

    @Override
    public TimeStampToken[] getArchiveTimeStamps(int idx) {
        return unsignedTimeStamps(idx, ARCHIVE_TIME_STAMP_V3);
    }

    /** The signature time stamps followed by the archive time stamps. */
    @Override
    public TimeStampToken[] getTimeStampChain(int idx) {
        List<TimeStampToken> chain = new ArrayList<>(List.of(getTimeStamps(idx)));
        chain.addAll(List.of(getArchiveTimeStamps(idx)));
        return chain.toArray(new TimeStampToken[0]);
    }

    @Override
    public void setTimeStamp(TimeStampToken tst, int idx) throws ParseException {
        checkIndex(idx);
        addedTimeStamps.put(idx, new ArrayList<>(List.of(tst)));
    }

    @Override
    public void addTimeStamp(TimeStampToken ts, int idx) throws ParseException {
        checkIndex(idx);
        addedTimeStamps.computeIfAbsent(idx, k -> new ArrayList<>()).add(ts);
    }

    @Override
    public TimeStampInfo getTimeStampInfo(int idx) throws ParseException {
        TimeStampToken[] timeStamps = getTimeStamps(idx);
        if (timeStamps.length == 0) {
            throw new ParseException("Signature entry " + idx + " carries no time stamp", 0);
        }
        return timeStamps[0].getTimeStampInfo();
    }

    @Override
    public boolean checkRange(int idx, int safe) throws ParseException {
        return idx >= 0 && idx < Math.min(getCount(), safe);
    }

    @Override
    public EncryptionContext getEncryptionContext() throws ParseException {
        throw new ParseException("Signed data carries no encrypted content", 0);
    }

    @Override
    public byte[] decrypt(int idx, byte[] p, int offset) throws ParseException {
        checkIndex(idx);
        return getEncryptionContext().decrypt(p, offset);
    }

    @Override
    public byte[] decryptWith(EncryptionContext encCtx, byte[] p, int offset) throws ParseException {
        return encCtx.decrypt(p, offset);
    }

    /** Whether entry i was changed after reading: a certificate, time stamp or OCSP response set for it. */
    @Override
    public boolean isMarked(int i) {
        return certificates.containsKey(i) || addedTimeStamps.containsKey(i) || responses.containsKey(i);
    }

    @Override
    public void setResponse(OcspBasicResponse response, int idx) throws ParseException {
        checkIndex(idx);
        responses.put(idx, response);
    }

    /** The hash of the signature value with the digest algorithm of entry idx, as a signature time stamp covers it. */
    @Override
    public byte[] transform(byte[] signature, int idx) {
        try {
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
            return CertificateVerifierFactory.create(signedData(idx).getDigestAlgorithm(signer(idx)).getAlgorithm());
        } catch (CertificateException2 e) {
            throw new ParseException("Unknown hash algorithm: " + e.getMessage(), 0);
        }
    }

    /** The message digest attribute of entry idx, else the hash of its content. */
    @Override
    public byte[] getDigest(int idx) throws ParseException {
        AsnSequence messageDigest = signedData(idx).getSignedAttribute(signer(idx), Asn1ObjectId.MESSAGE_DIGEST);
        try {
            if (messageDigest != null) {
                return ((Asn1OctetString) messageDigest.get(0)).getOctets();
            }
        } catch (IOException e) {
            throw new ParseException("Invalid message digest: " + e.getMessage(), 0);
        }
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
        certificates.clear();
        addedTimeStamps.clear();
        responses.clear();
    }

    @Override
    public Integer getVersion() {
        return signedData == null ? null : signedData.getVersion();
    }
}
