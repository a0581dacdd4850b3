/*
 * Uses the admin pages the way a browser does: each test gets a session cookie from
 * server.browserUser, fetches HTML with server.page and posts forms back. Forms are posted through
 * server.submit or the multipart builder postForm. Form fields, links, tokens and checked boxes
 * are taken out of the HTML with regular expressions, so the tests depend on the exact markup of
 * the attributes they match. All tests share the one running TestServer, and rows inserted
 * directly into the database are deleted again, as are the LDAP directory and the pattern colours.
 * Groups are set up with ConfigScriptImporter and looked up by name with groupId.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import welroren.user.bo.UserRole;

/** The admin pages as a browser uses them: the menu's links and the pages' forms, in a logged-in session. */
class AdminPagesTest {

	@Test
	void theMenuLeadsToThePagesThatTheUsersGrantsAllow() throws Exception {
		TestServer server = TestServer.get();
		// A null grant gives a user who, as the loop below checks, sees every admin link in the
		// menu.
		String admin = server.page(server.browserUser("menu-admin", null), "/");
		for (String link : new String[] { "/rest/v1/UserGroup", "/rest/v1/Organization", "/rest/v1/Enrollment", "/rest/v1/CertProfile",
				"/rest/v1/OidcClient", "/rest/v1/SAMLServiceProvider", "/rest/custom/v1/PatternColors", "/rest/v2/DataDeletionHistory" })
			assertTrue(admin.contains("<a href=\"" + link + "\">"), link + " " + admin);

		// With the single process name as grant, only the user group link may appear among the
		// checked ones.
		String groupAdmin = server.page(server.browserUser("menu-groups", "welroren.secsignid.rest.v1.UserGroup"), "/");
		assertTrue(groupAdmin.contains("<a href=\"/rest/v1/UserGroup\">"), groupAdmin);
		assertFalse(groupAdmin.contains("<a href=\"/rest/v1/Organization\">"), groupAdmin);
		assertFalse(groupAdmin.contains("<a href=\"/rest/v1/CertProfile\">"), groupAdmin);
	}

