/*
 * Checks the e-mail template groups and templates of the test server's org over its REST API. The
 * defaultGroupId method inserts, once, a default group holding shipped templates and finds its id
 * in the group list; each test starts from it. Groups are copied, read, updated and deleted, and
 * the rules are checked for missing fields, default groups and unauthenticated calls. A template
 * is changed, reset and refused deletion.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;

/**
 * The e-mail template groups and templates of an org through /rest/v1/EMailTemplateGroup and
 * /rest/v1/EMailPattern, on a default group of the org.
 */
class EMailTemplateTest {

	/**
	 * Header names and values in alternating order, asking for a JSON answer to an AJAX request.
	 */
	private static final String[] ACCEPT = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * Fails with the body as message unless the status is 200, then parses the body as a JSON
	 * object.
	 */
	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	/**
	 * Cached across tests, so the group is inserted only once; the method below is synchronized
	 * for this.
	 */
	private static String defaultGroupId;

	/**
	 * A default SecSign ID group of the org holding the shipped template of type 3 (the start adds
	 * the default groups only where a licence asks for them), found in the org's group list.
	 */
	private static synchronized String defaultGroupId(TestServer server) throws Exception {
		if (defaultGroupId == null) {
			try (Connection con = server.db.connect()) {
				EMailGroup group = new EMailGroup();
				group.setOrgId(server.orgId);
				group.setGroupType(2L);
				group.setName("SecSign ID");
				group.setShortName("secsignid");
				group.setDefaultGroup(Boolean.TRUE);
				new EMailGroupManager(RequestContext.getInstance(), null).insert(group, con);
				// Loads the shipped templates for the group's id, which the insert above has set,
				// so the insert must come first.
				new EMailPatternManager(RequestContext.getInstance(), null)
						.insertAll(DefaultEMailGroup.loadEmailPatterns(3, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
			}
			// The answer maps each group id to its fields.
			Map<String, Object> groups = json(server.call("GET", "/rest/v1/EMailTemplateGroup", null, null, true, ACCEPT));
			// Picks a default group with exactly one template; if several match, the last one
			// visited wins.
			for (Map.Entry<String, Object> group : groups.entrySet())
				if ("defaultemailgroup".equals(((Map<?, ?>) group.getValue()).get("emailgrouptype"))
						&& ((Number) ((Map<?, ?>) group.getValue()).get("numofemailpattern")).intValue() == 1)
					defaultGroupId = group.getKey();
			// Fails with the whole list if no group matched.
			assertTrue(defaultGroupId != null, groups.toString());
		}
		return defaultGroupId;
	}

	@Test
	void groupIsCopiedShownAndDeleted() throws Exception {
		TestServer server = TestServer.get();
		String source = defaultGroupId(server);
		// Copies the templates of the default group into a new group named Copy.
		Map<String, Object> copy = json(server.call("POST", "/rest/v1/EMailTemplateGroup", FORM,
				"emailgroupid=" + source + "&name=Copy&shortname=copy&description=Mine", true, ACCEPT));
		String id = String.valueOf(copy.get("id"));
		// The copy is a plain group, not a default one.
		assertEquals("emailgroup", copy.get("emailgrouptype"));

		Map<String, Object> details = json(server.call("GET", "/rest/v1/EMailTemplateGroup/" + id, null, null, true, ACCEPT));
		assertEquals("copy", details.get("shortname"));
		assertEquals(Boolean.TRUE, details.get("userCanEdit"));
		assertTrue(((Number) details.get("numofemailpattern")).intValue() > 0, details.toString());
		// an update without a description clears it, and its answer shows the group as stored
		Map<String, Object> updated = json(server.call("PUT", "/rest/v1/EMailTemplateGroup/" + id, FORM, "name=Copy&shortname=copy", true, ACCEPT));
		// Compared with a fresh read, so the answer must match what was stored.
		assertEquals(json(server.call("GET", "/rest/v1/EMailTemplateGroup/" + id, null, null, true, ACCEPT)).get("description"), updated.get("description"));

		assertEquals(200, server.call("DELETE", "/rest/v1/EMailTemplateGroup/" + id, null, null, true, ACCEPT).status());
		// The deleted id must be gone from the list.
		assertTrue(!json(server.call("GET", "/rest/v1/EMailTemplateGroup", null, null, true, ACCEPT)).containsKey(id));
	}

	@Test
	void groupRulesAreEnforced() throws Exception {
		TestServer server = TestServer.get();
		String source = defaultGroupId(server);
		// A missing name is refused.
		assertEquals(400, server.call("POST", "/rest/v1/EMailTemplateGroup", FORM, "emailgroupid=" + source + "&shortname=x", true, ACCEPT).status());
		// A missing source group is refused.
		assertEquals(400, server.call("POST", "/rest/v1/EMailTemplateGroup", FORM, "name=x&shortname=x", true, ACCEPT).status());
		// A default group cannot be deleted.
		assertNotEquals(200, server.call("DELETE", "/rest/v1/EMailTemplateGroup/" + source, null, null, true, ACCEPT).status());
		// The false flag sends the call without a login, which must give 401.
		assertEquals(401, server.call("GET", "/rest/v1/EMailTemplateGroup", null, null, false, ACCEPT).status());
	}

	@Test
	void templateIsUpdatedResetAndItsLastVersionKept() throws Exception {
		TestServer server = TestServer.get();
		String group = defaultGroupId(server);
		Map<String, Object> list = json(server.call("GET", "/rest/v1/EMailPattern/EMailGroup/" + group, null, null, true, ACCEPT));
		// Takes the first template of the group's list.
		String patternId = list.keySet().iterator().next();
		// the plain list holds the templates of the org's groups
		assertTrue(json(server.call("GET", "/rest/v1/EMailPattern", null, null, true, ACCEPT)).containsKey(patternId));
		Map<?, ?> pattern = (Map<?, ?>) list.get(patternId);
		String original = (String) pattern.get("subject");
		// The details path names the group, the template type and the language.
		String details = "/rest/v1/EMailPattern/EMailGroup/" + group + "/EMailPatternType/" + pattern.get("type") + "/Language/" + pattern.get("languageid");

		json(server.call("PUT", "/rest/v1/EMailPattern/" + patternId, FORM, "subject=Changed&body=Hello&description=Mine", true, ACCEPT));
		Map<String, Object> changed = json(server.call("GET", details, null, null, true, ACCEPT));
		assertEquals("Changed", changed.get("subject"));
		// The body sent is read back as "message".
		assertEquals("Hello", changed.get("message"));

		json(server.call("PUT", "/rest/v1/EMailPattern/" + patternId, FORM, "reset=1", true, ACCEPT));
		// A reset restores the subject read before the change.
		assertEquals(original, json(server.call("GET", details, null, null, true, ACCEPT)).get("subject"));

		// Templates cannot be deleted, even in a group the org can edit.
		assertEquals(403, server.call("DELETE", "/rest/v1/EMailPattern/" + patternId, null, null, true, ACCEPT).status());
	}
}
