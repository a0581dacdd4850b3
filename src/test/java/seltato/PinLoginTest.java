/*
 * Sets up two orgs that each hold a user named bob with a different PIN, then logs in through
 * PinAccountService naming the org acme. The right PIN yields acme's bob, while the other org's
 * PIN and an unknown name are answered with different status codes.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/** The PIN login of HTTP basic authentication and SMTP: user name and PIN within the org the login names. */
class PinLoginTest {

	@Test
	void pinLoginHoldsToTheNamedOrg() throws Exception {
		try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
			RequestContext ctx = db.context();
			Long acmeBob = user(ctx, "acme", "bob", "1234", con);
			user(ctx, "other", "bob", "9999", con);
			PinAccountService pins = new PinAccountService(ctx, null);

			PinFlagResponse ok = pins.authenticate(con, "bob", "1234", "acme", null, 1);
			assertTrue(ok.isAuthenticated());
			assertEquals(acmeBob, ok.getUserId());
			// 9999 is bob's PIN in the other org, so within acme it gives status code 3, unlike
			// the status code 2 for carol, who exists in neither org.
			assertEquals(3, pins.checkLogin(con, "bob", "9999", "acme").getStatusCode());
			PinFlagResponse unknown = pins.authenticate(con, "carol", "1234", "acme", null, 1);
			assertEquals(2, unknown.getStatusCode());
			assertFalse(unknown.isAuthenticated());
		}
	}

	/**
	 * Each call inserts a fresh Org, a UserId in it and a Pin carrying the user name, and returns
	 * the user's id for comparison with the login result.
	 */
	private static Long user(RequestContext ctx, String orgShortName, String userName, String pinValue, Connection con) throws Exception {
		Org org = new Org();
		org.setShortName(orgShortName);
		new OrgDao(ctx, null).insert(org, con);
		UserId user = new UserId();
		user.setOrgId(org.getId());
		new DataPermissionChecker(ctx, null).insert(user, con);
		Pin pin = new Pin();
		pin.setAttribute("userName", userName);
		pin.setPinValue(pinValue);
		pin.setUserId(user.getId());
		new PinAccountService(ctx, null).insert(pin, con);
		return user.getId();
	}
}
