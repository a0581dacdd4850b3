/*
 * Tests the user search and e-mail lookup of SecSignIdQuery, and how UserGroupAttributeService
 * hands group attributes to users. All rows go into one class-wide TestDatabase with plain SQL:
 * users through use, and the group membership directly into UserRole. The assertions pin down how
 * searchUsers matches, filters by status, orders and limits, and how attributes are looked up per
 * group and per user.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserGroupAttribute;

class UserLookupTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();
	/**
	 * Built once from the shared database and used by both tests.
	 */
	private static final RequestContext context = db.context();

	/** A SecSign ID of org 1 as the store keeps it: its name, its user's profile with the e-mail address and its status. */
	private static void use(long userIdId, String name, String email, long status, Connection con) throws Exception {
		// Three inserts in one statement. Parameters 2, 4 and 6 all carry the user id, so the
		// SecSignID, profile and status rows join on it.
		try (PreparedStatement st = con.prepareStatement("INSERT INTO SecSignID (UserName, UserIdId, orgId) VALUES (?, ?, 1);"
				+ " INSERT INTO IdProfile (emailAddress, userIdId) VALUES (?, ?); INSERT INTO UserStatus (userStatusTypeId, userIdId) VALUES (?, ?)")) {
			st.setString(1, name);
			st.setLong(2, userIdId);
			st.setString(3, email);
			st.setLong(4, userIdId);
			st.setLong(5, status);
			st.setLong(6, userIdId);
			st.executeUpdate();
		}
	}

	@Test
	void searchFindsByNameOrMailActiveOnlyUnlessAskedAndByExactMail() throws Exception {
		try (Connection con = db.connect()) {
			SecSignIdQuery query = new SecSignIdQuery(context, null);
			// anna and bert have status 1 and annika has status 2; bert matches "ann" only through
			// his address.
			use(1, "anna", "anna@example.com", 1, con);
			use(2, "bert", "b.anna@example.com", 1, con);
			use(3, "annika", "annika@example.com", 2, con);
			// "ANN" in capitals still finds anna and bert, so matching ignores case; annika, with
			// status 2, is left out.
			List<String> names = query.searchUsers("ANN", true, false, null, true, 150L, 1L, con).stream().map(AllSecSignIDUse::getUserName).collect(Collectors.toList());
			assertEquals(List.of("anna", "bert"), names);
			// With the second flag false, bert drops out too, so only names are matched.
			assertEquals(List.of("anna"), query.searchUsers("ann", false, false, null, true, 150L, 1L, con).stream().map(AllSecSignIDUse::getUserName).collect(Collectors.toList()));
			// With the third flag set, all three users come back. With the limit 1, the list
			// begins with bert, so this call sorts by userName in descending order.
			assertEquals(3, query.searchUsers("ann", true, true, "userName", false, 150L, 1L, con).size());
			assertEquals("bert", query.searchUsers("ann", true, true, "userName", false, 1L, 1L, con).get(0).getUserName());
			// The address is matched exactly, with case ignored; annika's status keeps her out
			// even for her own address.
			assertEquals(List.of("anna"), query.findSecSignIds("ANNA@example.com", true, 1L, con));
			assertEquals(List.of(), query.findSecSignIds("annika@example.com", true, 1L, con));
		}
	}

	@Test
	void usersGetTheAttributesOfTheirGroups() throws Exception {
		try (Connection con = db.connect()) {
			UserGroupAttributeService service = new UserGroupAttributeService(context, null);
			for (long group = 1; group <= 2; group++) {
				UserGroupAttribute attr = new UserGroupAttribute();
				attr.setUserGroupID(group);
				attr.setAttributeName("UrlAfterLogin");
				attr.setAttributeValue("/group" + group);
				service.insert(attr, con);
			}
			// User 7 joins group 2 only, and user 8 joins no group.
			try (PreparedStatement st = con.prepareStatement("INSERT INTO UserRole (userGroupId, userIdId) VALUES (2, 7)")) {
				st.executeUpdate();
			}
			List<UserGroupAttribute> attrs = service.findAttributes(7L, "UrlAfterLogin", con);
			assertEquals(1, attrs.size());
			assertEquals("/group2", attrs.get(0).getAttributeValue());
			assertEquals(0, service.findAttributes(8L, "UrlAfterLogin", con).size());
			// Here findAttribute takes the group id. Group 1 has no DefaultUserGroupReadOnly, so
			// the result is null.
			assertNull(service.findAttribute(1L, "DefaultUserGroupReadOnly", con));
			assertEquals("/group1", service.findAttribute(1L, "UrlAfterLogin", con).getAttributeValue());
		}
	}
}
