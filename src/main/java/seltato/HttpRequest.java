package seltato;

import java.net.MalformedURLException;
import java.time.Duration;
import java.util.Map;

/**
 * An outgoing HTTP request in the forms its callers build it; HttpClient sends it. The int before the
 * headers is the time in seconds to wait for the answer. The server check is a ChainValidator, the
 * names of the allowed TLS protocols (String[]) or null.
 */
public class HttpRequest extends HttpClient
{
	/** Over the given settings, with the TLS versions between the two minor versions. */
	public HttpRequest(String url, String method, ConnectionSettings settings, int tlsMinVersionMinor, int tlsMaxVersionMinor,
			Object serverCheck, boolean followRedirects, int timeoutSeconds, Map<String, String> headers, byte[] body,
			String contentType, boolean verifyHostname) throws MalformedURLException
	{
		super(url, method, settings, null, null, 0, null, tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck, followRedirects, 0,
				seconds(timeoutSeconds), headers, body, contentType, verifyHostname);
	}

	/** As above; the JDK's client is used whatever useJdkUrlConnection says. */
	public HttpRequest(String url, String method, ConnectionSettings settings, int tlsMinVersionMinor, int tlsMaxVersionMinor,
			Object serverCheck, boolean followRedirects, int timeoutSeconds, Map<String, String> headers, byte[] body,
			String contentType, boolean verifyHostname, boolean useJdkUrlConnection) throws MalformedURLException
	{
		this(url, method, settings, tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck, followRedirects, timeoutSeconds, headers,
				body, contentType, verifyHostname);
	}

	/** Over the given proxy (host null for none), with any TLS version. */
	public HttpRequest(String url, String method, String proxyHost, int proxyPort, String proxyCredentials, Object serverCheck,
			boolean followRedirects, int timeoutSeconds, Map<String, String> headers, byte[] body, String contentType,
			boolean verifyHostname) throws MalformedURLException
	{
		super(url, method, null, null, proxyHost, proxyPort, proxyCredentials, 0, Integer.MAX_VALUE, serverCheck, followRedirects,
				0, seconds(timeoutSeconds), headers, body, contentType, verifyHostname);
	}

	/** A GET without a body, else a POST, over the given proxy. */
	public HttpRequest(String url, String proxyHost, int proxyPort, String proxyCredentials, Object serverCheck,
			boolean followRedirects, int timeoutSeconds, Map<String, String> headers, byte[] body, String contentType,
			boolean verifyHostname) throws MalformedURLException
	{
		this(url, null, proxyHost, proxyPort, proxyCredentials, serverCheck, followRedirects, timeoutSeconds, headers, body,
				contentType, verifyHostname);
	}

	/**
	 * A GET without a body, else a POST, over the given settings with any TLS version, given the
	 * milliseconds to wait for the connection and for the answer (0 or Integer.MAX_VALUE: the seconds).
	 */
	public HttpRequest(String url, ConnectionSettings settings, int connectTimeoutMillis, int readTimeoutMillis, Object serverCheck,
			boolean followRedirects, int timeoutSeconds, Map<String, String> headers, byte[] body, String contentType,
			boolean verifyHostname) throws MalformedURLException
	{
		super(url, null, settings, null, null, 0, null, 0, Integer.MAX_VALUE, serverCheck, followRedirects, connectTimeoutMillis,
				readTimeoutMillis > 0 && readTimeoutMillis < Integer.MAX_VALUE ? Duration.ofMillis(readTimeoutMillis) : seconds(timeoutSeconds),
				headers, body, contentType, verifyHostname);
	}

	private static Duration seconds(int timeoutSeconds)
	{
		return timeoutSeconds > 0 ? Duration.ofSeconds(timeoutSeconds) : null;
	}
}
