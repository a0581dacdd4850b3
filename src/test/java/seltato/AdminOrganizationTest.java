/*
 * Tests the organisation REST resource, the fixed-signature reminder and the reach of a user who
 * logs in with a password, all against the one shared TestServer. Each test sets up its users,
 * groups and settings through DAOs and services on its own connection from TestServer.get().db. It
 * then checks the HTTP answers, and where the answer alone proves little, the database or the
 * received mails. The mail list is fetched once before all tests, and the tests read it only after
 * causing mail, so they depend on it filling as the server sends.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.bo.Schedule;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Organisations, the fixed-signature reminder (the work of a schedule, which no server process of this
 * licence runs, so it is called as the schedule would) and the rights of an administrator who logs in
 * through the pages, on the running server; its mail goes to an SMTP server of this program
 * (SmtpServer) that keeps what it receives.
 */
class AdminOrganizationTest {

	/**
	 * Header names and values alternate, so the array can be passed whole as varargs, or element
	 * by element after a Cookie pair as the login test does.
	 */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	/**
	 * Both mail assertions find a mail by the recipient address it starts with.
	 */
	private static List<String> mails;

	@BeforeAll
	static void receiveMail() throws Exception {
		mails = TestServer.get().mails();
	}

	/**
	 * The 200 check runs first, with the body as its message, so a refused call reports the
	 * server's answer rather than a parse error.
	 */
	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	/**
	 * Every admin-side call of this class goes through here with a JSON content type and the JSON
	 * header pairs; the login test calls the server directly with its cookie instead.
	 */
	private static TestServer.Response call(String method, String path, String jsonBody) throws Exception {
		return TestServer.get().call(method, path, "application/json", jsonBody, true, JSON);
	}

	@Test
	void organisationsAreCreatedWithTheirAdministratorListedUpdatedAndDeleted() throws Exception {
		String admin = "admin-orgadmin@example.org";
		// Without the administrator's fields the org is refused with 400 and nothing is kept,
		// which is why the next create with the same short name succeeds.
		TestServer.Response missingAdmin = call("POST", "/rest/v1/Organization", "{\"shortname\":\"admin-org\",\"baseurl\":\"https://admin-org.example.org\"}");
		assertEquals(400, missingAdmin.status(), missingAdmin.body());

		Object id = json(call("POST", "/rest/v1/Organization", "{\"shortname\":\"admin-org\",\"name\":\"Admin Org\",\"baseurl\":\"https://admin-org.example.org\","
				+ "\"secsignid\":\"" + admin + "\",\"email\":\"" + admin + "\",\"firstname\":\"Ada\",\"lastname\":\"Admin\"}")).get("id");
		// The same short name is refused with 409 even though the base URL and administrator
		// differ, so the short name alone decides the conflict.
		assertEquals(409, call("POST", "/rest/v1/Organization", "{\"shortname\":\"admin-org\",\"baseurl\":\"https://x.example.org\","
				+ "\"secsignid\":\"x\",\"email\":\"x@example.org\",\"firstname\":\"X\",\"lastname\":\"X\"}").status());
		// the administrator is a member of the new org's SysAdmin group; the account mail (9) needs the
		// org's default e-mail patterns, which no licence here asks for, so only a warning tells of it
		assertTrue(mails.stream().noneMatch(m -> m.startsWith(admin)));
		try (Connection con = TestServer.get().db.connect()) {
			// The id is parsed from its text, so this works whatever number type the JSON parser
			// gave it.
			Long orgId = Long.valueOf(id.toString());
			SecSignID secSignId = new SecPkiService().findSecSignId(admin, orgId, true, con);
			UserGroupDao groups = new UserGroupDao(RequestContext.getInstance(), null);
			// The SysAdmin group is looked up by name within the new org, so membership of another
			// org's SysAdmin would not pass.
			assertTrue(groups.isMember(secSignId.getUserIdId(), groups.getIdByName("SysAdmin", orgId, con), con));
			// the permission items that grant data processes stand as groups of the new org
			assertTrue(groups.getIdByName("ViewAdmin", orgId, con) != null);
		}

		// The list is a map keyed by the org id as text, with each org's fields as a nested map.
		assertEquals("admin-org", ((Map<?, ?>) json(call("GET", "/rest/v1/Organization", null)).get(id.toString())).get("shortname"));
		// Keeping the org's own short name on update is no conflict.
		json(call("PUT", "/rest/v1/Organization/" + id, "{\"shortname\":\"admin-org\",\"name\":\"Renamed\",\"baseurl\":\"https://renamed.example.org\"}"));
		Map<String, Object> details = json(call("GET", "/rest/v1/Organization/" + id, null));
		assertEquals("Renamed", details.get("name"));
		assertEquals("https://renamed.example.org", details.get("baseurl"));
		// a short name that no org holds may be taken
		json(call("PUT", "/rest/v1/Organization/" + id, "{\"shortname\":\"admin-org-renamed\",\"name\":\"Renamed\",\"baseurl\":\"https://renamed.example.org\"}"));
		assertEquals("admin-org-renamed", json(call("GET", "/rest/v1/Organization/" + id, null)).get("shortname"));

		json(call("DELETE", "/rest/v1/Organization/" + id, null));
		// The list no longer holds the id once the delete has answered 200.
		assertFalse(json(call("GET", "/rest/v1/Organization", null)).containsKey(id.toString()));
		// The org the server itself runs for cannot be deleted, which also keeps it in place for
		// the other tests.
		assertEquals(403, call("DELETE", "/rest/v1/Organization/" + TestServer.get().orgId, null).status());
	}

