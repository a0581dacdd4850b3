/*
 * Drives the running test server over HTTP through TestServer. call sends REST requests with form
 * bodies and a JSON Accept header; browserUser, page, submit and post load HTML pages and post
 * their forms under a login cookie. The tests create SAML service providers, SAML response
 * attributes, OIDC clients and ID-token claims, and save FIDO settings, then read the results back
 * as JSON or HTML, change them and delete some. All tests share one server and database, so each
 * uses its own item names and checks for text it created itself. mainOf cuts an HTML page down to
 * its main element and fails if a %name% placeholder was left unfilled.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The login administration resources (SAML, OIDC, FIDO, sign-up) and the OIDC provider's
 * authorization endpoint, called over HTTP on the running server.
 */
class LoginAdminRestTest {

	/**
	 * Content type sent with every form body passed to call.
	 */
	private static final String FORM = "application/x-www-form-urlencoded";
	/**
	 * Header name and value pairs, spread into TestServer's trailing arguments.
	 */
	private static final String[] JSON = { "Accept", "application/json" };

	private static TestServer.Response call(String method, String path, String form) throws Exception {
		// A null form sends neither a content type nor a body.
		return TestServer.get().call(method, path, form == null ? null : FORM, form, true, JSON);
	}

	@Test
	void samlServiceProviderIsCreatedListedAndDeleted() throws Exception {
		// Form values are percent-encoded by hand, for example %3A%2F%2F for "://".
		TestServer.Response created = call("POST", "/rest/v1/SAMLServiceProvider",
				"name=Wiki&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fwiki&consumerurl=http%3A%2F%2F127.0.0.1%2Fwiki%2Facs");
		assertEquals(200, created.status(), created.body());
		TestServer.Response list = call("GET", "/rest/v1/SAMLServiceProvider", null);
		assertEquals(200, list.status(), list.body());
		assertTrue(list.body().contains("http://127.0.0.1/wiki/acs"), list.body());
		TestServer.Response formats = call("GET", "/rest/v1/SAMLAttributeFormatType", null);
		assertTrue(formats.body().contains("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"), formats.body());
		// The id comes from the JSON answer to the create. After the delete, the list must no
		// longer contain the ACS URL.
		TestServer.Response deleted = call("DELETE", "/rest/v1/SAMLServiceProvider/" + JsonParser.parse(created.body()).get("id"), null);
		assertEquals(200, deleted.status(), deleted.body());
		assertTrue(!call("GET", "/rest/v1/SAMLServiceProvider", null).body().contains("http://127.0.0.1/wiki/acs"));
	}

	@Test
	void samlResponseAttributesAndOidcClaimsAreCreatedChangedAndDeleted() throws Exception {
		// The JSON header pair plus X-Requested-With, passed directly to server.call in place of
		// call's default headers.
		String[] xhr = { JSON[0], JSON[1], "X-Requested-With", "XMLHttpRequest" };
		TestServer server = TestServer.get();
		// Both resources accept the same name/srcattrname form, so one create, update, read,
		// delete cycle covers each of them.
		for (String resource : new String[] { "/rest/v1/SAMLResponseAttribute", "/rest/v1/OidcIDTokenClaim" }) {
			TestServer.Response created = server.call("POST", resource, FORM, "name=login-attr&srcattrname=mail", true, xhr);
			assertEquals(200, created.status(), resource + " " + created.body());
			Object id = JsonParser.parse(created.body()).get("id");
			assertEquals(200, server.call("PUT", resource + "/" + id, FORM, "name=login-attr2&srcattrname=mail", true, xhr).status(), resource);
			TestServer.Response details = server.call("GET", resource + "/" + id, null, null, true, xhr);
			assertTrue(details.body().contains("login-attr2") && details.body().contains("mail"), resource + " " + details.body());
			assertEquals(200, server.call("DELETE", resource + "/" + id, null, null, true, xhr).status(), resource);
			assertTrue(!server.call("GET", resource, null, null, true, xhr).body().contains("login-attr2"), resource);
			// A create without name is refused with 400.
			assertEquals(400, server.call("POST", resource, FORM, "srcattrname=mail", true, xhr).status(), resource);
		}
	}

