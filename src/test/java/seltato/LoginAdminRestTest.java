package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The login part's administration resources (SAML, OIDC, FIDO, sign-up) and the OIDC provider's
 * authorization endpoint, called over HTTP on the running server.
 */
class LoginAdminRestTest {

	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String[] JSON = { "Accept", "application/json" };

	private static TestServer.Response call(String method, String path, String form) throws Exception {
		return TestServer.get().call(method, path, form == null ? null : FORM, form, true, JSON);
	}

	@Test
	void samlServiceProviderIsCreatedListedAndDeleted() throws Exception {
		TestServer.Response created = call("POST", "/rest/v1/SAMLServiceProvider",
				"name=Wiki&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fwiki&consumerurl=http%3A%2F%2F127.0.0.1%2Fwiki%2Facs");
		assertEquals(200, created.status(), created.body());
		TestServer.Response list = call("GET", "/rest/v1/SAMLServiceProvider", null);
		assertEquals(200, list.status(), list.body());
		assertTrue(list.body().contains("http://127.0.0.1/wiki/acs"), list.body());
		TestServer.Response formats = call("GET", "/rest/v1/SAMLAttributeFormatType", null);
		assertTrue(formats.body().contains("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"), formats.body());
		TestServer.Response deleted = call("DELETE", "/rest/v1/SAMLServiceProvider/" + JsonParser.parse(created.body()).get("id"), null);
		assertEquals(200, deleted.status(), deleted.body());
		assertTrue(!call("GET", "/rest/v1/SAMLServiceProvider", null).body().contains("http://127.0.0.1/wiki/acs"));
	}

	@Test
	void samlResponseAttributesAndOidcClaimsAreCreatedChangedAndDeleted() throws Exception {
		String[] xhr = { JSON[0], JSON[1], "X-Requested-With", "XMLHttpRequest" };
		TestServer server = TestServer.get();
		for (String resource : new String[] { "/rest/v1/SAMLResponseAttribute", "/rest/v1/OidcIDTokenClaim" }) {
			TestServer.Response created = server.call("POST", resource, FORM, "name=login-attr&srcattrname=mail", true, xhr);
			assertEquals(200, created.status(), resource + " " + created.body());
			Object id = JsonParser.parse(created.body()).get("id");
			assertEquals(200, server.call("PUT", resource + "/" + id, FORM, "name=login-attr2&srcattrname=mail", true, xhr).status(), resource);
			TestServer.Response details = server.call("GET", resource + "/" + id, null, null, true, xhr);
			assertTrue(details.body().contains("login-attr2") && details.body().contains("mail"), resource + " " + details.body());
			assertEquals(200, server.call("DELETE", resource + "/" + id, null, null, true, xhr).status(), resource);
			assertTrue(!server.call("GET", resource, null, null, true, xhr).body().contains("login-attr2"), resource);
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
		TestServer.Response r = TestServer.get().call("GET", path, null, null, false, JSON);
		return r.status() >= 400 && r.body().contains("\"errormsg\"");
	}

	@Test
	void fidoSettingsAndMetadataAreRead() throws Exception {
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
		assertEquals(403, TestServer.get().call("POST", "/rest/v2/FIDOSettings", FORM, "regTimeout=soon&userVerification=2&attConveyancePref=4", true,
				JSON[0], JSON[1], "X-Requested-With", "XMLHttpRequest").status());
		// without a verified metadata TOC stored, a lookup finds nothing and an unknown kind of lookup is refused
		assertEquals(200, call("GET", "/rest/v2/FIDOMetaData", null).status());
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
		String cookie = server.browserUser("login-pages-admin", null);
		call("POST", "/rest/v1/OidcClient", "clientid=page-app&secret=s1&redirecturi=http%3A%2F%2F127.0.0.1%2Fpage");
		call("POST", "/rest/v1/OidcIDTokenClaim", "name=page-claim&srcattrname=mail");
		call("POST", "/rest/v1/SAMLResponseAttribute", "name=page-attr&srcattrname=mail");
		Object sp = JsonParser.parse(call("POST", "/rest/v1/SAMLServiceProvider",
				"name=PageSp&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fsp&consumerurl=http%3A%2F%2F127.0.0.1%2Fsp%2Facs").body()).get("id");
		String clients = server.page(cookie, "/rest/v1/OidcClient");
		assertEquals(200, server.submit(cookie, clients, "class=\"oidc-client-create\"", "/rest/v1/OidcClient", "clientid", "page-app2",
				"secret", "s2", "redirecturi", "http://127.0.0.1/page2").status());
		assertTrue(server.page(cookie, "/rest/v1/OidcClient").contains("<td>page-app2</td>"));
		java.util.regex.Matcher client = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/OidcClient/\\d+)\">\\d+</a></td><td>page-app</td>").matcher(clients);
		assertTrue(client.find(), clients);
		assertTrue(server.page(cookie, client.group(1)).contains("<h2>page-app</h2><p>Redirect URI http://127.0.0.1/page</p>"));
		assertTrue(server.page(cookie, "/rest/v1/OidcIDTokenClaim").contains("<td>page-claim</td>"));

		String spPage = server.page(cookie, "/rest/v1/SAMLServiceProvider/" + sp);
		assertTrue(spPage.contains("<h2>PageSp</h2>"), spPage);
		assertEquals(200, server.submit(cookie, spPage, "action=\"/rest/v1/SAMLServiceProvider/" + sp + "\"", "/rest/v1/SAMLServiceProvider/" + sp,
				"name", "PageSp2", "issuer", "http://127.0.0.1/sp", "consumerurl", "http://127.0.0.1/sp/acs", "srcattrname", "mail").status());
		assertTrue(server.page(cookie, "/rest/v1/SAMLServiceProvider").contains("<td>PageSp2</td>"));
		assertTrue(server.page(cookie, "/rest/v1/SAMLResponseAttribute").contains("<td>page-attr</td>"));

		String fido = server.page(cookie, "/rest/v2/FIDOSettings");
		assertEquals(200, server.submit(cookie, fido, "action=\"/rest/v2/FIDOSettings\" enctype", "/rest/v2/FIDOSettings", "regTimeout", "250",
				"threadSleep", "3600", "userVerification", "2", "attConveyancePref", "2").status());
		assertTrue(server.page(cookie, "/rest/v2/FIDOSettings").contains("<p>Registration timeout 250 s"));
	}
}
