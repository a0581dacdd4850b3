package seltato;

import java.io.IOException;

/**
 * Decides whether the certificate chain that a TLS peer sends is trusted for the host.
 */
@FunctionalInterface
public interface ChainValidator {

    /**
     * @param chain the peer's certificate first
     * @param host the host name the peer must be certified for, null to skip that check
     * @throws IOException if the chain is not trusted
     */
    void validate(CertificateParser[] chain, String host) throws IOException;
}
