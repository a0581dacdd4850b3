package seltato;

import java.net.URI;
import java.net.URISyntaxException;

/** An absolute http or https URL, such as a server's base URL or an eID server's TC token URL. */
public class SecSignIdServerUrl {
	private final String url;
	private final URI uri;

	/** @throws URISyntaxException if the text is no absolute http(s) URL with a host */
	public SecSignIdServerUrl(String url) throws URISyntaxException {
		this.uri = new URI(url == null ? "" : url.trim());
		String scheme = uri.getScheme();
		if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
			throw new URISyntaxException(String.valueOf(url), "Not an absolute http(s) URL");
		this.url = uri.toString();
	}

	public String getUrl() {
		return url;
	}

	public static boolean isUrl(String url) {
		try {
			new SecSignIdServerUrl(url);
			return true;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** The host of the URL, null for no URL. */
	public static String getHost(String url) {
		try {
			return new SecSignIdServerUrl(url).uri.getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
