/*
 * Exercises login jobs on the server returned by TestServer.get(), seeding users, sign units,
 * identity providers or FIDO rows through the DAOs on a short-lived connection before calling the
 * server over HTTP or a service directly. Each test uses its own user name ("login-check",
 * "login-units", "login-claims"), so rows left by one test do not match another test's lookups on
 * the same organisation id. Work that finishes after the call returns, namely trusting sign unit
 * certificates after login and the FIDO updater thread, is checked by polling the database every
 * 50 ms for at most 100 rounds, about five seconds.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCrtBelongsTo;

/**
 * The login jobs no other test starts, on the running server: the password check
 * (/rest/v2/Login), the login page's data (/rest/login/v1/DashboardLogin), and the login
 * templates' script with the site values put in (test resource www/secsignid/login_index.js),
 * and the after-login work that trusts the certificates of the user's soft sign units; the claims
 * that identity tokens take from the user's profile; the FIDO metadata updater thread and the
 * administrator's metadata download, against a metadata service on this machine.
 */
class LoginJobsTest {

	/**
	 * Name/value header pairs passed as varargs: ask for a JSON answer and mark the request as
	 * XMLHttpRequest.
	 */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	/**
	 * Sends a form-encoded body with the JSON headers, so every POST and DELETE in this class is
	 * built the same way; the page and script calls below use server.call directly with false
	 * instead of true.
	 */
	private static TestServer.Response call(String method, String path, String form) throws Exception {
		return TestServer.get().call(method, path, "application/x-www-form-urlencoded", form, true, JSON);
	}

	@Test
	void passwordCheckTellsWhetherThePasswordIsRight() throws Exception {
		TestServer server = TestServer.get();
		// The user is created and given a password on a connection closed before the first HTTP
		// call, so the server's own connection reads the finished rows.
		try (Connection con = server.db.connect()) {
			SecPkiService service = RequestContext.getInstance().getAuthService();
			service.createSecSignId("login-check", server.orgId, null, true, null, false, null, true, null, con);
			// The created user is loaded again with findSecSignId and the password is set on that
			// loaded record.
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(service.findSecSignId("login-check", server.orgId, true, con), "login-Pw5", con);
		}
		// Correct credentials must give 200, pwdcorrect true and an extpersonid key in the answer.
		TestServer.Response right = call("POST", "/rest/v2/Login", "secsignid=login-check&password=login-Pw5");
		assertEquals(200, right.status(), right.body());
		Map<String, Object> answer = JsonParser.parse(right.body()).toMap();
		assertEquals(Boolean.TRUE, answer.get("pwdcorrect"), answer.toString());
		assertEquals(true, answer.containsKey("extpersonid"), answer.toString());
		// A wrong password and an unknown user are both checked only through pwdcorrect being
		// false; their HTTP status is not asserted.
		assertEquals(Boolean.FALSE, JsonParser.parse(call("POST", "/rest/v2/Login", "secsignid=login-check&password=wrong").body()).toMap().get("pwdcorrect"));
		assertEquals(Boolean.FALSE, JsonParser.parse(call("POST", "/rest/v2/Login", "secsignid=login-nobody&password=x").body()).toMap().get("pwdcorrect"));
		// The Login resource answers DELETE with 405 Method Not Allowed.
		assertEquals(405, call("DELETE", "/rest/v2/Login", null).status());
	}

