/*
 * Loads the PKCS#12 store at the path the configuration names, opened with the configured
 * password, and builds a key manager of the platform's default algorithm over it. Every
 * X509KeyManager call is then forwarded unchanged to that manager, so alias choice, certificate
 * chains and private keys all come from the one file read at construction.
 */
package seltato;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * The server's TLS client certificate for its outgoing connections, such as the app's registration
 * and authentication callbacks: the PKCS#12 file and password that the configuration names.
 */
public class ClientCertificateProvider implements X509KeyManager
{
    /**
     * The first key manager the default factory produced; set once in the constructor and never
     * replaced.
     */
    private final X509KeyManager keys;

    public ClientCertificateProvider(RequestContext context, ConfigProperties config) throws GeneralSecurityException, IOException
    {
        String password = config.getTlsClientCertPassword();
        // A missing password becomes an empty char array, and this one array both opens the store
        // and unlocks its key entries.
        char[] secret = password == null ? new char[0] : password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The stream is closed even when load throws; a wrong password or a damaged file makes the
        // constructor fail.
        try (InputStream in = new FileInputStream(config.getTlsClientCert()))
        {
            store.load(in, secret);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The factory unlocks the store's keys with the same secret that opened the store.
        factory.init(store, secret);
        // The cast relies on the default factory giving an X509KeyManager as its first key
        // manager.
        this.keys = (X509KeyManager) factory.getKeyManagers()[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keys.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return keys.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keys.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return keys.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return keys.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return keys.getPrivateKey(alias);
    }
}
