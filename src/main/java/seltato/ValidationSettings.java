package seltato;

import java.util.List;

/**
 * The settings of certificate chain validations that the program sets once: how issuer certificates are downloaded
 * from AIA URLs, where the list of root CAs is read from, and further trusted certificates.
 */
public class ValidationSettings {

    private static ValidationSettings instance;

    private final ConnectionSettings connectionSettings;
    private final int retryCount;
    private final int maxAttempts;
    private final IconSource caSource;
    private final List<byte[]> trustedCertificates;

    public ValidationSettings(ConnectionSettings connectionSettings, int retryCount, int maxAttempts, IconSource caSource,
            List<byte[]> trustedCertificates) {
        this.connectionSettings = connectionSettings;
        this.retryCount = retryCount;
        this.maxAttempts = maxAttempts;
        this.caSource = caSource;
        this.trustedCertificates = trustedCertificates;
    }

    /**
     * @return the settings in force, null where the program has set none
     */
    public static ValidationSettings getInstance() {
        return instance;
    }

    public static void setInstance(ValidationSettings settings) {
        instance = settings;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public IconSource getCaSource() {
        return caSource;
    }

    public List<byte[]> getTrustedCertificates() {
        return trustedCertificates;
    }
}
