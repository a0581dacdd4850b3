/*
 * Exercises SecPkiService authentication sessions against a test database. The one-time setup sets
 * the request context and stores the account alice, and each test starts sessions through start on
 * its own connection. One test follows a session's state through loadRecord before and after
 * validateSession; the other expects an unknown name to fail with status code 2.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.SecSignID;

/** The local authentication sessions of SecPkiService that a web login starts, polls and cancels. */
class AuthSessionEngineTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();

	@BeforeAll
	static void createContextAndAccount() throws Exception {
		// The context is set before the DAO is made, since the DAO is given
		// RequestContext.getInstance().
		RequestContext.setInstance(db.context("session.default.timeout", "60"));
		SecSignID id = TestDatabase.account("alice", 1L, 1L);
		try (Connection con = db.connect()) {
			new SecSignIdDao(RequestContext.getInstance(), null).insert(id, con);
		}
	}

	/**
	 * Starts a session for user with fixed client and service data; only the name varies between
	 * tests.
	 */
	private static AuthSession start(SecPkiService service, String user, Connection con) throws SeltaToException {
		InetAddress local = InetAddress.getLoopbackAddress();
		return service.createAccount(user, 1L, "agent", local, "service", "https://service", local, "api", "plugin", true, false,
				false, null, 0, List.of(), List.of(), con);
	}

	@Test
	void loginSessionIsPendingUntilCanceled() throws Exception {
		SecPkiService service = new SecPkiService();
		try (Connection con = db.connect()) {
			AuthSession session = start(service, "alice", con);
			long id = session.getSessionData().getId();
			assertEquals(1, service.loadRecord(id, 1L).getState());
			assertTrue(service.validateSession(id, null, "agent", 1L, con));
			// State 1 after start turns into 6 after validateSession.
			assertEquals(6, service.loadRecord(id, 1L).getState());
			assertFalse(service.validateSession(id, null, "agent", 1L, con), "an ended session cannot be canceled again");
			// No session was made with this id, and loadRecord reports state 8.
			assertEquals(8, service.loadRecord(id + 1, 1L).getState(), "an unknown session is invalid");
		}
	}

	@Test
	void unknownSecSignIdIsRefusedWithCode2() throws Exception {
		try (Connection con = db.connect()) {
			SeltaToException e = assertThrows(SeltaToException.class, () -> start(new SecPkiService(), "bob", con));
			assertEquals(2, e.getStatusCode());
		}
	}
}
