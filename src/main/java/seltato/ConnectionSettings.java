package seltato;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

/**
 * How an outgoing HTTP or mail connection is made: the random source of its TLS handshakes, the
 * client key (a sign unit or the server's TLS client certificate), the trusted certificates, the
 * HTTP proxy (config keys http.proxy.host, http.proxy.port, http.proxy.credentials) and how long
 * TLS sessions stay cached. One instance that is reused keeps its TLS context and so its sessions.
 */
public class ConnectionSettings implements TlsClientContextProvider
{
	private final Random random;
	private KeyManager[] keyManagers;
	private TrustManager[] trustManagers;
	private String[] protocols;
	private String proxyHost;
	private int proxyPort;
	private String proxyCredentials;
	private long sessionCacheSeconds;
	private SSLContext sslContext;

	public ConnectionSettings(Random random)
	{
		this.random = random;
	}

	public ConnectionSettings(RequestContext context)
	{
		this(RequestContext.getRandom());
		trustManagers = context.getTrustManagers();
		protocols = context.getProtocols();
		ConfigProperties config = context.getConfig();
		proxyHost = config.get("http.proxy.host", null);
		proxyPort = config.getInt("http.proxy.port", 0);
		proxyCredentials = config.get("http.proxy.credentials", null);
	}

	/** A copy of the settings whose TLS sessions are cached for the given seconds. */
	public ConnectionSettings(ConnectionSettings settings, long sessionCacheSeconds)
	{
		this(settings.random);
		keyManagers = settings.keyManagers;
		trustManagers = settings.trustManagers;
		protocols = settings.protocols;
		proxyHost = settings.proxyHost;
		proxyPort = settings.proxyPort;
		proxyCredentials = settings.proxyCredentials;
		this.sessionCacheSeconds = sessionCacheSeconds;
	}

	/** Authenticates the connection with the key of a sign unit. */
	public synchronized void setSignUnitAdapter(X509KeyManager signUnitAdapter)
	{
		keyManagers = new KeyManager[] { signUnitAdapter };
		sslContext = null;
	}

	/** Authenticates the connection with the server's TLS client certificate. */
	public void setClientCertificateProvider(X509KeyManager clientCertificateProvider)
	{
		setSignUnitAdapter(clientCertificateProvider);
	}

	@Override
	public KeyManager[] getKeyManagers()
	{
		return keyManagers;
	}

	/** The trust managers, or null for the JDK's default trust store. */
	@Override
	public TrustManager[] getTrustManagers()
	{
		return trustManagers;
	}

	@Override
	public String[] getProtocols()
	{
		return protocols;
	}

	/** The proxy host, or null to connect directly. */
	public String getProxyHost()
	{
		return proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	/** The proxy of HTTP connections, {@link java.net.Proxy#NO_PROXY} to connect directly. */
	public java.net.Proxy getProxy()
	{
		return proxyHost == null ? java.net.Proxy.NO_PROXY
				: new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(proxyHost, proxyPort));
	}

	/** "user:password" for the proxy, or null. */
	public String getProxyCredentials()
	{
		return proxyCredentials;
	}

	/** The TLS context of these settings; it is built once and keeps its session cache. */
	public synchronized SSLContext getSslContext() throws GeneralSecurityException
	{
		if (sslContext == null)
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, trustManagers, random instanceof SecureRandom ? (SecureRandom) random : null);
			if (sessionCacheSeconds > 0)
				context.getClientSessionContext().setSessionTimeout((int) Math.min(sessionCacheSeconds, Integer.MAX_VALUE));
			sslContext = context;
		}
		return sslContext;
	}
}
