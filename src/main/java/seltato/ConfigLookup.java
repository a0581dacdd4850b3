package seltato;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A URL as the configuration names it, of any scheme (ldap, ldaps, http, https ...): its protocol,
 * host, port (the scheme's default when none is given), path and query. A malformed URL is refused
 * when it is built.
 */
public class ConfigLookup {

	private final String url;
	private final String protocol;
	private final String host;
	private final int port;
	private final String path;
	private final String query;

	public ConfigLookup(String url) throws MalformedURLException {
		if (url == null)
			throw new MalformedURLException("URL is null");
		URI uri;
		try {
			uri = new URI(url.trim());
		} catch (URISyntaxException e) {
			throw new MalformedURLException(e.getMessage());
		}
		if (uri.getScheme() == null || uri.getHost() == null)
			throw new MalformedURLException("URL '" + url + "' has no protocol or no host");
		this.url = url.trim();
		this.protocol = uri.getScheme().toLowerCase();
		this.host = uri.getHost();
		this.port = uri.getPort() >= 0 ? uri.getPort() : defaultPort(protocol);
		this.path = uri.getPath();
		this.query = uri.getQuery();
	}

	private static int defaultPort(String protocol) {
		switch (protocol) {
		case "ldap": return 389;
		case "ldaps": return 636;
		case "http": return 80;
		case "https": return 443;
		default: return -1;
		}
	}

	/** The URL with the query appended: after '?' when it has none yet, else after '&'. */
	public static String appendQuery(String url, String query) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/** The URL with the parameter (name, value) appended to its query, both URL-encoded. */
	public static String addQueryParams(String url, CipherParams<String, String> param) {
		java.nio.charset.Charset utf8 = java.nio.charset.StandardCharsets.UTF_8;
		return appendQuery(url, java.net.URLEncoder.encode(param.getFirst(), utf8) + "="
			+ java.net.URLEncoder.encode(param.getSecond(), utf8));
	}

	/** The configuration value "name.key"; without one, the name itself. */
	/** The URL without its scheme: "https://host/path" gives "host/path". */
	public static String stripProtocol(String url) {
		int start = url.indexOf("://");
		return start < 0 ? url : url.substring(start + 3);
	}

	public static String lookup(String name, String key) {
		return RequestContext.getInstance().getConfig().get(name + "." + key, name);
	}

	public String getProtocol() { return protocol; }
	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getPath() { return path; }
	public String getQuery() { return query; }

	@Override
	public String toString() {
		return url;
	}
}
