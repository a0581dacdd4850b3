/*
 * Fetches SAML metadata over HTTP GET, parses its entities and keeps the result in a static cache
 * keyed by URL. The cache is shared by all callers. A cached copy younger than a day is returned
 * unless a refresh is asked for.
 */
package seltato;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads SAML metadata from a URL and keeps it for a day, unless a fresh copy is asked for.
 */
public final class SamlMetadataLoader {

	/**
	 * The maximum age is 24 hours, which is 86,400,000 ms.
	 */
	private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

	private static final Map<String, SamlMetadata> CACHE = new ConcurrentHashMap<>();

	private SamlMetadataLoader() {
	}

	public static SamlMetadata load(String url) throws Exception {
		return load(url, false);
	}

	public static SamlMetadata load(String url, boolean refresh) throws Exception {
		SamlMetadata cached = CACHE.get(url);
		// For example, an entry loaded 23 hours ago is returned, while one loaded 25 hours ago is
		// fetched again.
		if (!refresh && cached != null && cached.getLoadedAt() > System.currentTimeMillis() - MAX_AGE_MILLIS) {
			return cached;
		}
		// The connection times out after 30 s and the whole request after 60 s. Failures propagate
		// as exceptions.
		HttpResponse<byte[]> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()
				.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).GET().build(),
						HttpResponse.BodyHandlers.ofByteArray());
		// On a status other than 200 it throws before the cache is written, so any older entry
		// stays in place.
		if (response.statusCode() != 200) {
			throw new IOException("Loading the SAML metadata from " + url + " gave HTTP status " + response.statusCode());
		}
		SamlMetadata metadata = new SamlMetadata(MetadataParser.parseEntities(response.body()));
		// The new entry replaces the old one and restarts its age.
		CACHE.put(url, metadata);
		Log.info("Loaded SAML metadata with " + metadata.getEntities().size() + " entities from " + url);
		return metadata;
	}
}
