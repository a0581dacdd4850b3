package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;

/**
 * The REST resources of the signature portal's workflows and of the signature providers: the
 * signature providers of the org (/rest/v1/SignatureProvider), and the portal resources, which
 * the signature portal licence switches on.
 */
class WorkflowRestTest {

	/** The headers with which the dashboard's scripts call the REST resources. */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	@Test
	void listsTheSoftSignUnitsOfTheOrgAsSignatureProvidersFilteredBySealOnly() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			SoftSignUnit unit = new SoftSignUnit();
			unit.setOrgId(server.orgId);
			unit.setActive(Boolean.TRUE);
			unit.setSealOnly(Boolean.FALSE);
			new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
		}
		TestServer.Response all = server.call("GET", "/rest/v1/SignatureProvider", null, null, true, JSON);
		assertEquals(200, all.status(), all.body());
		assertTrue(all.body().contains("local-"), all.body());
		TestServer.Response sealOnly = server.call("GET", "/rest/v1/SignatureProvider?sealonly=true", null, null, true, JSON);
		assertEquals(200, sealOnly.status(), sealOnly.body());
		assertFalse(sealOnly.body().contains("local-"), sealOnly.body());
		assertEquals(400, server.call("GET", "/rest/v1/SignatureProvider/1", null, null, true, JSON).status());
	}

	@Test
	void thePortalResourcesAreOffWithoutTheSignaturePortalLicence() throws Exception {
		TestServer server = TestServer.get();
		for (String path : new String[] { "SPWorkflowAction", "SPWorkflowContext", "SPWorkflowProtocolConfig",
				"SPWorkflowStepSignerPattern", "SPProcuration", "SPRevisionDocument/1", "SPEntity/1",
				"SPWorkflowPreset", "SPWorkflowPreset/1", "SPTemplate", "SPTemplate/1", "ui/SignatureProcessStatus/Portfolio/1/SignatureProcess/1" }) {
			TestServer.Response answer = server.call("GET", "/rest/signatureportal/v1/" + path, null, null, true, JSON);
			assertEquals(403, answer.status(), path + ": " + answer.body());
			assertTrue(answer.body().contains("not enabled"), path + ": " + answer.body());
		}
	}
}
