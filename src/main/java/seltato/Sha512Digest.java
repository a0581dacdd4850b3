package seltato;

import java.util.Date;

/**
 * SHA-512 hash function.
 */
public class Sha512Digest extends HashAlgorithm {

    private static Date validUntil;

    public Sha512Digest() {
        super("SHA-512", Asn1ObjectId.of("2.16.840.1.101.3.4.2.3").getEncoded(), Asn1ObjectId.of("1.2.840.113549.1.1.13").getEncoded(), "http://www.w3.org/2001/04/xmlenc#sha512");
    }

    /**
     * Sets the end of the suitability of SHA-512, as the algorithm catalog gives it.
     */
    public static synchronized void setValidUntil(Date date) {
        validUntil = date;
    }

    @Override
    protected Date getValidUntil() {
        synchronized (Sha512Digest.class) {
            return validUntil;
        }
    }
}
