package seltato;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * A hash function with its identifiers. The digest itself is computed by the JDK's provider.
 */
public abstract class HashAlgorithm {

    private final MessageDigest messageDigest;
    private final String name;
    private final byte[] oid;
    private final byte[] signatureOid;
    private final String uri;

    /**
     * @param name the JDK name of the algorithm, e.g. "SHA-256"
     * @param oid the DER encoded identifier of the hash
     * @param signatureOid the DER encoded identifier of RSA PKCS #1 signatures with this hash
     * @param uri the XML signature identifier of the hash
     */
    protected HashAlgorithm(String name, byte[] oid, byte[] signatureOid, String uri) {
        try {
            this.messageDigest = MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("The JDK has no " + name, e);
        }
        this.name = name;
        this.oid = oid;
        this.signatureOid = signatureOid;
        this.uri = uri;
    }

    /**
     * Returns the end of the suitability of this algorithm as the algorithm catalog sets it, null if not set.
     */
    protected abstract Date getValidUntil();

    public void update(byte[] data) {
        messageDigest.update(data);
    }

    public void update(byte[] data, int offset, int length) {
        messageDigest.update(data, offset, length);
    }

    /**
     * Completes the hash and resets this object for the next one.
     */
    public byte[] digest() {
        return messageDigest.digest();
    }

    public void reset() {
        messageDigest.reset();
    }

    public int getDigestLength() {
        return messageDigest.getDigestLength();
    }

    public int getDigestSize() {
        return getDigestLength();
    }

    public String getAlgorithmName() {
        return name;
    }

    public Asn1ObjectId getAlgorithm() {
        return Asn1ObjectId.of(oid);
    }

    public Asn1ObjectId getAlgorithmId() {
        return getAlgorithm();
    }

    /**
     * Returns the identifier of this hash with NULL parameters.
     */
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(getAlgorithm(), Asn1Null.INSTANCE);
    }

    public Asn1ObjectId getSignatureAlgorithmId() {
        return Asn1ObjectId.of(signatureOid);
    }

    public String getUri() {
        return uri;
    }

    /**
     * Returns the end of the suitability of this algorithm; far in the future when the catalog set none.
     */
    public Date getExpiryDate() {
        Date validUntil = getValidUntil();
        return validUntil == null ? new Date(Long.MAX_VALUE) : validUntil;
    }

    /**
     * Checks that this algorithm was suitable when it was used and, if mustBeValidNow, still is.
     *
     * @param oldestDate the time at which the algorithm was used
     * @param currentDate the time of the check
     * @param keyLength the length of the key used with the hash, -1 if not to be checked
     * @param minKeyLength the minimum key length, -1 if not to be checked
     * @param mustBeValidNow whether the algorithm must be suitable at currentDate too
     * @param reasons receives the reason of a failed check, may be null
     */
    public void checkValidity(Date oldestDate, Date currentDate, int keyLength, int minKeyLength, boolean mustBeValidNow,
            List<VerificationMessage> reasons) throws CertificateValidationException {
        String problem = null;
        Date expiry = getExpiryDate();
        if (oldestDate != null && expiry.before(oldestDate)) {
            problem = name + " was no longer suitable on " + oldestDate + " (until " + expiry + ")";
        } else if (mustBeValidNow && currentDate != null && expiry.before(currentDate)) {
            problem = name + " is no longer suitable since " + expiry;
        } else if (keyLength >= 0 && minKeyLength >= 0 && keyLength < minKeyLength) {
            problem = "Key length " + keyLength + " is below " + minKeyLength;
        }
        if (problem != null) {
            if (reasons != null) {
                reasons.add(new VerificationMessage(0, problem));
            }
            throw new CertificateValidationException(problem);
        }
    }
}
