package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A time stamp token (RFC 3161): a ContentInfo holding a SignedData whose content is the TSTInfo and whose one signer
 * is the time stamp unit.
 */
public class TimestampToken extends Asn1Object {

    private final AsnSequence contentInfo;
    private final SignedData signedData;
    private final TimeStampInfo info;

    public TimestampToken(AsnSequence contentInfo) throws ParseException {
        this.contentInfo = contentInfo;
        try {
            if (!((Asn1ObjectId) contentInfo.get(0)).matches(Asn1ObjectId.SIGNED_DATA)) {
                throw new ParseException("A time stamp token holds a SignedData", 0);
            }
            signedData = new SignedData((AsnSequence) ((Asn1TaggedObject) contentInfo.get(1)).getObject(), true);
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid time stamp token: " + e, 0);
        }
        signedData.parse();
        if (!signedData.getContentType().matches(Asn1ObjectId.TST_INFO) || signedData.getSignedContent() == null) {
            throw new ParseException("The SignedData of a time stamp token holds a TSTInfo", 0);
        }
        info = new TimeStampInfo(signedData.getSignedContent());
        if (signedData.getSignerCount() > 0) {
            try {
                info.setExpiryTime(signedData.getSignerCertificate(0).getNotAfter());
            } catch (ParseException e) {
                Log.debug("The time stamp token does not carry the certificate of its unit: " + e.getMessage());
            }
        }
    }

    public TimestampToken(InputStream in) throws ParseException, IOException {
        this(sequence(Asn1Parser.parse(in)));
    }

    public TimestampToken(TimestampToken other) throws ParseException {
        this(other.contentInfo);
    }

    private static AsnSequence sequence(Asn1Object obj) throws ParseException {
        if (!(obj instanceof AsnSequence)) {
            throw new ParseException("A time stamp token is a SEQUENCE", 0);
        }
        return (AsnSequence) obj;
    }

    /**
     * Returns the certificate of the time stamp unit.
     */
    public CertificateParser getSignerCertificate() throws ParseException {
        return signedData.getSignerCertificate(0);
    }

    public CertificateParser getSigner() throws ParseException {
        return getSignerCertificate();
    }

    public SignedData getSignedData() {
        return signedData;
    }

    public TimeStampInfo getTimeStampInfo() {
        return info;
    }

    public Date getGenerationDate() {
        return info.getGenerationTime();
    }

    public Date getGenerationTime() {
        return getGenerationDate();
    }

    public Date getTime() {
        return getGenerationDate();
    }

    /**
     * Returns the DER encoding of the token.
     */
    public byte[] getTokenBytes() {
        return contentInfo.getEncoded();
    }

    /**
     * Returns the hash algorithm of the message imprint.
     */
    public AlgorithmIdentifier getHashAlgorithm() throws ParseException {
        return info.getMessageImprint().getHashAlgorithm();
    }

    public AlgorithmIdentifier getDigestAlgorithm() throws ParseException {
        return getHashAlgorithm();
    }

    /**
     * Returns the signature algorithm of the time stamp unit.
     */
    public AlgorithmIdentifier getSignatureAlgorithm() throws ParseException {
        return signedData.getSignatureAlgorithm(0);
    }

    /**
     * Returns the hash of the token's encoding with the hash algorithm of its message imprint, which a later time
     * stamp covers.
     */
    public byte[] getDigest() throws ParseException {
        try {
            return info.getMessageImprint().computeHash(getTokenBytes());
        } catch (UnsupportedAlgorithmException e) {
            throw new ParseException("Unknown hash algorithm of the time stamp: " + e.getMessage(), 0);
        }
    }

    /**
     * Returns true if the message imprint is hash.
     */
    public boolean matchesHash(byte[] hash) throws ParseException {
        return hash != null && MessageDigest.isEqual(hash, info.getMessageImprint().getHashedMessage());
    }

