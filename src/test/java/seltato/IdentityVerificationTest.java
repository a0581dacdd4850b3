/*
 * Exercises the identity verification REST resource on the shared TestServer, and the account,
 * external user and history services behind it. Most resource tests first store an active provider
 * of a numbered type through the provider helper. They then send form data with JSON Accept and
 * XMLHttpRequest headers. Calls that reach a provider end in licence refusal texts, which the
 * assertions look for in the body. The overview test turns remotesignature.enabled on only around
 * its GET. The service tests work on a direct database connection and check that accounts are
 * reused, kept within their org and deleted.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;

/**
 * The identity verification of the signature portal (/rest/signatureportal/v1/IdentityVerification):
 * adding, checking and registering an identity at a remote signature provider (sign-me, Swisscom)
 * and cancelling a verification. The providers' clients stand behind their licence options, so the
 * calls that reach a provider answer its refusal; the accounts and the history they rest on are
 * tested through their services.
 */
class IdentityVerificationTest {

	/** The resource under test; naming it keeps this test out of a build that leaves the handler out. */
	private static final Class<?> RESOURCE = IdentityVerificationHandler.class;

	/**
	 * Header name/value pairs passed as varargs to server.call; the overview request lists them
	 * one by one after its cookie.
	 */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	/**
	 * Body type of the POST requests, whose bodies are URL-encoded name=value pairs.
	 */
	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String PATH = "/rest/signatureportal/v1/IdentityVerification";

