/*
 * Calls the org design endpoints on the shared TestServer with JSON requests and reads each reply
 * through json, which fails on any status but 200. Colours and preview styles are posted as form
 * fields, read back, and reset by DELETE. A text with no translations takes the posted value.
 * Logos and fonts are uploaded as multipart parts, appear in the listings, and are removed through
 * their own delete paths.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The design pages of an org under /rest/custom/v1: theme colours, preview styles, logos and fonts. */
class DesignCustomisationTest {

	/**
	 * Header names and values in one flat array for TestServer.call: each request asks for JSON
	 * and is marked as XMLHttpRequest.
	 */
	private static final String[] ACCEPT = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String BOUNDARY = "----design";

	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		// The reply body is the failure message, so an error shows what the server answered.
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	/**
	 * Builds a multipart body: fields holds name/value pairs sent as plain parts, a trailing odd
	 * entry is ignored, and the file part comes last before the closing boundary. Each part ends
	 * with CRLF before the next boundary line.
	 */
	private static String upload(String field, String fileName, String content, String... fields) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
			body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		return body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(field)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.append(content).append("\r\n--").append(BOUNDARY).append("--\r\n").toString();
	}

	@Test
	void coloursAreStoredAndReset() throws Exception {
		TestServer server = TestServer.get();
		String url = "/rest/custom/v1/PatternColors";
		assertEquals(OrgTheme.getDefaultColors().get("--primary"), json(server.call("GET", url, null, null, true, ACCEPT)).get("--primary"));

		// %23 is a URL-encoded '#'. The unknown variable is not stored, as the GET below shows.
		json(server.call("POST", url, FORM, "--primary=%23123456&--unknown=%23000000", true, ACCEPT));
		Map<String, Object> colours = json(server.call("GET", url, null, null, true, ACCEPT));
		assertEquals("#123456", colours.get("--primary"));
		assertEquals(null, colours.get("--unknown"));

		// DELETE drops the stored colours, so GET falls back to the defaults.
		json(server.call("DELETE", url, null, null, true, ACCEPT));
		assertEquals(OrgTheme.getDefaultColors().get("--primary"), json(server.call("GET", url, null, null, true, ACCEPT)).get("--primary"));
	}

	@Test
	void previewStylesAreStoredAndReset() throws Exception {
		TestServer server = TestServer.get();
		String url = "/rest/custom/v1/PatternPreviewColors";
		json(server.call("POST", url, FORM, "H1.color=%23ff0000&H1.fontweight=900", true, ACCEPT));
		Map<?, ?> h1 = (Map<?, ?>) json(server.call("GET", url, null, null, true, ACCEPT)).get("H1");
		assertEquals("#ff0000", h1.get("color"));
		assertEquals("900", h1.get("fontweight"));
		// fontsize was not posted and keeps its default, so posted values merge into the H1 entry
		// instead of replacing it.
		assertEquals("1.75rem", h1.get("fontsize"));

		json(server.call("DELETE", url, null, null, true, ACCEPT));
		assertEquals("var(--text-primary)", ((Map<?, ?>) json(server.call("GET", url, null, null, true, ACCEPT)).get("H1")).get("color"));
		// PatternTexts does not accept DELETE, so the server answers 405.
		assertEquals(405, server.call("DELETE", "/rest/custom/v1/PatternTexts", null, null, true, ACCEPT).status());
	}

	@Test
	void aTextWithoutTranslationsGetsTheOnePosted() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			OrgConfigLookup texts = new OrgConfigLookup(RequestContext.getInstance(), null);
			texts.createText("metaDescription", Map.of("en", "Signatures"), server.orgId, con);
			texts.createText("metaKeywords", Map.of(), server.orgId, con);
			// The texts are written straight to the database; clearConfigAndTexts on the org's
			// theme comes before the endpoint reads them.
			RequestContext.getInstance().getOrgTheme(server.orgId).clearConfigAndTexts(con);
		}
		String url = "/rest/custom/v1/PatternTexts";
		// metaKeywords was created with no translation, so the posted value becomes its text.
		json(server.call("POST", url, FORM, "metaKeywords=secure", true, ACCEPT));
		assertEquals("secure", json(server.call("GET", url, null, null, true, ACCEPT)).get("metaKeywords"));
	}

	@Test
	void logoAndFontAreUploadedListedAndDeleted() throws Exception {
		TestServer server = TestServer.get();
		String url = "/rest/custom/v1/LogoFontCustomization";
		String multipart = "multipart/form-data; boundary=" + BOUNDARY;
		// The ids of the stored logo and font come back in the JSON reply.
		Object logoId = json(server.call("POST", url, multipart, upload("logo_file", "logo.svg", "<svg/>"), true, ACCEPT)).get("orgthemeimageid");
		Object fontId = json(server.call("POST", url, multipart, upload("font_file", "font.woff", "font", "fontValue", "Mine"), true, ACCEPT)).get("orgthemefontid");

		Map<String, Object> both = json(server.call("GET", url, null, null, true, ACCEPT));
		// The listing keys are strings, so the ids are looked up through String.valueOf.
		assertTrue(((Map<?, ?>) both.get("logos")).containsKey(String.valueOf(logoId)), both.toString());
		assertTrue(((Map<?, ?>) both.get("fonts")).containsKey(String.valueOf(fontId)), both.toString());
		Map<?, ?> logo = (Map<?, ?>) json(server.call("GET", "/rest/custom/v1/LogoCustomization", null, null, true, ACCEPT)).get(String.valueOf(logoId));
		assertEquals("logo.svg", logo.get("name"));

		// Neither the Image segment nor a bare id is a delete path for a logo: both get 400, and
		// the logo stays in place.
		assertEquals(400, server.call("DELETE", url + "/Image/" + logoId, null, null, true, ACCEPT).status());
		assertEquals(400, server.call("DELETE", url + "/" + logoId, null, null, true, ACCEPT).status());
		// Logos are deleted under /Logo/, and fonts through the separate FontCustomization path.
		json(server.call("DELETE", url + "/Logo/" + logoId, null, null, true, ACCEPT));
		json(server.call("DELETE", "/rest/custom/v1/FontCustomization/" + fontId, null, null, true, ACCEPT));
		both = json(server.call("GET", url, null, null, true, ACCEPT));
		assertTrue(((Map<?, ?>) both.get("logos")).isEmpty() && ((Map<?, ?>) both.get("fonts")).isEmpty(), both.toString());
	}

	@Test
	void aLogoUploadedAloneByTheFormStoresNoFont() throws Exception {
		TestServer server = TestServer.get();
		String url = "/rest/custom/v1/LogoFontCustomization";
		// the form as a browser posts it with no font chosen: the empty file input is a part with filename=""
		String body = upload("logo_file", "alone.svg", "<svg/>").replace("--" + BOUNDARY + "--", "--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"font_file\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n--" + BOUNDARY + "--");
		Map<String, Object> stored = json(server.call("POST", url, "multipart/form-data; boundary=" + BOUNDARY, body, true, ACCEPT));
		// The empty font part counts as no upload, so no font id comes back, and the logo is
		// deleted again afterwards.
		assertEquals(null, stored.get("orgthemefontid"), stored.toString());
		json(server.call("DELETE", url + "/Logo/" + stored.get("orgthemeimageid"), null, null, true, ACCEPT));
	}
}
