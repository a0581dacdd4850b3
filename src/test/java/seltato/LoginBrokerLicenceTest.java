package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The SAML identity provider and the SAML and OIDC identity brokers sit behind the licence: with
 * none enabling them here, each refuses at once instead of leaving the client waiting.
 */
class LoginBrokerLicenceTest {

	@Test
	void samlAndOidcBehindTheLicenceAreRefusedAtOnce() throws Exception {
		TestServer server = TestServer.get();
		for (String path : new String[] { "/saml2/login-none", "/SamlIdentityBrokerLogin/login-none",
				"/OpenIDIdentityBrokerLogin/login-none" }) {
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
			http.setReadTimeout(10000);
			assertEquals(400, http.getResponseCode(), path);
		}
	}
}
