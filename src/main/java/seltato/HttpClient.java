package seltato;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One outgoing HTTP request and its answer, sent through the JDK's HTTP client (also where a caller
 * asks for the JDK URL connection instead of another client library: there is only the JDK's).
 * The connection uses the TLS context, client key and proxy of its ConnectionSettings (or the proxy
 * given), the TLS versions between a lowest and a highest minor version (0 = SSL 3.0, 1 = TLS 1.0 ...
 * 4 = TLS 1.3), and a server check: a ChainValidator that decides whether the server's chain is
 * trusted (checking the host name too if asked), or the names of the TLS protocols allowed.
 * The statics send one request and return the answer; an error status throws a ServiceException
 * with that status.
 */
public class HttpClient
{
	private static final String[] TLS_VERSIONS = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

	private final URI uri;
	private final String method;
	private final ConnectionSettings settings;
	private final SSLContext sslContext;
	private final String proxyHost;
	private final int proxyPort;
	private final String proxyCredentials;
	private final int tlsMinVersionMinor;
	private final int tlsMaxVersionMinor;
	private final Object serverCheck;
	private final boolean followRedirects;
	private final int connectTimeoutMillis;
	private final Duration timeout;
	private final Map<String, String> headers;
	private final byte[] body;
	private final String contentType;
	private final boolean verifyHostname;
	private java.net.http.HttpResponse<byte[]> response;

	/**
	 * @param method the HTTP method, null for GET without a body and POST with one
	 * @param settings TLS context, client key and proxy; null for the JDK's defaults
	 * @param sslContext the TLS context to use instead of that of the settings, or null
	 * @param proxyHost the proxy, null for that of the settings
	 * @param serverCheck a ChainValidator, the allowed protocol names (String[]) or null
	 */
	protected HttpClient(String url, String method, ConnectionSettings settings, SSLContext sslContext, String proxyHost,
			int proxyPort, String proxyCredentials, int tlsMinVersionMinor, int tlsMaxVersionMinor, Object serverCheck,
			boolean followRedirects, int connectTimeoutMillis, Duration timeout, Map<String, String> headers, byte[] body,
			String contentType, boolean verifyHostname) throws MalformedURLException
	{
		try
		{
			this.uri = new URI(url);
		}
		catch (Exception e)
		{
			throw new MalformedURLException("Not a URL: " + url);
		}
		if (uri.getScheme() == null || uri.getHost() == null)
			throw new MalformedURLException("Not an absolute URL: " + url);
		this.method = method != null ? method : body == null ? "GET" : "POST";
		this.settings = settings;
		this.sslContext = sslContext;
		boolean ownProxy = proxyHost != null || settings == null;
		this.proxyHost = ownProxy ? proxyHost : settings.getProxyHost();
		this.proxyPort = ownProxy ? proxyPort : settings.getProxyPort();
		this.proxyCredentials = ownProxy ? proxyCredentials : settings.getProxyCredentials();
		this.tlsMinVersionMinor = tlsMinVersionMinor;
		this.tlsMaxVersionMinor = tlsMaxVersionMinor;
		this.serverCheck = serverCheck;
		this.followRedirects = followRedirects;
		this.connectTimeoutMillis = connectTimeoutMillis;
		this.timeout = timeout;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
		this.verifyHostname = verifyHostname;
	}

	public static HttpResponse request(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean followRedirects, boolean useJdkUrlConnection, ConnectionSettings settings, int tlsMinVersionMinor,
			int tlsMaxVersionMinor, Object serverCheck, boolean verifyHostname) throws IOException, ServiceException
	{
		return new HttpClient(url, method, settings, null, null, 0, null, tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck,
				followRedirects, 0, null, headers, body, contentType, verifyHostname).send(true);
	}

	public static HttpResponse send(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean followRedirects, boolean useJdkUrlConnection, ConnectionSettings settings, int tlsMinVersionMinor,
			int tlsMaxVersionMinor, Object serverCheck, boolean verifyHostname) throws IOException, ServiceException
	{
		return request(url, method, headers, body, contentType, followRedirects, useJdkUrlConnection, settings,
				tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck, verifyHostname);
	}