	@Test
	void oidcAuthorizationRequestIsCheckedAgainstTheClient() throws Exception {
		String redirect = "http://127.0.0.1/app/callback";
		TestServer.Response created = call("POST", "/rest/v1/OidcClient",
				"clientid=app&secret=s3cret&redirecturi=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8));
		assertEquals(200, created.status(), created.body());
		assertTrue(call("GET", "/rest/v1/OidcClient", null).body().contains(redirect));

		// A valid request carries a registered client_id, a state and the registered redirect URI.
		// Each refused case below changes one thing: no client_id, an unknown client, an
		// unregistered redirect, a scope holding "openidx" but not "openid", and response_type
		// token. The last case passes with scope "profile openid", so the order of scopes does not
		// matter.
		String query = "/OpenID_Authorize?client_id=app&state=xyz&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8);
		assertTrue(refused("/OpenID_Authorize?scope=openid&response_type=code"));
		assertTrue(refused("/OpenID_Authorize?client_id=nobody&scope=openid&response_type=code"));
		assertTrue(refused("/OpenID_Authorize?client_id=app&redirect_uri=http%3A%2F%2Fevil&scope=openid&response_type=code"));
		assertTrue(refused(query + "&scope=openidx+profile&response_type=code"));
		assertTrue(refused(query + "&scope=openid&response_type=token"));
		assertTrue(!refused(query + "&scope=profile+openid&response_type=code"));
	}

	/** Whether the authorization request is answered with an error status and the error as JSON. */
	private static boolean refused(String path) throws Exception {
		// Sent with the JSON Accept header only, without X-Requested-With.
		TestServer.Response r = TestServer.get().call("GET", path, null, null, false, JSON);
		// A request counts as refused only when both the status is 400 or higher and the body
		// carries the "errormsg" key.
		return r.status() >= 400 && r.body().contains("\"errormsg\"");
	}

	@Test
	void fidoSettingsAndMetadataAreRead() throws Exception {
		// The AAGUID list is sent with spaces and upper case. It reads back trimmed, lower-cased
		// and joined with ", ": " AB-12 , cd-34" becomes "ab-12, cd-34". userVerification 2 reads
		// back as "required".
		TestServer.Response saved = call("POST", "/rest/v2/FIDOSettings",
				"regTimeout=240&threadSleep=3600&userVerification=2&attConveyancePref=4&allowAttTypeNone=true&allowAttTypeSelf=true"
						+ "&allowedAaguids=" + URLEncoder.encode(" AB-12 , cd-34", StandardCharsets.UTF_8));
		assertEquals(200, saved.status(), saved.body());
		TestServer.Response settings = call("GET", "/rest/v2/FIDOSettings", null);
		assertEquals(200, settings.status(), settings.body());
		JsonObject read = JsonParser.parse(settings.body());
		assertEquals("ab-12, cd-34", read.getString("allowedAaguids"), settings.body());
		assertEquals("required", read.getString("userVerification"), settings.body());
		assertTrue(settings.body().contains("\"regTimeout\":240"), settings.body());
		// A non-numeric regTimeout ("soon") in an XHR request is answered with 403.
		assertEquals(403, TestServer.get().call("POST", "/rest/v2/FIDOSettings", FORM, "regTimeout=soon&userVerification=2&attConveyancePref=4", true,
				JSON[0], JSON[1], "X-Requested-With", "XMLHttpRequest").status());
		// without a verified metadata TOC stored, a lookup finds nothing and an unknown kind of lookup is refused
		assertEquals(200, call("GET", "/rest/v2/FIDOMetaData", null).status());
		// Lookups by AAGUID and by credential both answer with "metadata":false. A lookup of an
		// unknown kind (Serial) gets 400.
		assertTrue(call("GET", "/rest/v2/FIDOMetaData/AAGUID/ab-12", null).body().contains("\"metadata\":false"));
		assertTrue(call("GET", "/rest/v2/FIDOMetaData/Credential/987654", null).body().contains("\"metadata\":false"));
		assertEquals(400, TestServer.get().call("GET", "/rest/v2/FIDOMetaData/Serial/ab-12", null, null, true, JSON[0], JSON[1], "X-Requested-With",
				"XMLHttpRequest").status());
		assertEquals(200, call("GET", "/rest/v2/FIDOConformanceTest/DeviceList", null).status());
		// the FIDO login step without a login flow sends the browser back to the start
		assertTrue(TestServer.get().call("GET", "/rest/login/v1/FidoLogin", null, null, false, JSON).body().contains("sendredirect"));
	}

	@Test
	void signUpConfigurationIsRead() throws Exception {
		TestServer.Response config = call("GET", "/rest/v1/SignUp/config", null);
		assertEquals(200, config.status(), config.body());
		assertEquals(200, call("GET", "/rest/v1/SignUp/invites", null).status());
	}

	@Test
	void theOidcAndSamlPagesShowTheirItemsAndPostTheirForms() throws Exception {
		TestServer server = TestServer.get();
		// The cookie is used for page loads and form posts. Plain REST calls still go through
		// call.
		String cookie = server.browserUser("login-pages-admin", null);
		call("POST", "/rest/v1/OidcClient", "clientid=page-app&secret=s1&redirecturi=http%3A%2F%2F127.0.0.1%2Fpage");
		call("POST", "/rest/v1/OidcIDTokenClaim", "name=page-claim&srcattrname=mail");
		call("POST", "/rest/v1/SAMLResponseAttribute", "name=page-attr&srcattrname=mail");
		Object sp = JsonParser.parse(call("POST", "/rest/v1/SAMLServiceProvider",
				"name=PageSp&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fsp&consumerurl=http%3A%2F%2F127.0.0.1%2Fsp%2Facs").body()).get("id");
		// The client list is loaded before the new client is submitted. The regex further down
		// therefore searches this earlier listing, where page-app already appears.
		String clients = server.page(cookie, "/rest/v1/OidcClient");
		// submit takes HTML that is already loaded, finds the form by its marker text and posts
		// the given field pairs to the resource path. post, used below, takes a page path instead
		// of HTML.
		assertEquals(200, server.submit(cookie, clients, "class=\"oidc-client-create\"", "/rest/v1/OidcClient", "clientid", "page-app2",
				"secret", "s2", "redirecturi", "http://127.0.0.1/page2").status());
		assertTrue(server.page(cookie, "/rest/v1/OidcClient").contains("<td>page-app2</td>"));
		// Captures the detail link of the table row whose next cell is page-app.
		java.util.regex.Matcher client = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/OidcClient/\\d+)\">\\d+</a></td><td>page-app</td>").matcher(clients);
		assertTrue(client.find(), clients);
		assertTrue(server.page(cookie, client.group(1)).contains("<h2>page-app</h2><p>Redirect URI http://127.0.0.1/page</p>"));
		assertTrue(server.page(cookie, "/rest/v1/OidcIDTokenClaim").contains("<td>page-claim</td>"));

