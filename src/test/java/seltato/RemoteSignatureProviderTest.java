/*
 * Drives the remote signature provider REST resource through the shared test server. The type list
 * is checked for the default service addresses. A type 4 provider goes through create, rename,
 * deactivate, lookup and delete. A type 2 provider is refused by its licence check. The create
 * call's answer is not read, so the test takes the new provider's id from the keys of the active
 * list by matching the name.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;

/** The org's remote signature providers (/rest/v1/RemoteSignatureProvider) and their types, called by the administrator. */
class RemoteSignatureProviderTest {

	/**
	 * Headers given as name and value in turn: they ask for JSON and mark the call as an
	 * XMLHttpRequest.
	 */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String SWISSCOM = "remotesigprovtypeid=4&remotesigprovname=workflow-swisscom&signunit=1"
			+ "&signurl=https%3A%2F%2F127.0.0.1%2Fsign&pendingurl=https%3A%2F%2F127.0.0.1%2Fpending"
			+ "&verifyevidenceurl=https%3A%2F%2F127.0.0.1%2Fverify&oauthtokenurl=https%3A%2F%2F127.0.0.1%2Ftoken"
			+ "&getidentprvidrsurl=https%3A%2F%2F127.0.0.1%2Fproviders&startidenturl=https%3A%2F%2F127.0.0.1%2Fstart"
			+ "&identstatusurl=https%3A%2F%2F127.0.0.1%2Fstatus&claimedidentity=workflow";

	/**
	 * Fails unless the status is 200, passing the body as the message so a failure shows the
	 * server's answer, then parses the body into a map.
	 */
	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	@Test
	void theTypesAreListedWithTheDefaultsOfTheirService() throws Exception {
		TestServer.Response types = TestServer.get().call("GET", "/rest/v1/RemoteSignatureProviderType", null, null, true, JSON);
		assertEquals(200, types.status(), types.body());
		assertTrue(types.body().contains("https://cloud-ref-sp.sign-me.de:443/api/v2"), types.body());
		assertTrue(types.body().contains("prime-dsa-trial.docusign.net"), types.body());
	}

	@Test
	void aProviderIsCreatedRenamedDeactivatedAndDeleted() throws Exception {
		TestServer server = TestServer.get();
		SoftSignUnit unit = new SoftSignUnit();
		unit.setOrgId(server.orgId);
		try (Connection con = server.db.connect()) {
			// The provider form refers to a sign unit, so one is inserted for the test's org, and
			// its id is read from the object after the insert.
			new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
		}
		String swisscom = SWISSCOM.replace("signunit=1", "signunit=" + unit.getId());
		assertEquals(200, server.call("POST", "/rest/v1/RemoteSignatureProvider", FORM, swisscom, true, JSON).status());
		// The active list is a JSON object keyed by provider id, and the new provider's id is the
		// key whose value contains its name. If several values match, the loop keeps the last one.
		Map<String, Object> active = json(server.call("GET", "/rest/v1/RemoteSignatureProvider?activeonly=true", null, null, true, JSON));
		String id = null;
		for (Map.Entry<String, Object> entry : active.entrySet())
			if (entry.getValue().toString().contains("workflow-swisscom"))
				id = entry.getKey();
		assertTrue(id != null, active.toString());
		String path = "/rest/v1/RemoteSignatureProvider/" + id;
		// Posting the full form to the provider's own path updates it; only the name differs here.
		assertEquals(200, server.call("POST", path, FORM, swisscom.replace("workflow-swisscom", "workflow-renamed"), true, JSON).status());
		// With update=status only the active flag is sent. Afterwards the provider drops out of
		// the active list but is still found by id with its new name.
		assertEquals(200, server.call("POST", path, FORM, "update=status&active=false", true, JSON).status());
		assertFalse(json(server.call("GET", "/rest/v1/RemoteSignatureProvider?activeonly=true", null, null, true, JSON)).containsKey(id));
		assertTrue(json(server.call("GET", path, null, null, true, JSON)).toString().contains("workflow-renamed"));
		// an unknown provider, and one whose sign unit is gone, are not found
		assertEquals(404, server.call("GET", "/rest/v1/RemoteSignatureProvider/999999", null, null, true, JSON).status());
		assertEquals(404, server.call("POST", "/rest/v1/RemoteSignatureProvider/999999", FORM, swisscom, true, JSON).status());
		// Once the sign unit behind the provider is deleted, a GET of the provider answers 404,
		// yet the DELETE on the same path below still returns 200.
		try (Connection con = server.db.connect()) {
			new SigningUnitFactory(RequestContext.getInstance(), null).deleteById(unit.getId(), con);
		}
		assertEquals(404, server.call("GET", path, null, null, true, JSON).status());
		// json() asserts the 200 of the delete. The full list, asked without activeonly, must then
		// lack the id.
		json(server.call("DELETE", path, null, null, true, JSON));
		assertFalse(json(server.call("GET", "/rest/v1/RemoteSignatureProvider", null, null, true, JSON)).containsKey(id));
	}

	@Test
	void aSignMeProviderIsRefusedWithoutTheLicenceOption() throws Exception {
		// Type 2 takes its own set of fields. The refusal text is looked for in the body whatever
		// the status, and the list that follows must not contain the name, so nothing was stored.
		TestServer.Response answer = TestServer.get().call("POST", "/rest/v1/RemoteSignatureProvider", FORM,
				"remotesigprovtypeid=2&remotesigprovname=workflow-signme&signmeapiurl=https%3A%2F%2F127.0.0.1%2Fapi"
						+ "&signmeweburl=https%3A%2F%2F127.0.0.1%2Fweb&partnerrole=r&partneraccount=a&partneraccountpwd=p"
						+ "&httpbasicauthuser=u&httpbasicauthpwd=p", true, JSON);
		assertTrue(answer.body().contains("Licence option is missing"), answer.status() + " " + answer.body());
		assertFalse(TestServer.get().call("GET", "/rest/v1/RemoteSignatureProvider", null, null, true, JSON).body().contains("workflow-signme"));
	}
}
