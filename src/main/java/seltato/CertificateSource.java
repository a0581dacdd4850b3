package seltato;

/**
 * A source of cached revocation information for certificates, such as the {@link OcspResponseCache}.
 */
public interface CertificateSource {

    /**
     * Returns the cached status for the OCSP request or key, null if none is cached.
     */
    OcspCacheEntry getCacheEntry(byte[] ocspRequestBytes);

    default OcspCacheEntry findCacheEntry(byte[] ocspRequestBytes) {
        return getCacheEntry(ocspRequestBytes);
    }
}
