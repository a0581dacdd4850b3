/*
 * Tests the administration REST resources over HTTP on the shared TestServer, called with the JSON
 * header pairs and the flag used for the org's administrator. Each test prepares what it needs
 * directly, through services or SQL on a connection from TestServer.get().db, and then checks the
 * status, the JSON answer and, where it matters, the stored rows. CSV imports go through upload,
 * which builds the multipart body by hand, and LDAP imports go through an in-memory directory from
 * LdapClientTest. The helpers json and call are the same as in the organisation test, and members
 * reads the users of one group.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.user.bo.SignUpConf;

/** The administration REST resources, called over HTTP on the running server as the org's administrator. */
class AdminRestTest {

	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	/**
	 * The boundary must not occur inside the CSV or mapping sent in the parts.
	 */
	private static final String BOUNDARY = "----import";

	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	private static TestServer.Response call(String method, String path, String jsonBody) throws Exception {
		return TestServer.get().call(method, path, "application/json", jsonBody, true, JSON);
	}

	/**
	 * The mapping part is sent only when given, so a null mapping posts the file alone, as the
	 * preview call does.
	 */
	private static TestServer.Response upload(String path, String csv, String mapping) throws Exception {
		StringBuilder body = new StringBuilder();
		if (mapping != null)
			body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"mapping\"\r\n\r\n").append(mapping).append("\r\n");
		body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"csv_file\"; filename=\"users.csv\"\r\n\r\n")
				.append(csv).append("\r\n--").append(BOUNDARY).append("--\r\n");
		return TestServer.get().call("POST", path, "multipart/form-data; boundary=" + BOUNDARY, body.toString(), true, JSON);
	}

	/**
	 * The users list of one group's details; the cast follows the JSON shape of that answer.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> members(Object groupId) throws Exception {
		return (List<Object>) json(call("GET", "/rest/v1/UserGroup/" + groupId, null)).get("users");
	}

	@Test
	void userGroupsAreCreatedRenamedFilledAndDeleted() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			// A PIN user to be added to the groups below.
			server.addPinUser("groupmember", "member-pin", con);
		}
		Object staff = json(call("POST", "/rest/v1/UserGroup", "{\"usergroupname\":\"Staff\"}")).get("id");
		Object team = json(call("POST", "/rest/v1/UserGroup", "{\"usergroupname\":\"Team\"}")).get("id");
		// A second group with an existing name is refused with 409.
		assertEquals(409, call("POST", "/rest/v1/UserGroup", "{\"usergroupname\":\"Team\"}").status());
		// Posting a new name to an existing group's id renames it.
		json(call("POST", "/rest/v1/UserGroup/" + staff, "{\"usergroupname\":\"Office\"}"));
		assertTrue(json(call("GET", "/rest/v1/UserGroup", null)).containsKey("Office"));

		// adding a member to a second group keeps the first membership
		json(call("POST", "/rest/v1/UserGroup/" + staff, "{\"secsignids\":[\"groupmember\"]}"));
		json(call("POST", "/rest/v1/UserGroup/" + team, "{\"secsignids\":[\"groupmember\"]}"));
		// Each group has one member, so the second add did not move the user out of the first
		// group.
		assertEquals(1, members(staff).size());
		assertEquals(1, members(team).size());
		// An unknown name is answered with 404.
		assertEquals(404, call("POST", "/rest/v1/UserGroup/" + team, "{\"secsignids\":[\"nobody\"]}").status());
		// the SecSign ID members, each under its name
		try (Connection con = server.db.connect()) {
			for (String name : new String[] { "group.one", "group.two" })
				new SecPkiService().createSecSignId(name, server.orgId, null, true, null, false, null, true, null, con);
		}
		json(call("POST", "/rest/v1/UserGroup/" + team, "{\"secsignids\":[\"group.one\",\"group.two\"]}"));
		// The keys must be exactly the two names, so groupmember, added through addPinUser, is not
		// listed in this view.
		assertEquals(Set.of("group.one", "group.two"), json(call("GET", "/rest/v1/UserGroup/" + team + "?secsignid", null)).keySet());

		// Two ids joined by a comma delete both groups in one call.
		json(call("DELETE", "/rest/v1/UserGroup/" + staff + "," + team, null));
		assertFalse(json(call("GET", "/rest/v1/UserGroup", null)).containsKey("Office"));
	}

	@Test
	void protectedGroupsAndBadRangesAreRefused() throws Exception {
		// The SysAdmin group's id is read from the list, which is keyed by group name.
		Object sysAdmin = ((Map<?, ?>) json(call("GET", "/rest/v1/UserGroup", null)).get("SysAdmin")).get("id");
		assertEquals(403, call("DELETE", "/rest/v1/UserGroup/" + sysAdmin, null).status());
		// a client that asks for JSON without X-Requested-With gets the status and the error as JSON too
		TestServer.Response plain = TestServer.get().call("DELETE", "/rest/v1/UserGroup/" + sysAdmin, null, null, true, "Accept", "application/json");
		assertEquals(403, plain.status(), plain.body());
		// The error code comes back as a Long, the type the JSON parser gives whole numbers.
		assertEquals(403L, JsonParser.parse(plain.body()).toMap().get("error"));
		TestServer.Response badRange = TestServer.get().call("POST", "/rest/v1/UserGroup/" + sysAdmin + "?update=ipRanges",
				"application/x-www-form-urlencoded", "update=ipRanges&ip_range_spec0=10.0.0.0%2F99", true, JSON);
		assertEquals(400, badRange.status(), badRange.body());
	}

	@Test
	void usersAreImportedFromCsvAfterTheMappingPreview() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			// an org without a sign-up configuration opens the page too
			try (PreparedStatement stmt = con.prepareStatement("DELETE FROM SignUpConf WHERE orgId = ?")) {
				stmt.setLong(1, server.orgId);
				stmt.executeUpdate();
			}
			assertNull(json(call("GET", "/rest/v1/Enrollment", null)).get("language"));
			SignUpConf config = new SignUpConf();
			config.setAttribute("languageCode", "de");
			// A saved configuration with the language code de must show up as the page's language.
			new SignUpConfigService(RequestContext.getInstance(), null).saveConfig(config, List.of(), server.orgId, con);
		}
		assertEquals("de", json(call("GET", "/rest/v1/Enrollment", null)).get("language"));

		// Semicolon-separated headers, among them German and custom names, for the preview to map.
		String csv = "username;E-Mail;Vorname;department\ncsv.one;one@example.com;One;Sales\ncsv.two;two@example.com;Two;IT\n";
		Map<String, Object> preview = json(upload("/rest/v1/Enrollment/invitationMapping", csv, null));
		// Each header is matched to a field in column order, and the unknown department column
		// becomes an ExtPersonData field.
		assertEquals(List.of("SecSignID.userName", "IdProfile.emailAddress", "IdProfile.firstName", "ExtPersonData.department"),
				preview.get("mappings"));

		String mapping = "{\"SecSignID.userName\":\"username\",\"IdProfile.emailAddress\":\"E-Mail\"}";
		// Only two fields are mapped, yet both rows are imported.
		assertEquals(2L, ((Number) json(upload("/rest/v1/Enrollment/CSVImport", csv, mapping)).get("numOfImportedUsers")).longValue());
		try (Connection con = server.db.connect()) {
			assertNotNull(new SecPkiService().findSecSignId("csv.two", server.orgId, true, con));
		}

		// a user name column with capitals, names in mixed case: stored in lower case
		json(upload("/rest/v1/Enrollment/CSVImport", "UserName\nCSV.Four\n", "{\"SecSignID.userName\":\"UserName\"}"));
		try (Connection con = server.db.connect()) {
			// The name written as CSV.Four is found in lower case.
			assertNotNull(new SecPkiService().findSecSignId("csv.four", server.orgId, true, con));
		}

		// one name twice: nothing is imported
		TestServer.Response twice = upload("/rest/v1/Enrollment/CSVImport", "username\ncsv.three\ncsv.three\n", "{\"SecSignID.userName\":\"username\"}");
		assertEquals(400, twice.status(), twice.body());
		try (Connection con = server.db.connect()) {
			assertNull(new SecPkiService().findSecSignId("csv.three", server.orgId, true, con));
		}
	}

	@Test
	void usersAreImportedFromAnLdapDirectory() throws Exception {
		InMemoryDirectoryServer ldap = LdapClientTest.startLdapServer();
		try {
			// The body is left open so that the same connection data can be sent with and without
			// a mapping.
			String body = "{\"ldapurl\":\"ldap://127.0.0.1:" + ldap.getListenPort() + "\",\"adminaccount\":\"cn=admin," + LdapClientTest.BASE
					+ "\",\"adminpwd\":\"secret\",\"usersbasedn\":\"" + LdapClientTest.BASE + "\"";
			// Without a mapping the call only counts the users of the directory.
			Map<String, Object> preview = json(call("POST", "/rest/v1/Enrollment/LDAPImport", body + "}"));
			assertEquals(2L, ((Number) preview.get("numberOfUsers")).longValue());

			// With a mapping the same call imports them, taking the user name from sAMAccountName
			// and the mail from mail.
			Map<String, Object> result = json(call("POST", "/rest/v1/Enrollment/LDAPImport",
					body + ",\"mapping\":{\"SecSignID.userName\":\"sAMAccountName\",\"IdProfile.emailAddress\":\"mail\"}}"));
			assertEquals(2L, ((Number) result.get("numOfImportedUsers")).longValue());
			try (Connection con = TestServer.get().db.connect()) {
				assertNotNull(new SecPkiService().findSecSignId("bob", TestServer.get().orgId, true, con));
			}
		} finally {
			// The LDAP server is shut down even when an assertion fails.
			ldap.shutDown(true);
		}
	}

	@Test
	void orgConfigurationIsReadAndUpdated() throws Exception {
		// An empty base URL is refused with 400.
		assertEquals(400, call("POST", "/rest/v1/OrgConfig", "{\"baseurl\":\"\"}").status());
		json(call("POST", "/rest/v1/OrgConfig", "{\"baseurl\":\"https://id.example.org\"}"));
		assertEquals("https://id.example.org", json(call("GET", "/rest/v1/OrgConfig", null)).get("baseurl"));
	}

	@Test
	void serverSchedulesAreListedUpdatedAndRunBehindTheLicence() throws Exception {
		TestServer server = TestServer.get();
		Schedule schedule = new Schedule();
		schedule.setName("cleanup");
		schedule.setDescription("Cleanup");
		schedule.setServerProcess("welroren.cleanup");
		Schedule hidden = new Schedule();
		hidden.setName("hidden");
		// A server process that no right names, so the list must not show this schedule.
		hidden.setServerProcess("seltato.NoSuchProcess");
		try (Connection con = server.db.connect();
				PreparedStatement stmt = con.prepareStatement("INSERT INTO DataProcess (processName, parentId) SELECT 'welroren.cleanup', DataProcessId FROM DataProcess WHERE processName = 'welroren'")) {
			stmt.executeUpdate();
			// Reloading the permissions makes the new process row count without a restart.
			RequestContext.getInstance().permissions().reload();
			for (Schedule each : List.of(schedule, hidden)) {
				// Each schedule is saved with one period that starts on day 1.
				SchedulePeriodList periods = new SchedulePeriodList();
				SchedulePeriod period = new SchedulePeriod();
				period.setStartDay(1L);
				periods.add(period);
				new ScheduleService(RequestContext.getInstance(), null).save(con, periods, each);
			}
		}
		// the list shows a schedule to those who hold the right its server process names
		Map<String, Object> list = json(call("GET", "/rest/v1/Schedule", null));
		assertTrue(list.containsKey(String.valueOf(schedule.getId())));
		assertFalse(list.containsKey(String.valueOf(hidden.getId())));
		// The details can be read by the process name as well as by the id.
		assertEquals("Cleanup", json(call("GET", "/rest/v1/Schedule/welroren.cleanup", null)).get("description"));
		// the list and details pages show the status
		for (String page : new String[] { "/rest/v1/Schedule", "/rest/v1/Schedule/" + schedule.getId() })
			assertFalse(server.call("GET", page, null, null, true).body().contains("%status"), page);

		// Only the fields in the update are changed; the description is read back below.
		json(call("POST", "/rest/v1/Schedule/" + schedule.getId(), "{\"update\":\"schedule\",\"description\":\"Nightly\",\"conflicttimeout\":\"5\"}"));
		assertEquals("Nightly", json(call("GET", "/rest/v1/Schedule/" + schedule.getId(), null)).get("description"));

		TestServer.Response run = call("POST", "/rest/v1/Schedule/" + schedule.getId(), "{\"op\":\"run\"}");
		// Running the schedule is refused with 500 and the text Licence missing, since no licence
		// is present.
		assertEquals(500, run.status());
		assertTrue(run.body().contains("Licence missing"), run.body());
	}

	@Test
	void dataDeletionHistoryShowsTheOwnOrgOnly() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect();
				PreparedStatement stmt = con.prepareStatement("INSERT INTO DataDeletionHistory (orgId, dateCreated, dataType, itemCount) VALUES (?, now(), ?, 3)")) {
			stmt.setLong(1, server.orgId);
			stmt.setString(2, "workflows");
			stmt.executeUpdate();
			// An org id 100 above the server's stands for another org, whose row must not be
			// listed.
			stmt.setLong(1, server.orgId + 100);
			stmt.setString(2, "accounts");
			stmt.executeUpdate();
		}
		Map<String, Object> history = json(call("GET", "/rest/v2/DataDeletionHistory", null));
		// A size of one needs the server's org to hold no other history rows at this point;
		// AdminPagesTest deletes the rows it adds.
		assertEquals(1, history.size());
		assertEquals("workflows", ((Map<?, ?>) history.values().iterator().next()).get("datatype"));
		// The history cannot be deleted over REST and answers 405.
		assertEquals(405, call("DELETE", "/rest/v2/DataDeletionHistory", null).status());
	}

	@Test
	void signatureImagesAreAddedListedAndDeleted() throws Exception {
		String url = "/rest/signatureportal/v1/SPSignatureImage";
		// Four bytes that begin like the PNG signature serve as the image.
		String image = Base64.getEncoder().encodeToString(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Object id = json(call("PUT", url + "/SecSignId/admin", "{\"signatureimg\":\"" + image + "\",\"sigimgtypeid\":\"1\"}")).get("id");
		assertEquals(1, json(call("GET", url + "/SecSignId/admin", null)).size());
		// Text together with an image of type 1 is refused with 400.
		assertEquals(400, call("PUT", url + "/SecSignId/admin", "{\"sigtext\":\"A. Admin\",\"signatureimg\":\"" + image + "\",\"sigimgtypeid\":\"1\"}").status());
		// Type 2 without text or image is refused.
		assertEquals(400, call("PUT", url + "/SecSignId/admin", "{\"sigimgtypeid\":\"2\"}").status());
		// A type that is not a number is refused.
		assertEquals(400, call("PUT", url + "/SecSignId/admin", "{\"sigtext\":\"A. Admin\",\"sigimgtypeid\":\"text\"}").status());
		// A path that goes on past the SecSign ID with User and an id is refused with 400.
		assertEquals(400, call("GET", url + "/SecSignId/admin/User/1", null).status());

		json(call("DELETE", url + "/" + id, null));
		// After the delete by id the user has no images.
		assertEquals(0, json(call("GET", url + "/SecSignId/admin", null)).size());
	}

	@Test
	void aFixedSignatureImageOutlastsItsOwnersDeleteOfAllHisImages() throws Exception {
		TestServer server = TestServer.get();
		String url = "/rest/signatureportal/v1/SPSignatureImage/SecSignId/imageowner";
		String cookie = server.browserUser("imageowner", "welroren.secsignid.rest.v1.UserGroup");
		String image = Base64.getEncoder().encodeToString(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// The administrator adds a fixed image for the owner.
		json(call("PUT", url, "{\"signatureimg\":\"" + image + "\",\"sigimgtypeid\":\"1\",\"fixed\":\"true\"}"));
		// The CSRF token is read from the dashboard's meta tag, so the owner's delete below
		// carries a valid token and session.
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("name=\"csrf-token\" content=\"([^\"]+)\"").matcher(server.page(cookie, "/"));
		assertTrue(token.find());
		// The owner's delete of all his images is refused with 403 because of the fixed image.
		assertEquals(403, server.call("DELETE", url, null, null, false, "Cookie", cookie, "X-CSRF-Token", token.group(1), JSON[0], JSON[1]).status());
		// The image is still there when read on the admin side.
		assertEquals(1, json(call("GET", url, null)).size());
	}

	@Test
	void swaggerPageAndSwaggerIndexOpen() throws Exception {
		TestServer server = TestServer.get();
		TestServer.Response page = server.call("GET", "/rest/boss/v1/Swagger", null, null, true);
		// The page embeds the Swagger JSON as a script variable.
		assertTrue(page.body().contains("var swaggerJson = {\"swagger\":\"2.0\""), page.body());
		// The index is fetched without the admin flag and must still open with 200.
		TestServer.Response index = server.call("GET", "/swagger", null, null, false);
		assertEquals(200, index.status());
		assertTrue(index.body().contains("fetch(\"/rest/boss/v1/Swagger\""), index.body());
	}

	@Test
	void errorPagesAndProtocolLabelsShowWords() throws Exception {
		TestServer.Response page = TestServer.get().call("GET", "/rest/v1/UserGroup/99999999", null, null, true);
		// An unknown group id gives an error page with a worded message.
		assertTrue(page.body().contains("An error occurred: Usergroup with ID"), page.body());
		// the label of the document rows of the workflow protocol, from the signature portal's bundle
		assertEquals("Document", ActionTypeNames.getText("81000000", "pl", null));
	}
}