		assertTrue(server.page(cookie, "/rest/v1/SAMLServiceProvider/" + sp).contains("<h2>PageSp</h2>"));
		TestServer.Response saved = server.post(cookie, "/rest/v1/SAMLServiceProvider/" + sp, "class=\"samlsp-update\"", "name", "PageSp2");
		assertTrue(saved.body().contains("<h2>PageSp2</h2>"), saved.body());
		assertTrue(server.page(cookie, "/rest/v1/SAMLServiceProvider").contains("<td>PageSp2</td>"));
		assertTrue(server.page(cookie, "/rest/v1/SAMLResponseAttribute").contains("<td>page-attr</td>"));

		// The FIDO settings form is identified by its action attribute followed by " enctype".
		assertTrue(server.post(cookie, "/rest/v2/FIDOSettings", "action=\"/rest/v2/FIDOSettings\" enctype", "regTimeout", "250").body()
				.contains("<p>Registration timeout 250 s"));
	}

	/** The text of the page's main part; it must hold no placeholder left unfilled. */
	private static String mainOf(TestServer.Response page) {
		assertEquals(200, page.status(), page.body());
		// If either tag is missing, indexOf gives -1 and substring throws, failing the test.
		String main = page.body().substring(page.body().indexOf("<main"), page.body().indexOf("</main>"));
		// The pattern matches a percent sign, a letter, word characters or hyphens, and a percent
		// sign, such as "%name%". Stored values containing % are shown as &#37;, so they do not
		// trip the check.
		assertTrue(!java.util.regex.Pattern.compile("%[A-Za-z][\\w-]*%").matcher(main).find(), main);
		return main;
	}

	@Test
	void anOidcClientsFormsStoreItsDescriptionClaimsAndGroups() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("oidc-form-admin", null);
		// The claim's id is later put in the client form's oidcidtokenclaim field, linking the
		// claim to the client.
		Object claim = JsonParser.parse(call("POST", "/rest/v1/OidcIDTokenClaim", "name=form-claim&srcattrname=mail").body()).get("id");
		server.post(cookie, "/rest/v1/OidcClient", "class=\"oidc-client-create\"", "clientid", "form-app", "secret", "s1", "redirecturi",
				"http://127.0.0.1/form", "logindescription", "First", "oidcidtokenclaim", String.valueOf(claim));
		java.util.regex.Matcher client = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/OidcClient/\\d+)\">\\d+</a></td><td>form-app</td>")
				.matcher(server.page(cookie, "/rest/v1/OidcClient"));
		assertTrue(client.find());
		// The update form posts only a new description. The secret and the claim shown in the same
		// form must come back unchanged.
		String saved = mainOf(server.post(cookie, client.group(1), "class=\"oidc-client-update\"", "logindescription", "Second"));
		assertTrue(saved.contains("name=\"logindescription\" value=\"Second\"") && saved.contains("name=\"secret\" value=\"s1\"")
				&& saved.contains("name=\"oidcidtokenclaim\" value=\"" + claim + "\""), saved);
		// The groups form adds SysAdmin, and the description saved by the update form must still
		// be shown afterwards.
		String grouped = mainOf(server.post(cookie, client.group(1), "class=\"oidc-client-groups\"", "groups", "SysAdmin"));
		assertTrue(grouped.contains("<td>SysAdmin</td>") && grouped.contains("name=\"groups\" value=\"SysAdmin\"")
				&& grouped.contains("name=\"logindescription\" value=\"Second\""), grouped);
	}

	@Test
	void anOidcClientsUpdateFormKeepsItsGroupsAndTokenEndpointUser() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("oidc-keep-admin", null);
		// Creates the user group so that the PUT below can assign it to the client.
		server.call("POST", "/rest/v1/UserGroup", "application/json", "{\"usergroupname\":\"oidc-keep-staff\"}", true, JSON);
		Object client = JsonParser.parse(call("POST", "/rest/v1/OidcClient", "clientid=keep-app&secret=s1&redirecturi=http%3A%2F%2F127.0.0.1%2Fkeep")
				.body()).get("id");
		// Sets groups and a token-endpoint user through the REST API. The following form update
		// must keep both, and the form never shows the user at all.
		call("PUT", "/rest/v1/OidcClient/" + client, "clientid=keep-app&redirecturi=http%3A%2F%2F127.0.0.1%2Fkeep&groups=SysAdmin,oidc-keep-staff"
				+ "&tokenendauthuserid=" + server.adminId);
		String saved = mainOf(server.post(cookie, "/rest/v1/OidcClient/" + client, "class=\"oidc-client-update\"", "logindescription", "Kept"));
		assertTrue(saved.contains("<td>SysAdmin</td>") && saved.contains("<td>oidc-keep-staff</td>"), saved);
		assertTrue(call("GET", "/rest/v1/OidcClient/" + client, null).body().contains("\"tokenendauthuserid\":" + server.adminId));
	}

	@Test
	void theFidoSettingsFormSavesAndShowsTheStoredSettings() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("fido-form-admin", null), path = "/rest/v2/FIDOSettings", form = "action=\"" + path + "\" enctype";
		// With a null value for allowAttTypeNone, the box ends up unchecked, as the fourth
		// expected string shows: value="true" followed by " >" with no "checked".
		String saved = mainOf(server.post(cookie, path, form, "userVerification", "4", "attConveyancePref", "3", "allowAttTypeBasic", "true",
				"allowAttTypeNone", null));
		String[] shown = { "<option value=\"4\" selected>discouraged", "<option value=\"3\" selected>indirect",
				"name=\"allowAttTypeBasic\" value=\"true\" checked", "name=\"allowAttTypeNone\" value=\"true\" >" };
		for (String stored : shown)
			assertTrue(saved.contains(stored), stored + " " + saved);
		// Posting the form again with no fields changed must show the same four stored settings.
		String again = mainOf(server.post(cookie, path, form));
		for (String stored : shown)
			assertTrue(again.contains(stored), stored + " " + again);
		// This marker selects the metadata update form instead; the stored settings are still
		// shown after it is posted.
		assertTrue(mainOf(server.post(cookie, path, "FIDOSettings/UpdateMetaData")).contains("<option value=\"4\" selected>discouraged"));
	}

	@Test
	void theClaimAndAttributeFormsStoreTheirBoxesAndShowTheItem() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("box-form-admin", null);
		// "on" is the value the claim's mbrsubgroups box is shown with once checked.
		server.post(cookie, "/rest/v1/OidcIDTokenClaim", "class=\"oidc-idtokenclaim-create\"", "name", "box-claim", "srcattrname", "memberOf",
				"mbrsubgroups", "on");
		java.util.regex.Matcher claim = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/OidcIDTokenClaim/\\d+)\">\\d+</a></td><td>box-claim</td>")
				.matcher(server.page(cookie, "/rest/v1/OidcIDTokenClaim"));
		assertTrue(claim.find());
		// Renaming the claim through its form keeps the mbrsubgroups box checked.
		String saved = mainOf(server.post(cookie, claim.group(1), "action=\"" + claim.group(1) + "\"", "name", "box-claim2"));
		assertTrue(saved.contains("<h2>box-claim2</h2>") && saved.contains("name=\"mbrsubgroups\" value=\"on\" checked"), saved);

		server.post(cookie, "/rest/v1/SAMLResponseAttribute", "class=\"samlrespattr-create\"", "name", "box-attr", "srcattrname", "mail",
				"multivalue", "true");
		java.util.regex.Matcher attribute = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/SAMLResponseAttribute/\\d+)\">\\d+</a></td><td>box-attr</td>")
				.matcher(server.page(cookie, "/rest/v1/SAMLResponseAttribute"));
		assertTrue(attribute.find());
		String path = attribute.group(1);
		assertTrue(server.page(cookie, path).contains("name=\"multivalue\" value=\"true\" checked"));
		// Posting multivalue as null turns the box from checked (shown just before) to unchecked.
		saved = mainOf(server.post(cookie, path, "action=\"" + path + "\"", "multivalue", null));
		assertTrue(saved.contains("<h2>box-attr</h2>") && saved.contains("name=\"multivalue\" value=\"true\" >"), saved);
	}

	@Test
	void aSamlServiceProvidersFormsKeepWhatTheyDoNotShowChanged() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("sp-form-admin", null);
		Object attribute = JsonParser.parse(call("POST", "/rest/v1/SAMLResponseAttribute", "name=sp-form-attr&srcattrname=mail").body()).get("id");
		Object sp = JsonParser.parse(call("POST", "/rest/v1/SAMLServiceProvider", "name=FormSp&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fform"
				+ "&consumerurl=http%3A%2F%2F127.0.0.1%2Fform%2Facs&hashalg=SHA-256&psspadding=true&audiencerestrict=form-audience").body()).get("id");
		String path = "/rest/v1/SAMLServiceProvider/" + sp;
		// Turns allowAll on through the REST API before the forms are used.
		call("PUT", path, "update=groups&allowAll=true");
		// Links the response attribute through the update form, then renames the provider. The
		// hash algorithm, padding and audience set at creation are not on that form and must
		// survive both posts. The stored padding flag, sent as true, reads back as "on".
		mainOf(server.post(cookie, path, "class=\"samlsp-update\"", "samlrespattr", String.valueOf(attribute)));
		String saved = mainOf(server.post(cookie, path, "class=\"samlsp-update\"", "name", "FormSp2"));
		assertTrue(saved.contains("<h2>FormSp2</h2>") && saved.contains("(sp-form-attr)</li>"), saved);
		JsonObject stored = JsonParser.parse(call("GET", path, null).body());
		assertEquals("SHA-256", stored.getString("hashalg"), stored.toString());
		assertEquals("on", stored.getString("psspadding"));
		assertEquals("form-audience", stored.getString("audiencerestrict"));
		String grouped = mainOf(server.post(cookie, path, "class=\"samlsp-groups\"", "groups", "SysAdmin"));
		assertTrue(grouped.contains("<td>SysAdmin</td>") && grouped.contains("name=\"allowAll\" value=\"true\" checked"), grouped);
		// an attribute that reads no LDAP directory is allowed, so saving it raises no warning
		TestServer.Response allowed = call("PUT", path, "name=FormSp3&srcattrname=mail&samlrespattr=" + attribute);
		assertEquals(200, allowed.status(), allowed.body());
		assertTrue(!allowed.body().contains("warning"), allowed.body());
	}

	@Test
	void theDetailsPagesShowStoredValuesAsStoredAndTheirFormsKeepThem() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("stored-values-admin", null);
		// The value holds placeholder-like text, quotes, an ampersand and tags. Pages must show it
		// HTML-escaped, with % as &#37;, so it is neither substituted nor flagged by mainOf.
		String value = "%name% %clientid% a \"b\" & <i>c</i>", encoded = URLEncoder.encode(value, StandardCharsets.UTF_8);
		String shown = "value=\"&#37;name&#37; &#37;clientid&#37; a &quot;b&quot; &amp; &lt;i&gt;c&lt;/i&gt;\"";
		String[][] items = { // resource, its create form, the stored fields that hold the value
				{ "/rest/v1/OidcClient", "clientid=stored-app&secret=s1&redirecturi=http%3A%2F%2F127.0.0.1%2Fs&logindescription=" + encoded, "logindescription" },
				{ "/rest/v1/OidcIDTokenClaim", "name=" + encoded + "&fixedattrname=" + encoded, "name", "fixedattrvalue" },
				{ "/rest/v1/SAMLServiceProvider", "name=StoredSp&srcattrname=mail&consumerurl=http%3A%2F%2F127.0.0.1%2Fs&issuer=" + encoded, "issuer" },
				{ "/rest/v1/SAMLResponseAttribute", "name=stored-attr&srcattrname=" + encoded, "srcattrname" } };
		for (String[] item : items) {
			String path = item[0] + "/" + JsonParser.parse(call("POST", item[0], item[1]).body()).get("id");
			assertTrue(server.page(cookie, path).contains(shown), path);
			// Posting each item's form unchanged must store the value exactly as created. The loop
			// checks every stored field listed from index 2 of the item.
			mainOf(server.post(cookie, path, "action=\"" + path + "\""));
			JsonObject stored = JsonParser.parse(call("GET", path, null).body());
			for (int i = 2; i < item.length; i++)
				assertEquals(value, stored.getString(item[i]), path + " " + stored);
		}
	}
}
