package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * The SAML identity provider and the SAML and OIDC identity brokers sit behind the licence: with
 * none enabling them here, each refuses at once instead of leaving the client waiting. The SAML
 * broker's service provider metadata for a configured identity provider is served all the same.
 */
class LoginBrokerLicenceTest {

	@Test
	void samlAndOidcBehindTheLicenceAreRefusedAtOnce() throws Exception {
		TestServer server = TestServer.get();
		for (String path : new String[] { "/saml2/login-none", "/SamlIdentityBrokerLogin/login-none", "/SamlIdentityBrokerAuthorization/login-none",
				"/SamlIdentityBrokerLogout/login-none", "/OpenIDIdentityBrokerLogin/login-none", "/OpenIDIdentityBrokerAuthorization/login-none",
				"/OpenIDIdentityBrokerLogout/login-none" }) {
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
			http.setReadTimeout(10000);
			assertEquals(400, http.getResponseCode(), path);
		}
	}

	@Test
	void samlBrokerServesItsServiceProviderMetadata() throws Exception {
		TestServer server = TestServer.get();
		SamlIdentityProv idp = new SamlIdentityProv();
		idp.setOrgId(server.orgId);
		idp.setName("login-corp-idp");
		idp.setActive(true);
		idp.setNameIdPolicy("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		idp.setAttrForDepartment("department");
		try (Connection con = server.db.connect()) {
			new AbstractDao<SamlIdentityProv>(RequestContext.getInstance(), null) {
				@Override
				protected SamlIdentityProv create() {
					return new SamlIdentityProv();
				}
			}.insert(idp, con);
			// the department mapping is stored and read back with the provider
			assertEquals("department", new SamlProviderLookup(RequestContext.getInstance(), null).findProviders("login-corp-idp", null, server.orgId, con)
					.get(0).getAttrForDepartment());
		}
		TestServer.Response meta = server.call("GET", "/SamlServiceProviderMeta/login-corp-idp", null, null, false);
		assertEquals(200, meta.status(), meta.body());
		assertTrue(meta.body().contains("/SamlServiceProviderMeta/login-corp-idp\"") && meta.body().contains("/SamlIdentityBrokerLogin/login-corp-idp"),
				meta.body());
		TestServer.Response unknown = server.call("GET", "/SamlServiceProviderMeta/login-none", null, null, false);
		assertTrue(unknown.body().contains("<error>400</error>"), unknown.body());
	}
}