	/** A request over the caller's connection settings where it gives them, else over the server's HTTP settings. */
	public static HttpResponse send(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean followRedirects, boolean useJdkUrlConnection, ConnectionSettings httpSettings, ConnectionSettings settings,
			boolean debug, Object serverCheck, boolean verifyHostname) throws IOException, ServiceException
	{
		if (debug)
			Log.debug("HTTP " + method + " " + url);
		return request(url, method, headers, body, contentType, followRedirects, useJdkUrlConnection,
				settings != null ? settings : httpSettings, 0, Integer.MAX_VALUE, serverCheck, verifyHostname);
	}

	public static HttpResponse sendRequest(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean followRedirects, boolean useJdkUrlConnection, ConnectionSettings settings, int tlsMinVersionMinor,
			int tlsMaxVersionMinor, Object serverCheck, boolean verifyHostname) throws IOException, ServiceException
	{
		return request(url, method, headers, body, contentType, followRedirects, useJdkUrlConnection, settings,
				tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck, verifyHostname);
	}

	/** A request over the given TLS context and the configured proxy. */
	public static HttpResponse sendRequest(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean followRedirects, boolean useJdkUrlConnection, SSLContext sslContext, int tlsMinVersionMinor,
			int tlsMaxVersionMinor, Object serverCheck, boolean verifyHostname) throws IOException, ServiceException
	{
		RequestContext context = RequestContext.getInstance();
		return new HttpClient(url, method, null, sslContext, context.getProxyHost(), context.getProxyPort(),
				context.getProxyCredentials(), tlsMinVersionMinor, tlsMaxVersionMinor, serverCheck, followRedirects, 0, null,
				headers, body, contentType, verifyHostname).send(true);
	}

	/** A GET over the given proxy (host null for none). */
	public static HttpResponse get(String url, boolean useJdkUrlConnection, String proxyHost, int proxyPort,
			String proxyCredentials, boolean followRedirects) throws IOException, ServiceException
	{
		return new HttpClient(url, "GET", null, null, proxyHost, proxyPort, proxyCredentials, 0, Integer.MAX_VALUE, null,
				followRedirects, 0, null, null, null, null, false).send(true);
	}

	public static HttpResponse get(String url, boolean useJdkUrlConnection, ConnectionSettings settings, int tlsMinVersionMinor,
			int tlsMaxVersionMinor, boolean followRedirects) throws IOException, ServiceException
	{
		return request(url, "GET", null, null, null, followRedirects, useJdkUrlConnection, settings, tlsMinVersionMinor,
				tlsMaxVersionMinor, null, false);
	}

	public static HttpResponse fetch(String url, boolean useJdkUrlConnection, String proxyHost, int proxyPort,
			String proxyCredentials, boolean followRedirects) throws IOException, ServiceException
	{
		return get(url, useJdkUrlConnection, proxyHost, proxyPort, proxyCredentials, followRedirects);
	}

	public static HttpResponse download(String url, boolean useJdkUrlConnection, String proxyHost, int proxyPort,
			String proxyCredentials, boolean followRedirects) throws IOException, ServiceException
	{
		return get(url, useJdkUrlConnection, proxyHost, proxyPort, proxyCredentials, followRedirects);
	}

