package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/**
 * The dashboard login over HTTP on the running server: the root leads to the login page, the user
 * name and password steps log the user in, the logout ends the session; wrong passwords, unknown
 * and locked users are refused.
 */
class LoginFlowTest {

	private static SecSignID addUser(TestServer server, String name, String password) throws Exception {
		SecPkiService service = RequestContext.getInstance().getAuthService();
		try (Connection con = server.db.connect()) {
			service.createSecSignId(name, server.orgId, null, true, null, false, null, true, null, con);
			SecSignID user = service.findSecSignId(name, server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, password, con);
			return user;
		}
	}

	@Test
	void logsInWithThePasswordAndOut() throws Exception {
		TestServer server = TestServer.get();
		addUser(server, "alice", "secret");
		assertEquals(303, server.call("GET", "/", null, null, false).status());
		assertTrue(server.call("GET", DashboardLoginPaths.getLoginPath(), null, null, false).body().contains("<form id=\"login\">"));

		String cookie = server.login("alice", "secret");
		assertEquals(200, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
		server.call("GET", DashboardLoginPaths.getLogoutPath(), null, null, false, "Cookie", cookie);
		assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
	}

	@Test
	void refusesWrongPasswordsUnknownAndLockedUsers() throws Exception {
		TestServer server = TestServer.get();
		SecSignID brian = addUser(server, "brian", "right");
		String cookie = server.loginStep("Username", "username=brian", null)[0];
		assertTrue(assertThrows(IllegalStateException.class, () -> server.loginStep("Password", "password=wrong", cookie))
				.getMessage().contains("usrpwdinvalid"));
		assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cookie).status());

		assertThrows(IllegalStateException.class, () -> server.login("nobody", "right"));
		try (Connection con = server.db.connect()) {
			RequestContext.getInstance().getAuthService().lockSecSignId(brian, null, null, null, "test", false, con);
		}
		assertThrows(IllegalStateException.class, () -> server.login("brian", "right"));
	}
}
