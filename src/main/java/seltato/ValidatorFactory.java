package seltato;

import java.sql.Connection;

/**
 * Makes the validators that a signature verification uses: certificate chain validators and OCSP validators.
 */
public interface ValidatorFactory {

    /**
     * @param chainId selects the trust settings of the validation
     */
    CertificateChainValidator getChainValidator(Long chainId, Connection connection);

    OcspValidator getRevocationChecker(Connection connection);

    /**
     * Whether revocation information comes from a cache.
     */
    boolean usesCache();

    /**
     * Whether revocation information may be fetched online.
     */
    boolean isOnline();

    default CertificateChainValidator createChainValidator(Long chainId, Connection connection) {
        return getChainValidator(chainId, connection);
    }

    default OcspValidator createOcspValidator(Connection connection) {
        return getRevocationChecker(connection);
    }

    default boolean isOnlineAllowed() {
        return isOnline();
    }

    /**
     * Whether a chain whose issuer was not found may be checked once more: with cached revocation information.
     */
    default boolean isRetryAllowed() {
        return usesCache();
    }

    default OcspValidator getRevocationChecker() {
        return getRevocationChecker(null);
    }
}
