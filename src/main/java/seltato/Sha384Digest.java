package seltato;

import java.util.Date;

/**
 * SHA-384 hash function.
 */
public class Sha384Digest extends HashAlgorithm {

    private static Date validUntil;

    public Sha384Digest() {
        super("SHA-384", Asn1ObjectId.of("2.16.840.1.101.3.4.2.2").getEncoded(), Asn1ObjectId.of("1.2.840.113549.1.1.12").getEncoded(), "http://www.w3.org/2001/04/xmldsig-more#sha384");
    }

    /**
     * Sets the end of the suitability of SHA-384, as the algorithm catalog gives it.
     */
    public static synchronized void setValidUntil(Date date) {
        validUntil = date;
    }

    @Override
    protected Date getValidUntil() {
        synchronized (Sha384Digest.class) {
            return validUntil;
        }
    }
}
