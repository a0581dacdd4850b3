package seltato;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.interfaces.RSAPrivateCrtKey;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/** Remote sealing of hashes (RemoteSealService.sealHashes) through the org's Swisscom provider and its seal unit. */
class RemoteSealTest {

	@Test
	void sealingOpensTheProvidersSealUnitAndStopsAtTheLicence() throws Exception {
		TestServer server = TestServer.get();
		PkiTestKeys keys = new PkiTestKeys("CN=workflow-seal");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.privateKey;
		List<Attachment> hashes = List.of(new Attachment(new byte[32]));
		try (Connection con = server.db.connect()) {
			SoftSignUnit unit = new SoftSignUnit();
			unit.setOrgId(server.orgId);
			unit.setAttribute("privateKey", new RsaPrivateKey(key.getModulus(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()));
			unit.setAttribute("certificate", keys.certificate.getEncoded());
			new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
			RemoteSigProv provider = new RemoteSigProv();
			provider.setOrgId(server.orgId);
			provider.setName("workflow-seal");
			provider.setActive(true);
			provider.setRemSigProvTypeId(4L);
			provider.setSignUnitId(unit.getId());
			new RemoteSigProvDao(RequestContext.getInstance(), null).insert(provider, con);

			RemoteSealService sealer = new RemoteSealService();
			assertThrows(RestException.class, () -> sealer.sealHashes(hashes, provider.getId(), null, false, con));
			ServiceException refused = assertThrows(ServiceException.class, () -> sealer.sealHashes(hashes, provider.getId(), server.orgId, false, con));
			assertTrue(refused.getMessage().contains("Licence option is missing"), refused.getMessage());
		}
	}
}
