package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** The running server as a portal server: its service an S3Config, its requests on portal connections. */
class PortalPagesTest extends TestServer.AsPortalServer {

	/**
	 * A GET of the root on a connection of its own, as the server picks the connection's kind when it
	 * accepts it; the further headers come as name, value pairs.
	 */
	private TestServer.Response get(String... headers) throws Exception {
		return getPath("/", headers);
	}

	private TestServer.Response getPath(String path, String... headers) throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port)) {
			socket.setSoTimeout(20000);
			StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + server.port + "\r\nConnection: close\r\n");
			for (int i = 0; i + 1 < headers.length; i += 2)
				request.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
			socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			String response = bytes.toString(StandardCharsets.UTF_8);
			return new TestServer.Response(Integer.parseInt(response.split(" ")[1]), response.substring(response.indexOf("\r\n\r\n") + 4));
		}
	}

	/** A portal session of the administrator, logged in and known to the server, opened by that browser. */
	private PortalSession loggedInSession(String browser) throws Exception {
		PortalSession session = new PortalSession("portal-" + System.nanoTime(), TestServer.ADMIN,
				InetAddress.getLoopbackAddress(), browser, null, server.orgId);
		try (Connection con = server.db.connect()) {
			session.login(con);
		}
		RequestContext.getInstance().getSessionManager().addSession(session);
		return session;
	}

	/**
	 * The root shows the portal login page; within a logged-in portal session the internal page with
	 * the user's root folder, the introduction for a new user only on the first page; the account
	 * types page on request.
	 */
	@Test
	void portalServerShowsLoginPageThenInternalPage() throws Exception {
		TestServer.Response login = get();
		assertEquals(200, login.status(), login.body());
		assertTrue(login.body().contains("id=\"portal-login\""), login.body());

		PortalSession session = loggedInSession("portal-browser");
		String cookie = "secsign-portal-server-session-id=" + session.getSessionId();
		TestServer.Response internal = get("Cookie", cookie, "User-Agent", "portal-browser");
		assertEquals(200, internal.status(), internal.body());
		assertTrue(internal.body().contains("var rootNode = \"" + session.getStoredTimestamp() + "\""), internal.body());
		assertTrue(internal.body().contains("portal-intro-dialog"), internal.body());

		TestServer.Response again = get("Cookie", cookie, "User-Agent", "portal-browser");
		assertFalse(again.body().contains("portal-intro-dialog"), again.body());

		TestServer.Response accountTypes = getPath("/?request=reqAccountTypes", "Cookie", cookie, "User-Agent", "portal-browser");
		assertEquals(200, accountTypes.status(), accountTypes.body());
		assertTrue(accountTypes.body().contains("id=\"portal-account-types\""), accountTypes.body());
	}

	/** A portal session's cookie sent by another browser than the one it was opened for is refused. */
	@Test
	void portalSessionFromAnotherBrowserIsRefused() throws Exception {
		PortalSession session = loggedInSession("portal-browser");
		TestServer.Response response = get("Cookie",
				"secsign-portal-server-session-id=" + session.getSessionId(), "User-Agent", "other-browser",
				"X-Requested-With", "XMLHttpRequest");
		assertEquals(400, response.status(), response.body());
	}
}
