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
	void samlServiceProviderIsCreatedAndListed() throws Exception {
		TestServer.Response created = call("POST", "/rest/v1/SAMLServiceProvider",
				"name=Wiki&srcattrname=mail&issuer=http%3A%2F%2F127.0.0.1%2Fwiki&consumerurl=http%3A%2F%2F127.0.0.1%2Fwiki%2Facs");
		assertEquals(200, created.status(), created.body());
		TestServer.Response list = call("GET", "/rest/v1/SAMLServiceProvider", null);
		assertEquals(200, list.status(), list.body());
		assertTrue(list.body().contains("http://127.0.0.1/wiki/acs"), list.body());
		assertEquals(200, call("GET", "/rest/v1/SAMLAttributeFormatType", null).status());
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

	/** Whether the authorization request is answered with the error page. */
	private static boolean refused(String path) throws Exception {
		TestServer.Response r = TestServer.get().call("GET", path, null, null, false, JSON);
		assertTrue(r.status() < 400, r.status() + " " + r.body());
		return r.body().contains("class=\"error\"");
	}

	@Test
	void fidoSettingsAndMetadataAreRead() throws Exception {
		TestServer.Response settings = call("GET", "/rest/v2/FIDOSettings", null);
		assertEquals(200, settings.status(), settings.body());
		assertTrue(settings.body().contains("allowedAaguids"), settings.body());
		assertEquals(200, call("GET", "/rest/v2/FIDOMetaData", null).status());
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
}
