/*
 * Reads and updates the org's signature annotation settings over REST through the shared test
 * server. The WorkflowAction/2 listing is an object keyed by action number. A change to the seal
 * annotation, type 4, shows up in action 17 but not in action 2. Wrong kinds, contexts, ids and
 * methods are refused with 400, 404 or 405.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The signature annotation settings of an org through /rest/v1/SignatureAnnotation. */
class SignatureAnnotationTest {

	private static final String[] ACCEPT = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	@Test
	void settingsOfTheActionsAreReadAndUpdated() throws Exception {
		TestServer server = TestServer.get();
		Map<String, Object> all = json(server.call("GET", "/rest/v1/SignatureAnnotation/WorkflowAction/2", null, null, true, ACCEPT));
		// Action 5 starts with a width of 220 and carries the external annotation settings.
		Map<?, ?> seal = (Map<?, ?>) all.get("5");
		assertEquals(220, ((Number) seal.get("width")).intValue(), all.toString());
		assertTrue(seal.containsKey("externalannotsettings"));

		// the seal annotation (type 4) of the org, used by the seal actions 5 and 17
		json(server.call("POST", "/rest/v1/SignatureAnnotation/SigAnnot/4", "application/x-www-form-urlencoded", "width=300&height=90", true, ACCEPT));
		assertEquals(300, ((Number) json(server.call("GET", "/rest/v1/SignatureAnnotation/SigAnnot/4", null, null, true, ACCEPT)).get("width")).intValue());
		all = json(server.call("GET", "/rest/v1/SignatureAnnotation/WorkflowAction/2", null, null, true, ACCEPT));
		assertEquals(90, ((Number) ((Map<?, ?>) all.get("17")).get("height")).intValue());
		// Action 2 keeps its width of 220, so the change reached only the seal actions.
		assertEquals(220, ((Number) ((Map<?, ?>) all.get("2")).get("width")).intValue());
	}

	@Test
	void wrongRequestsAreRefused() throws Exception {
		TestServer server = TestServer.get();
		// An unknown settings kind gives 400, an unknown context 404, a non-numeric type 400, and
		// DELETE 405.
		assertEquals(400, server.call("GET", "/rest/v1/SignatureAnnotation/Unknown/1", null, null, true, ACCEPT).status());
		assertEquals(404, server.call("GET", "/rest/v1/SignatureAnnotation/Context/nosuchcontext/WorkflowAction/2", null, null, true, ACCEPT).status());
		assertEquals(400, server.call("POST", "/rest/v1/SignatureAnnotation/SigAnnot/x", "application/x-www-form-urlencoded", "width=1", true, ACCEPT).status());
		assertEquals(405, server.call("DELETE", "/rest/v1/SignatureAnnotation/SigAnnot/4", null, null, true, ACCEPT).status());
	}
}
