package seltato;

/**
 * Binds a card session to a key in a keystore file or in key bytes, and names that key by its
 * alias.
 */
public class CertificateKeystore extends CardSession {

    private String keyName;

    /**
     * Constructor for the {@link CertificateKeystore}.
     *
     * @param filename The filename of the keystore
     * @param alias The alias of the private key.
     * @param password The private keys password.
     * @param options The options (e.g. for the timestamp server).
     * @throws ServiceException A service error occured.
     */
    public CertificateKeystore(CertOptionsProvider options, String filename, String alias, String password) throws ServiceException {
        // Set before initialisation, so getKeyName and getDecodedKey already return the alias if
        // initKeystore calls them.
        keyName = alias;
        // Needs a current RequestContext instance for the config and time source. Without one,
        // construction cannot proceed.
        initKeystore(options, filename, password, RequestContext.getInstance().getConfig(), RequestContext.getTimeSource());
    }

    /**
     * Constructor for the {@link CertificateKeystore}.
     *
     * @param certFileContent The private/public key as a p12 file or a private key.
     * @param certChainFileContent The certification chain for the private key
     * @param alias The alias of the private key
     * @param password The password for the private key
     * @param encryptPassword The encryption password for the private for the private key
     * @param isPem True to define that the private key is PEM format.
     * @throws ServiceException A service error occured.
     */
    public CertificateKeystore(byte[] certFileContent, byte[] certChainFileContent, String alias, String password, String encryptPassword, boolean isPem) throws ServiceException{
        // Assigned first for the same reason as in the file-based constructor.
        keyName = alias;
        initKeystoreContent(certFileContent, certChainFileContent, password, encryptPassword, isPem, RequestContext.getInstance().getConfig(), RequestContext.getTimeSource());
    }

    @Override
    protected String getDecodedKey() {
        // Decodes the alias on every call. The stored keyName stays in its raw form.
        return CryptoUtils.decode(keyName);
    }

    @Override
    protected String getKeyName() {
        return keyName;
    }
}