	@Test
	void activeUsersWithoutAFixedSignatureImageAreRemindedOnceADay() throws Exception {
		TestServer server = TestServer.get();
		RequestContext ctx = RequestContext.getInstance();
		String address = "admin-unsigned@example.org";
		// Only the org id is set; this stands in for what the schedule would pass when it runs the
		// reminder.
		Schedule schedule = new Schedule();
		schedule.setOrgId(server.orgId);
		WorkflowSettingsDao settings = new WorkflowSettingsDao(ctx, null);
		try (Connection con = server.db.connect()) {
			IdProfile profile = new IdProfile();
			profile.setEmailAddress(address);
			profile.setFirstName("Una");
			// The profile's e-mail address is where the reminder is sent, and the assertions
			// filter mails by it.
			new SecPkiService().createSecSignId("admin-unsigned", server.orgId, profile, true, null, false, null, true, null, con);
			// Moving the status change three days back puts it beyond the 2 days set for
			// fixed_signature_images_activated_from_days below.
			try (PreparedStatement stmt = con.prepareStatement("UPDATE UserStatus SET statusChangeDate = now() - interval '3 days' WHERE userIdId = ?")) {
				stmt.setLong(1, new SecPkiService().findSecSignId("admin-unsigned", server.orgId, true, con).getUserIdId());
				stmt.executeUpdate();
			}
			EMailGroup group = new EMailGroup();
			group.setOrgId(server.orgId);
			group.setGroupType(3L);
			group.setName("admin-reminders");
			group.setShortName("admin-reminders");
			// The insert must come first because it gives the group the id that the pattern load
			// below uses.
			new EMailGroupManager(ctx, null).insert(group, con);
			new EMailPatternManager(ctx, null).insertAll(DefaultEMailGroup.loadEmailPatterns(63, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
			WorkflowConfLoader confs = new WorkflowConfLoader(ctx, null);
			// A default workflow configuration is added only when the org has none, so a second
			// run does not insert another.
			if (confs.loadByOrgId(server.orgId, con) == null)
				confs.insert(WorkflowConfLoader.getDefaultConfig(server.orgId), con);
			SignatureImageService service = new SignatureImageService(ctx, null);
			// The finally turns the feature off again even if a reminder run throws, so other
			// tests meet it disabled.
			try {
				settings.setSetting("fixed_signature_image_enabled", "true", server.orgId, con);
				settings.setSetting("fixed_signature_images_activated_from_days", "2", server.orgId, con);
				settings.setSetting("fixed_signature_images_activated_from_days_reminder", "3", server.orgId, con);
				service.sendMissingFixedSignatureReminders(schedule, con);
				// The second run in the same moment must send nothing, which the count of one
				// below checks.
				service.sendMissingFixedSignatureReminders(schedule, con);
			} finally {
				settings.setSetting("fixed_signature_image_enabled", "false", server.orgId, con);
			}
		}
		List<String> reminders = mails.stream().filter(m -> m.startsWith(address)).toList();
		// All mails are the failure message, so a miss shows what was actually sent.
		assertEquals(1, reminders.size(), mails.toString());
		assertTrue(reminders.get(0).contains("Missing fixed signature image"), reminders.get(0));
	}

	@Test
	void aSysAdminWhoLogsInThroughThePagesGetsTheRestLists() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			SecPkiService service = new SecPkiService();
			service.createSecSignId("admin-sysadmin", server.orgId, null, true, null, false, null, true, null, con);
			SecSignID user = service.findSecSignId("admin-sysadmin", server.orgId, true, con);
			// The password makes the user able to log in through the pages with server.login.
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "admin-secret", con);
			// The membership added here is what the later assertions expect to open the admin
			// lists and the server information.
			new UserGroupMemberManager(RequestContext.getInstance(), null).addMember(user.getUserIdId(), con);
			// The second user gets the same password but no membership, as the contrast case.
			service.createSecSignId("admin-nogroup", server.orgId, null, true, null, false, null, true, null, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(service.findSecSignId("admin-nogroup", server.orgId, true, con), "admin-secret", con);
		}
		String cookie = server.login("admin-sysadmin", "admin-secret");
		// The cookie pair comes before the JSON header pairs, and the false flag leaves the call
		// to the cookie's session.
		TestServer.Response list = server.call("GET", "/rest/v1/UserGroup", null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]);
		assertTrue(json(list).containsKey("SysAdmin"));
		String dashboard = server.call("GET", "/", null, null, false, "Cookie", cookie).body();
		// The dashboard must show the section and must not still hold the %server-info%
		// placeholder unreplaced.
		assertTrue(dashboard.contains("Server information") && !dashboard.contains("%server-info%"), dashboard);
		cookie = server.login("admin-nogroup", "admin-secret");
		assertFalse(server.call("GET", "/", null, null, false, "Cookie", cookie).body().contains("Server information"));
		// The same list the member got is refused with 403 for the user without the group.
		assertEquals(403, server.call("GET", "/rest/v1/UserGroup", null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]).status());
	}
}