    /**
     * Checks the time stamp at the reference time at: it covers the hash (or, for a null hash, the data hashed with
     * the imprint's algorithm), the unit's signature matches, the imprint's hash is still suitable at that time, and
     * the unit's certificate chain validates.
     *
     * @param cv validates the unit's certificate chain, null to skip that check
     * @param errors receives the reasons of a failed check
     * @param stacktraces receives the details of exceptions
     * @param results receives the result of the chain validation
     * @param certificates receives the details of the checked certificates
     * @param flags for a non-zero value the unit's certificate is validated at the generation time instead of at
     * @param contemporary whether the reference time is the generation time
     * @param aligned whether a failed imprint comparison is reported as an error
     */
    public boolean verify(byte[] data, byte[] hash, Date at, CertificateChainValidator cv, List<String> errors,
            List<String> stacktraces, List<Integer> results, List<VerificationMessage> certificates, int flags,
            boolean contemporary, boolean aligned) {
        return check(data, hash, contemporary ? getGenerationDate() : at, cv, errors, stacktraces, results, certificates,
                flags != 0, aligned);
    }

    /**
     * As {@link #verify}, with the algorithm of the time stamp reported into algOids and algOidParams.
     *
     * @param level for a non-zero value the unit's certificate is validated at the generation time instead of at
     * @param ignoreTsaCrls whether the chain validation of the unit's certificate is skipped, as revocation
     *        information for it is not to be used
     * @param aligned whether a failed imprint comparison is reported as an error
     */
    public boolean validate(byte[] data, byte[] hash, Date at, CertificateChainValidator cv, List<String> algOids,
            List<String> algOidParams, List<VerificationMessage> certificates, List<VerificationMessage> reasons, long level,
            boolean ignoreTsaCrls, boolean aligned) {
        try {
            algOids.add(getHashAlgorithm().getAlgorithm().getIdString());
            algOidParams.add(getSignatureAlgorithm().getAlgorithm().getIdString());
        } catch (ParseException e) {
            reasons.add(new VerificationMessage(0, e.getMessage()));
            return false;
        }
        List<String> errors = new ArrayList<>();
        boolean valid = check(data, hash, at, ignoreTsaCrls ? null : cv, errors, new ArrayList<>(), new ArrayList<>(),
                certificates, level != 0, aligned);
        for (String error : errors) {
            reasons.add(new VerificationMessage(0, error));
        }
        return valid;
    }

    private boolean check(byte[] data, byte[] hash, Date at, CertificateChainValidator cv, List<String> errors,
            List<String> stacktraces, List<Integer> results, List<VerificationMessage> certificates, boolean atGeneration,
            boolean aligned) {
        Date time = at == null ? new Date() : at;
        try {
            byte[] expected = hash != null ? hash : data == null ? null : info.getMessageImprint().computeHash(data);
            if (!matchesHash(expected)) {
                if (aligned) {
                    errors.add("The time stamp of " + getGenerationDate() + " does not cover the hash");
                }
                return false;
            }
            List<String> reasons = new ArrayList<>();
            if (!signedData.verify(0, null, getGenerationDate(), false, false, reasons)) {
                errors.addAll(reasons);
                return false;
            }
            info.getMessageImprint().validateCertificates(getGenerationDate(), time, certificates);
            if (cv != null) {
                List<Certificate> failed = new ArrayList<>();
                int result = cv.validateCertificatePath(signedData.getSignerCertificate(0), atGeneration ? getGenerationDate() : time,
                        errors, new ArrayList<>(), failed, certificates, true, true, false, Boolean.TRUE, false);
                results.add(result);
                if (result != 1) {
                    return false;
                }
            }
            return true;
        } catch (ParseException | IOException | UnsupportedAlgorithmException | CertificateValidationException e) {
            errors.add("The time stamp of " + info.getGenerationTime() + " cannot be verified: " + e.getMessage());
            stacktraces.add(e.toString());
            return false;
        }
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        contentInfo.encode(out);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        return info.toIndentString(ind, newLine);
    }
}
