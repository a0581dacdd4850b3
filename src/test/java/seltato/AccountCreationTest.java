package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The account that a first login through an identity provider, a directory or the sign-up creates:
 * the SecSign ID with its profile and status; a taken name is refused; an inactive account is
 * switched active as the identity brokers do.
 */
class AccountCreationTest {

	@Test
	void createsTheAccountOnceAndActivatesIt() throws Exception {
		try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
			RequestContext context = db.context();
			RequestContext.setInstance(context);
			SecPkiService service = new SecPkiService();
			IdProfile profile = new IdProfile();
			profile.setEmailAddress("alice@example.org");

			service.createSecSignId("alice", 1L, profile, true, null, false, "alice@idp", true, null, con);
			SecSignID alice = service.findSecSignId("alice", 1L, true, con);
			assertEquals(1, service.getUserStatus(alice, con));
			IdProfile stored = service.getIdProfile(alice, con);
			assertEquals("alice@example.org", stored.getEmailAddress());
			assertTrue(stored.getEmailAddressVerifd());
			SeltaToException taken = assertThrows(SeltaToException.class,
					() -> service.createSecSignId("Alice", 1L, null, false, null, false, null, true, null, con));
			assertEquals(35, taken.getErrorCode());

			service.createSecSignId("bob", 1L, null, false, null, false, null, false, 7L, con);
			SecSignID bob = service.findSecSignId("bob", 1L, true, con);
			assertEquals(2, service.getUserStatus(bob, con));
			UserStatusService statuses = new UserStatusService(context, null);
			statuses.updateUserStatus(con, statuses.getUserStatus(con, bob.getUserIdId()), 1L, "first login", bob.getUserIdId(), null);
			assertEquals(1, service.getUserStatus(bob, con));
		}
	}
}
