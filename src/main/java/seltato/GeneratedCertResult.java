package seltato;

/**
 * A certificate that the PKI issued: its label in the certificate store, the certificate and, for a soft key made
 * with it, the PKCS#12 container of the key and its password.
 */
public class GeneratedCertResult {

    private final String certStoreLabel;
    private final byte[] certificate;
    private final byte[] softPkcs12;
    private final String softKeyPassword;

    public GeneratedCertResult(String certStoreLabel, byte[] certificate) {
        this(certStoreLabel, certificate, null);
    }

    public GeneratedCertResult(String certStoreLabel, byte[] certificate, byte[] softPkcs12) {
        this(certStoreLabel, certificate, softPkcs12, null);
    }

    public GeneratedCertResult(String certStoreLabel, byte[] certificate, byte[] softPkcs12, String softKeyPassword) {
        this.certStoreLabel = certStoreLabel;
        this.certificate = certificate;
        this.softPkcs12 = softPkcs12;
        this.softKeyPassword = softKeyPassword;
    }

    public String getCertStoreLabel() {
        return certStoreLabel;
    }

    /**
     * Returns the DER encoded certificate, null if only the soft key container holds it.
     */
    public byte[] getCertificate() {
        return certificate;
    }

    /**
     * Returns the PKCS#12 container of a soft key, null for a certificate alone.
     */
    public byte[] getSoftPkcs12() {
        return softPkcs12;
    }

    /**
     * Returns the password of the PKCS#12 container, null where only the caller holds it.
     */
    public String getSoftKeyPassword() {
        return softKeyPassword;
    }
}