	@Test
	void loginPageListsTheActiveIdentityProvidersAndItsSettings() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			// An active provider for the test organisation; the login page is expected to name it
			// as its active provider.
			OidcIdentityProv provider = new OidcIdentityProv();
			provider.setOrgId(server.orgId);
			provider.setActive(true);
			provider.setName("login-idp");
			provider.setClientId("login-client");
			provider.setClientSecret("login-secret");
			new OidcIdentityProvDao(null, null).insert(provider, con);
		}
		// The page data is fetched without the boolean flag that call() sets, and must name the
		// provider and give an authorization URL ending in the broker path.
		Map<String, Object> page = JsonParser.parse(server.call("GET", "/rest/login/v1/DashboardLogin", null, null, false, JSON).body()).toMap();
		assertEquals("login-idp", page.get("activeoidcprovider"), page.toString());
		assertEquals(true, String.valueOf(page.get("oidcauthurl")).endsWith("/OpenIDIdentityBrokerAuthorization/"), page.toString());
		// The info sub-resource must answer 200 and report pubSignUpPage as false for this setup.
		TestServer.Response info = server.call("GET", "/rest/login/v1/DashboardLogin/info", null, null, false, JSON);
		assertEquals(200, info.status(), info.body());
		assertEquals(Boolean.FALSE, JsonParser.parse(info.body()).toMap().get("pubSignUpPage"), info.body());
	}

	@Test
	void loginScriptGetsTheSiteValues() throws Exception {
		// The exact equality means the script must contain only the two variable lines, with the
		// service name filled in and preview true because of the v=preview query.
		String script = TestServer.get().call("GET", "/login_index.js?v=preview", null, null, false).body();
		assertEquals("var loginService = \"Example Hub\";\nvar loginPreview = true;\n", script);
	}

	@Test
	void loginTrustsTheCertificatesOfTheUsersSignUnits() throws Exception {
		TestServer server = TestServer.get();
		// Only the user id is set on this object; it is the example row passed to count below, so
		// the count covers trust rows of this user.
		UserCrtBelongsTo trusted = new UserCrtBelongsTo();
		try (Connection con = server.db.connect()) {
			SecPkiService service = RequestContext.getInstance().getAuthService();
			service.createSecSignId("login-units", server.orgId, null, true, null, false, null, true, null, con);
			SecSignID user = service.findSecSignId("login-units", server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "login-Pw6", con);
			SoftSignUnit unit = new SoftSignUnit();
			unit.setActive(true);
			unit.setOrgId(server.orgId);
			unit.setSignUnitId(4711L);
			unit.setAttribute("userIdId", user.getUserIdId());
			// A DER-encoded certificate freshly made for CN=login-units, stored on the sign unit
			// so the login has something to trust.
			unit.setAttribute("certificateBytes", new PkiTestKeys("CN=login-units").certificate.getEncoded());
			new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con, false);
			trusted.setUserIdId(user.getUserIdId());
		}
		// The trust rows appear after login returns, so the loop below polls instead of checking
		// once.
		server.login("login-units", "login-Pw6");
		long count = 0;
		// Stops at the first nonzero count or after 100 rounds of 50 ms; exactly one row is
		// expected for the single sign unit.
		for (int i = 0; i < 100 && count == 0; i++) {
			Thread.sleep(50);
			try (Connection con = server.db.connect()) {
				count = new UserCrtBelongsToDao(RequestContext.getInstance(), null).count(trusted, con);
			}
		}
		assertEquals(1, count);
	}

	@Test
	void fidoMetadataUpdaterDropsStaleRegistrationsAndRefusesAnUnverifiedToc() throws Exception {
		TestServer server = TestServer.get();
		// Counts requests to the local metadata service, once for the updater thread and once for
		// the administrator's download.
		AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the system pick a free loopback port, read back below to build the URL.
		HttpServer mds = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mds.createContext("/", exchange -> {
			downloads.incrementAndGet();
			// a TOC whose signature no FIDO root certificate vouches for
			byte[] toc = "eyJhbGciOiJFUzI1NiIsIng1YyI6W119.eyJubyI6MSwiZW50cmllcyI6W119.c2ln".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, toc.length);
			exchange.getResponseBody().write(toc);
			exchange.close();
		});
		mds.start();
		// The configured metadata URL ends in "/" so it hits the single context registered on the
		// local service.
		RequestContext.getInstance().getConfig().set("fido.metadata.url", "http://127.0.0.1:" + mds.getAddress().getPort() + "/");
		FidoCredential stale = new FidoCredential();
		stale.setUserIdentifier("login-fido-stale");
		stale.setSecSignIdName("login-fido-stale");
		stale.setChallenge("c3RhbGU=");
		stale.setFinished(Boolean.FALSE);
		// Created 86,400,000 ms (24 hours) ago and not finished, so the updater should treat the
		// registration as stale and delete it.
		stale.setCreated(new Date(System.currentTimeMillis() - 86400000L));
		OrgSettingsDao settings = new OrgSettingsDao(RequestContext.getInstance(), null);
		try (Connection con = server.db.connect()) {
			new FidoCredentialStore(RequestContext.getInstance(), null).insert(stale, con);
		}
		try {
			// Starts the updater thread once; its effects are only visible through the database.
			new FidoMetadataUpdater().start();
			Date nextUpdate = null;
			boolean gone = false;
			// Leaves the loop when the stale credential is gone and a next update date is stored,
			// or after 100 rounds.
			for (int i = 0; i < 100 && !(gone && nextUpdate != null); i++) {
				Thread.sleep(50);
				try (Connection con = server.db.connect()) {
					gone = new FidoCredentialStore(RequestContext.getInstance(), null).findByChallenge("c3RhbGU=", con).isEmpty();
					nextUpdate = settings.loadSettings(RequestContext.getInstance().getOrgId(con), con).getNextUpdate();
				}
			}
			assertTrue(gone);
			// One download shows the thread fetched the TOC exactly once during the wait.
			assertEquals(1, downloads.get());
			// Even though the TOC is refused, the next update must be more than 20 hours (20 ×
			// 3,600,000 ms) ahead.
			assertTrue(nextUpdate != null && nextUpdate.getTime() > System.currentTimeMillis() + 20 * 3600000L, String.valueOf(nextUpdate));
			// the administrator's own download of the TOC is refused the same way
			assertEquals(200, call("POST", "/rest/v2/FIDOSettings/UpdateMetaData", "").status());
			assertEquals(2, downloads.get());
			try (Connection con = server.db.connect()) {
				// No TOC is stored, since its signature is not verified.
				assertEquals(null, settings.loadSettings(RequestContext.getInstance().getOrgId(con), con).getMetaDataToc());
			}
		} finally {
			// stop(0) closes the local service at once, also when an assertion above fails.
			mds.stop(0);
		}
	}

	@Test
	void tokenClaimsComeFromTheProfileAndOnlyAVerifiedAddress() throws Exception {
		TestServer server = TestServer.get();
		OidcAttributeResolver resolver = new OidcAttributeResolver();
		try (Connection con = server.db.connect()) {
			SecPkiService service = RequestContext.getInstance().getAuthService();
			IdProfile profile = new IdProfile();
			profile.setFirstName("Clara");
			profile.setEmailAddress("login-claims@example.org");
			// The profile's email is not marked verified when the user is created.
			service.createSecSignId("login-claims", server.orgId, profile, false, null, false, null, true, null, con);
			// A profile field such as firstName resolves to its value whatever the last two flags
			// are.
			assertEquals("Clara", resolver.resolveAttribute("firstName", null, server.orgId, null, "login-claims", false, false, con).getValue());
			// With the last flag false an unverified address yields null; with it true, below, the
			// same lookup throws.
			assertEquals(null, resolver.resolveAttribute("email", null, server.orgId, null, "login-claims", false, false, con));
			// an address that is not verified never names the user
			assertThrows(RestException.class, () -> resolver.resolveAttribute("email", null, server.orgId, null, "login-claims", false, true, con));
			// Marking the address verified and updating the profile makes the same strict lookup
			// return it.
			profile.setEmailAddressVerifd(true);
			new IdProfileDao(RequestContext.getInstance(), null).update(profile, con);
			assertEquals("login-claims@example.org", resolver.resolveAttribute("email", null, server.orgId, null, "login-claims", false, true, con).getValue());
			// An attribute name the resolver does not know throws RestException.
			assertThrows(RestException.class, () -> resolver.resolveAttribute("shoeSize", null, server.orgId, null, "login-claims", false, false, con));
		}
	}
}
