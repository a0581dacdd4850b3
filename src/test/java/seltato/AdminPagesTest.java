package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

/** The admin pages as a browser uses them: the menu's links and the pages' forms, in a logged-in session. */
class AdminPagesTest {

	@Test
	void theMenuLeadsToThePagesThatTheUsersGrantsAllow() throws Exception {
		TestServer server = TestServer.get();
		String admin = server.page(server.browserUser("menu-admin", null), "/");
		for (String link : new String[] { "/rest/v1/UserGroup", "/rest/v1/Organization", "/rest/v1/Enrollment", "/rest/v1/CertProfile",
				"/rest/v1/OidcClient", "/rest/v1/SAMLServiceProvider", "/rest/custom/v1/PatternColors", "/rest/v2/DataDeletionHistory" })
			assertTrue(admin.contains("<a href=\"" + link + "\">"), link + " " + admin);

		String groupAdmin = server.page(server.browserUser("menu-groups", "welroren.secsignid.rest.v1.UserGroup"), "/");
		assertTrue(groupAdmin.contains("<a href=\"/rest/v1/UserGroup\">"), groupAdmin);
		assertFalse(groupAdmin.contains("<a href=\"/rest/v1/Organization\">"), groupAdmin);
		assertFalse(groupAdmin.contains("<a href=\"/rest/v1/CertProfile\">"), groupAdmin);
	}

	@Test
	void aPageLoadsTheOrgsLdapDirectoryOnceAndARevokedGrantIsRefusedFromTheNextRequest() throws Exception {
		TestServer server = TestServer.get();
		java.util.concurrent.atomic.AtomicInteger searches = new java.util.concurrent.atomic.AtomicInteger();
		com.unboundid.ldap.listener.InMemoryDirectoryServer ldap = LdapClientTest.startLdapServer(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				searches.incrementAndGet();
			}
		});
		welroren.mobile.bo.ExtLdapDir directory = LdapClientTest.directory(ldap, server.orgId, "pages");
		try (java.sql.Connection con = server.db.connect()) {
			new ExtLdapDirDao(null, null).insert(directory, con);
		}
		try {
			String cookie = server.browserUser("ldap-groups", "welroren.secsignid.rest.v1.UserGroup");
			searches.set(0);
			assertTrue(server.page(cookie, "/").contains("<a href=\"/rest/v1/UserGroup\">"));
			assertTrue(searches.get() <= 4, searches + " LDAP searches for one page");

			TestServer.Response revoked = server.call("POST", "/rest/v1/ServerConfiguration", "application/x-www-form-urlencoded",
					"update=configscript&initscript=revoke+welroren.secsignid.rest.v1.UserGroup+ldap-groups-group", true, "Accept", "application/json");
			assertEquals(200, revoked.status(), revoked.body());
			assertEquals(403, server.call("GET", "/rest/v1/UserGroup", null, null, false, "Cookie", cookie, "Accept", "text/html").status());
		} finally {
			try (java.sql.Connection con = server.db.connect(); java.sql.Statement stmt = con.createStatement()) {
				stmt.executeUpdate("DELETE FROM ExtLdapDir WHERE ExtLdapDirId = " + directory.getId());
			}
			ldap.shutDown(true);
		}
	}

	@Test
	void aFormPostsTheSessionsToken() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("form-admin", null);
		String colours = server.page(cookie, "/rest/custom/v1/PatternColors");
		TestServer.Response saved = server.submit(cookie, colours, "id=\"pattern-custom-colors\"", "/rest/custom/v1/PatternColors", "--primary", "#224466");
		assertEquals(200, saved.status(), saved.body());
		assertTrue(server.call("GET", "/rest/custom/v1/PatternColors", null, null, true, "Accept", "application/json").body().contains("#224466"));
		server.call("DELETE", "/rest/custom/v1/PatternColors", null, null, true, "Accept", "application/json");
	}

	@Test
	void aUserGroupsPageListsItsMembersAndAddsOne() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("group-admin", null);
		String sysAdmin = server.page(cookie, "/rest/v1/UserGroup/" + groupId(server, "SysAdmin"));
		assertTrue(sysAdmin.contains("<td>group-admin</td>"), sysAdmin);

		try (java.sql.Connection con = server.db.connect()) {
			new ConfigScriptImporter(null).importScripts(java.util.List.of(line("group Members")), server.orgId, con);
		}
		String path = "/rest/v1/UserGroup/" + groupId(server, "Members");
		TestServer.Response added = server.submit(cookie, server.page(cookie, path), "class=\"searchuser\"", path, "secsignids", "group-admin");
		assertEquals(200, added.status(), added.body());
		assertTrue(server.page(cookie, path).contains("<td>group-admin</td>"));
	}

	@Test
	void theEnrolmentPageImportsUsersFromACsvFile() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("enrol-admin", null);
		String page = server.page(cookie, "/rest/v1/Enrollment");
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("action=\"/rest/v1/Enrollment/CSVImport\" enctype=\"multipart/form-data\">"
				+ "<input type=\"hidden\" name=\"X-CSRF-token\" value=\"([^\"]+)\">").matcher(page);
		assertTrue(token.find() && page.contains("name=\"csv_file\""), page);
		String boundary = "----enrol", body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"X-CSRF-token\"\r\n\r\n" + token.group(1)
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"mapping\"\r\n\r\n{\"SecSignID.userName\":\"username\"}\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"csv_file\"; filename=\"u.csv\"\r\n\r\nusername\nenrol.one\n\r\n--" + boundary + "--\r\n";
		TestServer.Response imported = server.call("POST", "/rest/v1/Enrollment/CSVImport", "multipart/form-data; boundary=" + boundary, body, false,
				"Cookie", cookie, "Accept", "text/html");
		assertEquals(200, imported.status(), imported.body());
		try (java.sql.Connection con = server.db.connect()) {
			assertTrue(new SecPkiService().findSecSignId("enrol.one", server.orgId, true, con) != null);
		}
	}

	private static ConfigScriptLine line(String command) {
		ConfigScriptLine line = new ConfigScriptLine();
		line.setCommand(command);
		return line;
	}

	private static Long groupId(TestServer server, String name) throws Exception {
		try (java.sql.Connection con = server.db.connect()) {
			return new UserGroupDao(null, null).getIdByName(name, server.orgId, con);
		}
	}
}
