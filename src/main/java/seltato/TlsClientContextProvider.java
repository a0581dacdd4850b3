package seltato;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Supplies what a TLS client connection (e.g. LDAPS) needs: the client key managers (null for no
 * client certificate), the trust managers and the enabled protocols.
 */
public interface TlsClientContextProvider
{
	KeyManager[] getKeyManagers();

	TrustManager[] getTrustManagers();

	String[] getProtocols();
}
