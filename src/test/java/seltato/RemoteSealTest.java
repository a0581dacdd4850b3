/*
 * Checks that sealing hashes through a stored remote provider first needs an org id and then stops
 * at the licence check. The shared test server builds a type 4 provider, which is inserted on the
 * same connection that the sealing calls use, so its id is known before sealing starts.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigProv;

/** Remote sealing of hashes (RemoteSealService.sealHashes) through the org's Swisscom provider and its seal unit. */
class RemoteSealTest {

	@Test
	void sealingOpensTheProvidersSealUnitAndStopsAtTheLicence() throws Exception {
		TestServer server = TestServer.get();
		List<Attachment> hashes = List.of(new Attachment(new byte[32]));
		try (Connection con = server.db.connect()) {
			RemoteSigProv provider = server.remoteProvider("workflow-seal", 4L, con);
			new RemoteSigProvDao(RequestContext.getInstance(), null).insert(provider, con);

			RemoteSealService sealer = new RemoteSealService();
			// With a null org id the call fails with a RestException rather than the licence
			// message that the second call gets.
			assertThrows(RestException.class, () -> sealer.sealHashes(hashes, provider.getId(), null, false, con));
			ServiceException refused = assertThrows(ServiceException.class, () -> sealer.sealHashes(hashes, provider.getId(), server.orgId, false, con));
			assertTrue(refused.getMessage().contains("Licence option is missing"), refused.getMessage());
		}
	}
}
