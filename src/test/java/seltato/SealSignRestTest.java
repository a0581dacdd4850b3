/*
 * Calls the seal and sign endpoints of the signature portal through the shared test server. The
 * first test checks the refusals that come before any signing: no config given, an unknown config
 * name, and the wrong HTTP method. The second test stores a type 4 remote provider and a seal
 * config that points at it. It then posts a multipart request with a one-page PDF built by hand
 * and expects a 500 from the licence check that names the file.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.SealConfig;

/**
 * The seal/sign API (/rest/signatureportal/v1/SealSign/Seal and .../Sign): the seal or sign config that the request
 * names is looked up in the org before any document is signed.
 */
class SealSignRestTest {

	/** The resource under test; naming it keeps this test out of a build that leaves the handler out. */
	private static final Class<?> RESOURCE = SealSignHandler.class;

	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	@Test
	void refusesRequestsWithoutAKnownSealOrSignConfig() throws Exception {
		TestServer server = TestServer.get();
		// Only the response type is sent, with no seal config id or name, so the handler answers
		// 400.
		TestServer.Response noConfig = server.call("POST", "/rest/signatureportal/v1/SealSign/Seal", "application/x-www-form-urlencoded", "responsetype=zip", true, JSON);
		assertEquals(400, noConfig.status(), noConfig.body());
		assertTrue(noConfig.body().contains("sealconfigid is missing"), noConfig.body());
		// The sign endpoint looks the config up by name; an unknown name gives a 404 whose body
		// repeats the name.
		TestServer.Response unknown = server.call("POST", "/rest/signatureportal/v1/SealSign/Sign", "application/x-www-form-urlencoded", "signconfigname=workflow-none", true, JSON);
		assertEquals(404, unknown.status(), unknown.body());
		assertTrue(unknown.body().contains("workflow-none"), unknown.body());
		// The endpoint accepts POST, and a GET gets 405.
		assertEquals(405, server.call("GET", "/rest/signatureportal/v1/SealSign/Seal", null, null, true, JSON).status());
	}

	@Test
	void sealsThePdfThroughTheConfigsRemoteProviderUpToItsLicence() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			RemoteSigProv provider = server.remoteProvider("workflow-sealsign", 4L, con);
			new RemoteSigProvDao(RequestContext.getInstance(), null).insert(provider, con);
			SealConfig config = new SealConfig();
			config.setName("workflow-sealsign");
			// The config is tied to the org and to the provider through attributes. The provider's
			// id is known only after its insert above.
			config.setAttribute("orgId", server.orgId);
			config.setAttribute("remoteSigProvId", provider.getId());
			new SealConfigDao(RequestContext.getInstance(), null).insert(config, con);
		}
		// Multipart body with boundary b and three parts: the config name, the response type
		// singlepdf, and the PDF as a file part named a.pdf.
		String body = "--b\r\nContent-Disposition: form-data; name=\"sealconfigname\"\r\n\r\nworkflow-sealsign\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"responsetype\"\r\n\r\nsinglepdf\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.pdf\"\r\n\r\n" + pdf() + "\r\n--b--\r\n";
		TestServer.Response sealed = server.call("POST", "/rest/signatureportal/v1/SealSign/Seal", "multipart/form-data; boundary=b", body, true, JSON);
		assertEquals(500, sealed.status(), sealed.body());
		assertTrue(sealed.body().contains("Licence option is missing"), sealed.body());
		// the error names the documents by their file names
		assertTrue(sealed.body().contains("document [a.pdf]"), sealed.body());
	}

	/** A one-page PDF with its cross-reference table. */
	private static String pdf() {
		// The catalog, the page tree and its single page, in that order; each refers to the next
		// by object number.
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The table covers objects 0 to 3 and starts with the free entry for object 0.
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// An entry holds its object's offset, taken as the current length before the object is
			// appended. The first object sits at 9, right after the nine characters of
			// "%PDF-1.4\n", giving "0000000009".
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must hold the offset of the xref keyword, which is the length of everything
		// written before the table.
		int start = pdf.length();
		return pdf.append(xref).append("trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
	}
}
