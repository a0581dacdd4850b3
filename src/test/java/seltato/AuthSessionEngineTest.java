package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;

/** The local authentication sessions of SecPkiService that a web login starts, polls and cancels. */
class AuthSessionEngineTest {

	private static TestDatabase db;

	@BeforeAll
	static void createDatabase() throws Exception {
		db = new TestDatabase();
		Properties p = new Properties();
		p.setProperty("db.secpkidb.url", db.getUrl());
		p.setProperty("db.secpkidb.user", db.getUser());
		p.setProperty("session.default.timeout", "60");
		RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
		SecSignID id = new SecSignID();
		id.setUserName("alice");
		id.setPriorityCode("p");
		id.setUserIdId(1L);
		id.setIsTestAccount(false);
		id.setFreezeCount(0);
		id.setPassIconIndex(0);
		id.setCancelCount(0);
		id.setOrgId(1L);
		try (Connection con = db.connect()) {
			new SecSignIdDao(RequestContext.getInstance(), null).insert(id, con);
		}
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		db.close();
	}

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
			assertEquals(6, service.loadRecord(id, 1L).getState());
			assertFalse(service.validateSession(id, null, "agent", 1L, con), "an ended session cannot be canceled again");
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
