/*
 * Sends OCSP request bytes over HTTP via the HttpRequest constructor, with the OCSP request media
 * type fixed as the content type.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

public class OcspGetRequest extends HttpRequest {
	public OcspGetRequest(String url, ConnectionSettings connectionSettings, int connectTimeout, int readTimeout, int retryEverySeconds, byte[] requestBytes)
			throws MalformedURLException, IOException {
		// Only the URL, settings, timeouts, retry interval and request bytes vary; all other
		// options are fixed.
		super(url, connectionSettings, connectTimeout, readTimeout, null, false, retryEverySeconds, null, requestBytes, "application/ocsp-request", false);
	}
}
