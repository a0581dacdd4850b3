package seltato;

import java.util.Date;

/**
 * SHA-1 hash function.
 */
public class CipherDigest extends HashAlgorithm {

    private static Date validUntil;

    public CipherDigest() {
        super("SHA-1", Asn1ObjectId.of("1.3.14.3.2.26").getEncoded(), Asn1ObjectId.of("1.2.840.113549.1.1.5").getEncoded(), "http://www.w3.org/2000/09/xmldsig#sha1");
    }

    /**
     * Sets the end of the suitability of SHA-1, as the algorithm catalog gives it.
     */
    public static synchronized void setValidUntil(Date date) {
        validUntil = date;
    }

    @Override
    protected Date getValidUntil() {
        synchronized (CipherDigest.class) {
            return validUntil;
        }
    }
}