	/** An active provider of the type in the test org, with a soft sign unit of its own. */
	private static Long provider(String name, long type) throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			// The server builds the provider for the test org; only the insert below stores it and
			// gives it the ID returned.
			RemoteSigProv provider = server.remoteProvider(name, type, con);
			// Set before the insert, so the attribute is stored with the provider.
			provider.setAttribute("qualSigAllowed", Boolean.TRUE);
			new RemoteSigProvDao(RequestContext.getInstance(), null).insert(provider, con);
			return provider.getId();
		}
	}

	@Test
	void checkAndAddIdentityAtSwisscomAnswerTheProvidersLicenceRefusal() throws Exception {
		TestServer server = TestServer.get();
		// Provider of type 4; each call to the helper uses its own name, so tests do not share
		// providers.
		Long swisscom = provider("identity-swisscom-check", 4);
		// The plus sign of the phone number is sent as %2B, because a raw plus would be decoded as
		// a space in a form body.
		String person = "remotesigprovid=" + swisscom + "&firstname=Ada&lastname=Lovelace&mobilephonenr=%2B41791234567";
		TestServer.Response checked = server.call("POST", PATH + "/CheckIdentity", FORM, person, true, JSON);
		assertEquals(200, checked.status(), checked.body());
		assertTrue(checked.body().contains("Licence option is missing"), checked.body());
		// The check answers 200 with the refusal in its body and reports the person as not
		// identified.
		assertTrue(checked.body().contains("\"___isidentified\":false"), checked.body());
		TestServer.Response added = server.call("POST", PATH + "/AddIdentity", FORM, person, true, JSON);
		assertEquals(200, added.status(), added.body());
		assertTrue(added.body().contains("Licence option is missing"), added.body());
		// AddIdentity also answers 200 and reports that no signer exists.
		assertTrue(added.body().contains("\"signerexisting\":false"), added.body());
		// A refused add must leave the admin without any account of type 4 in the org.
		try (Connection con = server.db.connect()) {
			assertTrue(new RemSigAccountService(RequestContext.getInstance(), null)
					.findAccountsByUserAndType(server.adminId, 4, server.orgId, con).isEmpty());
		}
		// An ID that no stored provider has is answered with a message naming the missing
		// provider; the status is only printed, not asserted.
		TestServer.Response unknown = server.call("POST", PATH + "/CheckIdentity", FORM, "remotesigprovid=999999", true, JSON);
		assertTrue(unknown.body().contains("No remote signature provider"), unknown.status() + " " + unknown.body());
		// An operation name the resource does not know is answered with 400.
		assertEquals(400, server.call("POST", PATH + "/Nothing", FORM, "remotesigprovid=" + swisscom, true, JSON).status());
	}

	@Test
	void registerIdentityIsRefusedByTheLicence() throws Exception {
		TestServer server = TestServer.get();
		// Provider of type 1; unlike CheckIdentity and AddIdentity, registration answers the
		// licence refusal with status 400.
		Long signMe = provider("identity-signme", 1);
		TestServer.Response registered = server.call("POST", PATH + "/RegisterIdentity", FORM,
				"remotesigprovid=" + signMe + "&username=ada%40example.org&mobilephonenr=%2B49171234567", true, JSON);
		assertEquals(400, registered.status(), registered.body());
		assertTrue(registered.body().contains("Licence is exhausted for identity verification"), registered.body());
	}

	@Test
	void theOverviewListsTheProvidersWithTheUsersAccountsAndCancelNeedsAKnownProvider() throws Exception {
		TestServer server = TestServer.get();
		Long swisscom = provider("identity-swisscom-overview", 3);
		try (Connection con = server.db.connect()) {
			SecPkiService secPki = new SecPkiService();
			// Creates a user ID in the test org; the password set below lets this user log in
			// through the dashboard.
			secPki.createSecSignId("identity-user", server.orgId, null, true, null, false, null, true, null, con);
			welroren.mobile.bo.SecSignID user = secPki.findSecSignId("identity-user", server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "identity-secret", con);
			// Account of type 3 with a phone number, which the overview must then list next to the
			// provider.
			new RemSigAccountService(RequestContext.getInstance(), null).createAccountByIdentityId(user.getUserIdId(), "+41790000001", 3, server.orgId, con);
		}
		// The cookie of this user's session, so the overview lists this user's accounts.
		String cookie = server.login("identity-user", "identity-secret");
		// with remote signatures on, the providers are those that serve an action type the workflows allow
		ConfigProperties config = RequestContext.getInstance().getConfig();
		config.set("remotesignature.enabled", "true");
		TestServer.Response overview;
		try {
			// No admin flag here; the request is made as the logged-in user, with the cookie and
			// the four JSON header values.
			overview = server.call("GET", PATH, null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]);
		} finally {
			config.set("remotesignature.enabled", "false");
		}
		assertEquals(200, overview.status(), overview.body());
		assertTrue(overview.body().contains("identity-swisscom-overview"), overview.body());
		assertTrue(overview.body().contains("+41790000001"), overview.body());
		// The overview body carries the ___showidentbutton field.
		assertTrue(overview.body().contains("___showidentbutton"), overview.body());

		// A cancel needs the RemoteSigProvider parameter: a stored provider gives 200, none gives
		// 400 and an unknown ID gives 404.
		assertEquals(200, server.call("DELETE", PATH + "/process-1?RemoteSigProvider=" + swisscom, null, null, true, JSON).status());
		assertEquals(400, server.call("DELETE", PATH + "/process-1", null, null, true, JSON).status());
		assertEquals(404, server.call("DELETE", PATH + "/process-1?RemoteSigProvider=999999", null, null, true, JSON).status());
		// DELETE on /Cache answers 200 instead of being read as a process ID.
		assertEquals(200, server.call("DELETE", PATH + "/Cache", null, null, true, JSON).status());
		// With a type 2 provider the cancel reaches the provider and comes back with the licence
		// refusal.
		Long signMe = provider("identity-signme-cancel", 2);
		TestServer.Response cancelled = server.call("DELETE", PATH + "/process-1?RemoteSigProvider=" + signMe, null, null, true, JSON);
		assertTrue(cancelled.body().contains("Licence option is missing"), cancelled.status() + " " + cancelled.body());
	}

	@Test
	void accountsAreKeptOncePerUserTypeAndNameAndStayInTheirOrg() throws Exception {
		TestServer server = TestServer.get();
		RemSigAccountService service = new RemSigAccountService(RequestContext.getInstance(), null);
		try (Connection con = server.db.connect()) {
			// Creates a type 1 account for the admin by user name in the test org.
			RemSigProvAccnt byName = service.createAccountByUsername(server.adminId, "identity-rules@example.org", 1, server.orgId, con);
			assertNotNull(byName.getAccountId());
			// Creating it again with the same user, type and name returns the stored account's ID
			// instead of a second account.
			assertEquals(byName.getAccountId(), service.createAccountByUsername(server.adminId, "identity-rules@example.org", 1, server.orgId, con).getAccountId());
			// An account bound to an external user, with a 64-character identity ID; the service
			// counts it as a type 1 account of its own kind.
			RemSigProvAccnt external = service.createAccountByExternalIdentityId("identity-extern@example.org", "ab".repeat(32), 1, server.orgId, con);
			assertTrue(RemSigAccountService.isSignMeAccount(external));
			assertEquals("identity-rules@example.org", RemSigAccountService.getIdentityId(byName));
			assertEquals(1, service.findAccountsByExternalUserAndType("identity-extern@example.org", 1, server.orgId, con).size());
			// The same external user has no account of type 2, so the lookup filters by type as
			// well.
			assertTrue(service.findAccountsByExternalUserAndType("identity-extern@example.org", 2, server.orgId, con).isEmpty());
			// An account ID looked up under another org finds nothing.
			assertNull(service.findAccount(byName.getAccountId(), server.orgId + 1000, con));
			ExternalUserService externals = new ExternalUserService(RequestContext.getInstance(), null);
			externals.saveExternalUser("identity-new@example.org", null, null, "Ada", null, true, server.orgId, con);
			// The second save passes null for the first name and still returns "Ada", so null
			// fields do not overwrite stored values.
			assertEquals("Ada", externals.saveExternalUser("identity-new@example.org", null, null, null, null, true, server.orgId, con).getFirstName());

			// Date(0) is the epoch; the state read back shows the identity state stored and
			// signing marked as not possible.
			service.updateIdentityState(byName.getAccountId(), new Date(0), "LAWFULLY_VERIFIED_HIGH", "VERIFIED", true, false, server.orgId, con);
			RemSigProvAccnt updated = service.findAccount(byName.getAccountId(), server.orgId, con);
			assertEquals("LAWFULLY_VERIFIED_HIGH", updated.getAttribute("identityState"));
			assertEquals(Boolean.FALSE, updated.getAttribute("signingPossible"));

			// Deleting under a foreign org leaves the account in place, as the next line checks.
			service.deleteAccount(byName.getAccountId(), server.orgId + 1000, con);
			assertNotNull(service.findAccount(byName.getAccountId(), server.orgId, con));
			service.deleteAccount(byName.getAccountId(), server.orgId, con);
			List<RemSigProvAccnt> left = service.findAccountsByUserAndType(server.adminId, 1, server.orgId, con);
			// After the delete in the right org, the admin's type 1 accounts no longer include it.
			assertTrue(left.stream().noneMatch(a -> byName.getAccountId().equals(a.getAccountId())), left.toString());
		}
	}

	@Test
	void theHistoryKeepsTheProvidersProcessId() throws Exception {
		TestServer server = TestServer.get();
		IdentVerifyHistoryService service = new IdentVerifyHistoryService(RequestContext.getInstance(), null);
		try (Connection con = server.db.connect()) {
			// The new history is created for the test org, which the stored row must keep.
			IdentVerifyHstry history = service.createHistory(server.orgId, null, con);
			history.setExternalUsername("identity-history@example.org");
			history.setIdentificationId("identity-process-7f3a");
			history.setProviderType(3);
			service.saveHistory(history, con);
			// The pattern has only the identification ID set, and the provider's process ID alone
			// finds the stored row.
			IdentVerifyHstry pattern = new IdentVerifyHstry();
			pattern.setIdentificationId("identity-process-7f3a");
			IdentVerifyHstry stored = service.findFirst(pattern, con);
			assertEquals("identity-history@example.org", stored.getExternalUsername());
			assertEquals(server.orgId, stored.getOrgId());
		}
	}
}
