/*
 * Posts OCSP request bytes for a numbered service via OcspPostBase, labelling the content with the
 * OCSP request media type.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;

public class OcspPostRequest extends OcspPostBase {
	public OcspPostRequest(String url, int serviceId, byte[] requestBytes)
			throws MalformedURLException, IOException, ServiceException {
		super(url, serviceId, null, requestBytes, "application/ocsp-request",
				null);
	}
}
