package seltato;

import java.util.Date;

/**
 * SHA-256 hash function.
 */
public class Sha256Digest extends HashAlgorithm {

    private static Date validUntil;

    public Sha256Digest() {
        super("SHA-256", Asn1ObjectId.of("2.16.840.1.101.3.4.2.1").getEncoded(), Asn1ObjectId.of("1.2.840.113549.1.1.11").getEncoded(), "http://www.w3.org/2001/04/xmlenc#sha256");
    }

    /**
     * Sets the end of the suitability of SHA-256, as the algorithm catalog gives it.
     */
    public static synchronized void setValidUntil(Date date) {
        validUntil = date;
    }

    public byte[] getDigestBytes() {
        return digest();
    }

    @Override
    protected Date getValidUntil() {
        synchronized (Sha256Digest.class) {
            return validUntil;
        }
    }
}