	/** Sends the request and reads the answer, once. */
	public void execute() throws IOException
	{
		if (response != null)
			return;
		java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder().version(java.net.http.HttpClient.Version.HTTP_1_1)
				.followRedirects(followRedirects ? java.net.http.HttpClient.Redirect.NORMAL : java.net.http.HttpClient.Redirect.NEVER);
		if (connectTimeoutMillis > 0)
			builder.connectTimeout(Duration.ofMillis(connectTimeoutMillis));
		if (proxyHost != null && !proxyHost.isEmpty())
		{
			builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
			if (proxyCredentials != null)
			{
				int colon = proxyCredentials.indexOf(':');
				PasswordAuthentication login = new PasswordAuthentication(colon < 0 ? proxyCredentials : proxyCredentials.substring(0, colon),
						(colon < 0 ? "" : proxyCredentials.substring(colon + 1)).toCharArray());
				builder.authenticator(new Authenticator()
				{
					@Override
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return getRequestorType() == RequestorType.PROXY ? login : null;
					}
				});
			}
		}
		if ("https".equalsIgnoreCase(uri.getScheme()))
		{
			SSLContext context;
			try
			{
				context = tlsContext();
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException("No TLS context for " + uri + ": " + e.getMessage(), e);
			}
			SSLParameters parameters = context.getDefaultSSLParameters();
			parameters.setProtocols(protocols(context));
			builder.sslContext(context).sslParameters(parameters);
		}
		java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(uri).method(method,
				body == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body));
		if (timeout != null)
			request.timeout(timeout);
		if (contentType != null)
			request.header("Content-Type", contentType);
		if (headers != null)
			headers.forEach(request::setHeader);
		try
		{
			response = builder.build().send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(method + " " + uri + " interrupted");
		}
	}

	public void connect() throws IOException
	{
		execute();
	}

	public void send() throws IOException
	{
		execute();
	}

	public HttpResponse send(boolean checkStatus) throws IOException, ServiceException
	{
		return getResponse(checkStatus);
	}

	/**
	 * The answer, sending the request first if that is not done yet.
	 * @param checkStatus true to throw a ServiceException with the status if it is not 2xx
	 */
	public HttpResponse getResponse(boolean checkStatus) throws IOException, ServiceException
	{
		execute();
		int status = response.statusCode();
		if (checkStatus && (status < 200 || status >= 300))
			throw new ServiceException(status, method + " " + uri + " answered with status " + status);
		Map<String, String> values = new HashMap<>();
		response.headers().map().forEach((name, list) -> values.put(name.toLowerCase(), String.join(", ", list)));
		String type = values.get("content-type");
		String charset = null;
		if (type != null)
			for (String parameter : type.split(";"))
				if (parameter.trim().toLowerCase().startsWith("charset="))
					charset = parameter.trim().substring(8).replace("\"", "");
		return new HttpResponse(response.body(), 0L, charset, null, type, values);
	}

	/** The status of the answer, 0 before it is read or after disconnect(). */
	public int getStatusCode()
	{
		return response == null ? 0 : response.statusCode();
	}

	public int getResponseCode()
	{
		return getStatusCode();
	}

	/** All values of a header of the answer, null if it has none. */
	public String[] getHeaderValues(String name)
	{
		if (response == null)
			return null;
		List<String> list = response.headers().allValues(name);
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	public String[] getResponseHeaders(String name)
	{
		return getHeaderValues(name);
	}

	/** Releases the answer; a further call sends the request again. */
	public void disconnect()
	{
		response = null;
	}

	private SSLContext tlsContext() throws GeneralSecurityException
	{
		if (sslContext != null)
			return sslContext;
		if (serverCheck instanceof ChainValidator)
		{
			ChainValidator validator = (ChainValidator) serverCheck;
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(settings == null ? null : settings.getKeyManagers(), new TrustManager[] { new X509TrustManager()
			{
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					throw new CertificateException("Client certificates are not checked here");
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					try
					{
						CertificateParser[] parsed = new CertificateParser[chain.length];
						for (int i = 0; i < chain.length; i++)
							parsed[i] = new CertificateParser(chain[i].getEncoded());
						validator.validate(parsed, verifyHostname ? uri.getHost() : null);
					}
					catch (IOException | java.text.ParseException e)
					{
						throw new CertificateException("Server of " + uri + " not trusted: " + e.getMessage(), e);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} }, RequestContext.getRandom());
			return context;
		}
		return settings != null ? settings.getSslContext() : SSLContext.getDefault();
	}

	private String[] protocols(SSLContext context) throws IOException
	{
		List<String> supported = Arrays.asList(context.getSupportedSSLParameters().getProtocols());
		List<String> allowed = serverCheck instanceof String[] ? Arrays.asList((String[]) serverCheck) : null;
		List<String> result = new ArrayList<>();
		for (int minor = Math.max(tlsMinVersionMinor, 0); minor <= Math.min(tlsMaxVersionMinor, TLS_VERSIONS.length - 1); minor++)
			if (supported.contains(TLS_VERSIONS[minor]) && (allowed == null || allowed.contains(TLS_VERSIONS[minor])))
				result.add(TLS_VERSIONS[minor]);
		if (result.isEmpty())
			throw new IOException("No TLS protocol between versions 3." + tlsMinVersionMinor + " and 3." + tlsMaxVersionMinor
					+ (allowed == null ? "" : " among " + allowed) + " for " + uri);
		return result.toArray(new String[0]);
	}
}