	@Test
	void aPageLoadsTheOrgsLdapDirectoryOnceAndARevokedGrantIsRefusedFromTheNextRequest() throws Exception {
		TestServer server = TestServer.get();
		// An AtomicInteger is used because the interceptor is called on the LDAP server's own
		// threads while the test reads the count.
		java.util.concurrent.atomic.AtomicInteger searches = new java.util.concurrent.atomic.AtomicInteger();
		// Every search the in-memory directory receives passes through the interceptor and raises
		// the count.
		com.unboundid.ldap.listener.InMemoryDirectoryServer ldap = LdapClientTest.startLdapServer(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				searches.incrementAndGet();
			}
		});
		welroren.mobile.bo.ExtLdapDir directory = LdapClientTest.directory(ldap, server.orgId, "pages");
		try (java.sql.Connection con = server.db.connect()) {
			// Inserting the directory for the server's org is what makes the page load consult it.
			new ExtLdapDirDao(null, null).insert(directory, con);
		}
		try {
			String cookie = server.browserUser("ldap-groups", "welroren.secsignid.rest.v1.UserGroup");
			// The count is reset after browserUser, so any searches made while setting up the user
			// do not count against the page.
			searches.set(0);
			assertTrue(server.page(cookie, "/").contains("<a href=\"/rest/v1/UserGroup\">"));
			// Up to four searches are allowed for one page load; the message carries the actual
			// count when it fails.
			assertTrue(searches.get() <= 4, searches + " LDAP searches for one page");

			// The grant is revoked through the configuration script form, with the call made on
			// the admin side.
			TestServer.Response revoked = server.call("POST", "/rest/v1/ServerConfiguration", "application/x-www-form-urlencoded",
					"update=configscript&initscript=revoke+welroren.secsignid.rest.v1.UserGroup+ldap-groups-group", true, "Accept", "application/json");
			assertEquals(200, revoked.status(), revoked.body());
			// The user's existing cookie is refused on its next request, with no new login in
			// between.
			assertEquals(403, server.call("GET", "/rest/v1/UserGroup", null, null, false, "Cookie", cookie, "Accept", "text/html").status());
		} finally {
			// The directory row is removed and the LDAP server stopped even when an assertion
			// fails, so no later page of the shared server reaches for it.
			try (java.sql.Connection con = server.db.connect(); java.sql.Statement stmt = con.createStatement()) {
				stmt.executeUpdate("DELETE FROM ExtLdapDir WHERE ExtLdapDirId = " + directory.getId());
			}
			ldap.shutDown(true);
		}
	}

	@Test
	void theConfigurationScriptFormShowsAFailingLineAndKeepsTheGoodOne() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("script-admin", null);
		String checks = server.page(cookie, "/rest/v1/ServerConfiguration?certificatescheck&mailconfig");
		// The search starts at the hidden configscript value and goes back to the last <form
		// before it, so the substring begins at the form that holds that field.
		String form = checks.substring(checks.lastIndexOf("<form", checks.indexOf("value=\"configscript\"")));
		// The script has a line with a wrong word count first and a valid line second, separated
		// by CRLF as a browser sends text areas.
		TestServer.Response ran = server.submit(cookie, form, "/rest/v1/ServerConfiguration", "/rest/v1/ServerConfiguration", "initscript",
				"group Shop users\r\ngroup Scripted");
		assertEquals(200, ran.status(), ran.body());
		// The failing line is reported by its text and status in the JSON answer.
		assertTrue(ran.body().contains("\"task\":\"group Shop users\",\"status\":\"Unknown command or wrong number of words.\""), ran.body());
		// The valid line after the failing one still ran and created its group.
		assertTrue(groupId(server, "Scripted") != null);
	}

	@Test
	void theMenusPagesShowTheirData() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("pages-admin", null);
		try (java.sql.Connection con = server.db.connect(); java.sql.Statement stmt = con.createStatement()) {
			// Two e-mail groups of the server's org, to be shown as rows of the e-mail groups
			// page.
			stmt.executeUpdate("INSERT INTO EMailGroup (orgId, emailGroupTypeId, displayName) VALUES (" + server.orgId + ", 1, 'Mails one'), ("
					+ server.orgId + ", 1, 'Mails two')");
			// Two history rows with item counts 3 and 5, to be shown with those counts.
			stmt.executeUpdate("INSERT INTO DataDeletionHistory (orgId, dateCreated, dataType, itemCount) VALUES (" + server.orgId
					+ ", now(), 'SecSignID', 3), (" + server.orgId + ", now(), 'Document', 5)");
		}
		// The server information page must list the same java.version as the JVM this test runs
		// in.
		assertTrue(server.page(cookie, "/rest/v1/ServerConfiguration?serverinfo").contains("<tr><td>java.version</td><td>" + System.getProperty("java.version") + "</td></tr>"));
		// Both pages are fetched before the rows are deleted, and the assertions run after the
		// delete, so a failing assertion does not leave the rows behind.
		String groups = server.page(cookie, "/rest/v1/EMailTemplateGroup"), history = server.page(cookie, "/rest/v2/DataDeletionHistory");
		try (java.sql.Connection con = server.db.connect(); java.sql.Statement stmt = con.createStatement()) { // no other test meets these rows
			stmt.executeUpdate("DELETE FROM EMailGroup WHERE displayName LIKE 'Mails %'");
			stmt.executeUpdate("DELETE FROM DataDeletionHistory WHERE dataType IN ('SecSignID', 'Document')");
		}
		assertTrue(groups.contains("<h2>E-mail groups</h2>") && groups.contains("<td>Mails one</td>") && groups.contains("<td>Mails two</td>"), groups);
		assertTrue(history.contains("<h2>Data deletion history</h2>") && history.contains("<td>SecSignID</td><td>3</td>") && history.contains("<td>Document</td><td>5</td>"), history);
		// The page must not show an unreplaced %error% placeholder.
		assertFalse(server.page(cookie, "/rest/v1/TrustedListSign").contains("%error%"));
		// The list head pattern must be on the classpath under the www resource path.
		assertTrue(AdminPagesTest.class.getResource("/www/secsignid/pattern/pattern_dataitem_listhead.html") != null);
	}

	@Test
	void aFormPostsTheSessionsToken() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("form-admin", null);
		String colours = server.page(cookie, "/rest/custom/v1/PatternColors");
		// The form is picked out by its id and posted with the --primary field set; the 200 and
		// the value in the JSON read-back show the save went through.
		TestServer.Response saved = server.submit(cookie, colours, "id=\"pattern-custom-colors\"", "/rest/custom/v1/PatternColors", "--primary", "#224466");
		assertEquals(200, saved.status(), saved.body());
		assertTrue(server.call("GET", "/rest/custom/v1/PatternColors", null, null, true, "Accept", "application/json").body().contains("#224466"));
		// Deleting the colours restores the org's state for the other tests.
		server.call("DELETE", "/rest/custom/v1/PatternColors", null, null, true, "Accept", "application/json");
	}

	@Test
	void aUserGroupsPageListsItsMembersAndAddsOne() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("group-admin", null);
		// The SysAdmin group's page lists the browser user, so browserUser with a null grant puts
		// the user in that group.
		String sysAdmin = server.page(cookie, "/rest/v1/UserGroup/" + groupId(server, "SysAdmin"));
		assertTrue(sysAdmin.contains("<td>group-admin</td>"), sysAdmin);

		try (java.sql.Connection con = server.db.connect()) {
			// A one-line configuration script creates the group that the user is added to below.
			new ConfigScriptImporter(null).importScripts(java.util.List.of(line("group Members")), server.orgId, con);
		}
		String path = "/rest/v1/UserGroup/" + groupId(server, "Members");
		// The member search form is posted with the user's name in the secsignids field.
		TestServer.Response added = server.submit(cookie, server.page(cookie, path), "class=\"searchuser\"", path, "secsignids", "group-admin");
		assertEquals(200, added.status(), added.body());
		assertTrue(added.body().contains("<td>group-admin</td>"), added.body());
		// A fresh load of the page still lists the member, so the add was stored and not only
		// echoed in the answer.
		assertTrue(server.page(cookie, path).contains("<td>group-admin</td>"));
		// Only links after the <main tag are taken, so the menu's links are left out and each
		// /rest/ link in the page body is opened in turn.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(/rest/[^\"]*)\"").matcher(sysAdmin.substring(sysAdmin.indexOf("<main")));
		while (link.find())
			server.page(cookie, link.group(1));
	}

	@Test
	void aUserGroupsDataProcessFormShowsTheGrantTreeAndPostsItAsShown() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("grants-admin", null);
		try (java.sql.Connection con = server.db.connect()) {
			// The script creates the group and grants it the user group process, so the page shows
			// one ticked box.
			new ConfigScriptImporter(null).importScripts(java.util.List.of(line("group Granted"), line("grant welroren.secsignid.rest.v1.UserGroup Granted")), server.orgId, con);
		}
		Long group = groupId(server, "Granted");
		String path = "/rest/v1/UserGroup/" + group, page = server.page(cookie, path);
		// The CSRF token is taken from the hidden field of the page; if there is none, the body
		// starts without it.
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("name=\"X-CSRF-token\" value=\"([^\"]+)\"").matcher(page);
		StringBuilder shown = new StringBuilder(token.find() ? "X-CSRF-token=" + token.group(1) : "");
		// Each ticked box adds one repeated dataprocesses field with its value, which is what a
		// browser posts for the boxes as shown.
		for (java.util.regex.Matcher box = java.util.regex.Pattern.compile("name=\"dataprocesses\" value=\"(\\d+)\" checked").matcher(page); box.find();)
			shown.append("&dataprocesses=").append(box.group(1));
		assertTrue(page.contains("checked> welroren.secsignid.rest.v1.UserGroup</label>"), page);

		// Posting the unchanged tree as form data must keep the grants as they are.
		TestServer.Response saved = server.call("POST", path, "application/x-www-form-urlencoded", shown.toString(), false, "Cookie", cookie, "Accept", "text/html");
		assertEquals(200, saved.status(), saved.body());
		assertTrue(saved.body().contains("checked> welroren.secsignid.rest.v1.UserGroup</label>"), saved.body());
		try (java.sql.Connection con = server.db.connect()) {
			// After the save the group holds exactly the one granted process, in name and in
			// count.
			assertEquals(java.util.List.of("welroren.secsignid.rest.v1.UserGroup"), new DataProcessLoader(null, null).loadByUserGroup(group, con).stream()
					.map(welroren.workflow.bo.DataProcess::getProcessName).toList());
		}
	}

	@Test
	void theEnrolmentPageImportsUsersFromACsvFile() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("enrol-admin", null);
		// The CSV for the import has only a username column, unlike the two-column CSV used for
		// the preview.
		String page = server.page(cookie, "/rest/v1/Enrollment"), csv = "username\nenrol.one\n";
		java.util.List<String> forms = new java.util.ArrayList<>();
		// The pattern has no DOTALL flag, so each import form must sit on one line of the page to
		// be matched.
		for (java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form [^>]*action=\"/rest/v1/Enrollment/CSVImport\".*?</form>").matcher(page); form.find();)
			forms.add(form.group());
		// The page must hold two import forms; the first is used for the preview and the second
		// for the import.
		assertEquals(2, forms.size(), page);
		TestServer.Response preview = postForm(server, cookie, forms.get(0), "username,dept\nenrol.one,Sales\n");
		assertEquals(200, preview.status(), preview.body());
		// One data row and two columns give Users 1, fields 2, and each column is shown with the
		// field it was matched to.
		assertTrue(preview.body().contains("Users 1, fields 2") && preview.body().contains("<tr><td>username</td><td>SecSignID.userName</td></tr>")
				&& preview.body().contains("<tr><td>dept</td><td>ExtPersonData.dept</td></tr>"), preview.body());

		// The mapping names only the user name, and the activation box is ticked by giving its
		// name.
		TestServer.Response imported = postForm(server, cookie, forms.get(1), csv, "mapping", "{\"SecSignID.userName\":\"username\"}", "activate-imported-users", "true");
		assertEquals(200, imported.status(), imported.body());
		try (java.sql.Connection con = server.db.connect()) {
			welroren.mobile.bo.SecSignID user = new SecPkiService().findSecSignId("enrol.one", server.orgId, true, con);
			// The imported user gets a password and SysAdmin membership, so the login below needs
			// the import to have stored an active user under the lower-case name.
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "enrol-secret", con);
			UserRole role = new UserRole();
			role.setUserGroupId(groupId(server, "SysAdmin"));
			role.setUserIdId(user.getUserIdId());
			new UserGroupMemberManager(RequestContext.getInstance(), null).addMember(role, con);
		}
		server.login("enrol.one", "enrol-secret");
	}

	/**
	 * Posts the multipart form as a browser builds it: its hidden fields, the CSV as its file, its
	 * text areas and boxes with the values given as name, value pairs (a text area empty and a box
	 * unticked where none is given).
	 */
	private static TestServer.Response postForm(TestServer server, String cookie, String form, String csv, String... values) throws Exception {
		// Values are read as name, value pairs; an odd last value has no partner and is skipped,
		// e.g. five values give two pairs.
		java.util.Map<String, String> given = new java.util.HashMap<>();
		for (int i = 0; i + 1 < values.length; i += 2)
			given.put(values[i], values[i + 1]);
		StringBuilder body = new StringBuilder();
		// Only input and textarea tags are sent; group 1 is the tag name and group 2 its
		// attributes.
		for (java.util.regex.Matcher field = java.util.regex.Pattern.compile("<(input|textarea) ([^>]*)>").matcher(form); field.find();) {
			// A value is read only when it follows the name attribute directly after one space;
			// otherwise group 2 is null.
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?").matcher(field.group(2));
			// Every input and textarea of the form must carry a name attribute, since group 1 is
			// read without checking the find.
			name.find();
			// The boundary b must match the one named in the content type of the call below.
			String part = "--b\r\nContent-Disposition: form-data; name=\"" + name.group(1) + "\"";
			// The file field carries the CSV under a fixed file name.
			if (field.group(2).contains("type=\"file\""))
				body.append(part).append("; filename=\"u.csv\"\r\n\r\n").append(csv).append("\r\n");
			else if (field.group(2).contains("type=\"hidden\"") || field.group(1).equals("textarea"))
				body.append(part).append("\r\n\r\n").append(given.getOrDefault(name.group(1), name.group(2) == null ? "" : name.group(2))).append("\r\n");
			else if (field.group(2).contains("type=\"checkbox\"") && given.containsKey(name.group(1)))
				body.append(part).append("\r\n\r\n").append(name.group(2)).append("\r\n");
		}
		// The closing boundary ends the body, and the call goes with the cookie and no admin flag.
		return server.call("POST", "/rest/v1/Enrollment/CSVImport", "multipart/form-data; boundary=b", body + "--b--\r\n", false, "Cookie", cookie, "Accept", "text/html");
	}

	/**
	 * Wraps one script command in the line object that ConfigScriptImporter takes.
	 */
	private static ConfigScriptLine line(String command) {
		ConfigScriptLine line = new ConfigScriptLine();
		line.setCommand(command);
		return line;
	}

	/**
	 * Looks the group up by name within the server's org on a connection of its own.
	 */
	private static Long groupId(TestServer server, String name) throws Exception {
		try (java.sql.Connection con = server.db.connect()) {
			return new UserGroupDao(null, null).getIdByName(name, server.orgId, con);
		}
	}
}
