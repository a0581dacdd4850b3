/*
 * Runs the ACME client end to end against a local AcmeCaServer. Each test makes a fresh temporary
 * data directory and CA server, and installs a RequestContext built from settings() before the
 * client is created without arguments. The first test checks the saved certificate and CA file,
 * and that no renewal follows. The second checks that a saved account is dropped when the
 * configured terms differ from the CA's.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The ACME client against the ACME CA stand-in (stubs/AcmeCaServer): account, order, tls-alpn-01, finalize, download. */
class AcmeClientTest {

	/**
	 * The directory URL and terms URL come from the running CA; the rest sets the data directory,
	 * the key password, two host names and the admin mail.
	 */
	private static Properties settings(AcmeCaServer ca, Path dir) {
		Properties p = new Properties();
		p.setProperty("acme.directory.url", ca.getUrl() + "/directory");
		p.setProperty("acme.datadir", dir.toString());
		p.setProperty("acme.key.password", "pki-acme-secret");
		p.setProperty("acme.termsofservice.url", ca.getTermsOfServiceUrl());
		p.setProperty("acme.hostnames", "pki-one.example.org,pki-two.example.org");
		p.setProperty("admin.email", "pki-admin@example.org");
		return p;
	}

	@Test
	void certificateIsIssuedAndInstalled() throws Exception {
		Path dir = Files.createTempDirectory("pki-acme");
		try (AcmeCaServer ca = new AcmeCaServer()) {
			RequestContext.setInstance(new RequestContext(new ConfigProperties(settings(ca, dir))));
			AcmeClient client = new AcmeClient();
			// installCertificate returns true while no saved certificate exists.
			// requestCertificate, with both arguments null, then writes the certificate and the CA
			// certificate as DER files into the data directory.
			assertTrue(client.installCertificate());
			client.requestCertificate(null, null);

			CertificateParser issued = new CertificateParser(Files.readAllBytes(dir.resolve("acmeTlsCert.der")));
			// Both configured host names must be in the issued certificate, and it must verify
			// with the CA's public key.
			assertEquals(java.util.Set.of("pki-one.example.org", "pki-two.example.org"), java.util.Set.of(issued.getDnsNames()));
			issued.getCertificate().verify(ca.getCaCertificate().getCertificate().getPublicKey());
			assertArrayEquals(ca.getCaCertificate().getEncoded(), Files.readAllBytes(dir.resolve("acmeTlsCaCert.der")));
			// the saved certificate has all names and 90 days to run: no new one is needed
			assertFalse(client.installCertificate());
		}
	}

	@Test
	void changedTermsOfServiceDropTheAccount() throws Exception {
		Path dir = Files.createTempDirectory("pki-acme");
		try (AcmeCaServer ca = new AcmeCaServer()) {
			Properties p = settings(ca, dir);
			// The configured terms differ from the CA's, and a saved account URL file is present.
			p.setProperty("acme.termsofservice.url", "http://127.0.0.1/old-terms");
			RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
			Files.write(dir.resolve("acmeAccountUrl.txt"), new byte[] { 'x' });
			// The request fails with ParseException, and the saved account file is deleted.
			assertThrows(ParseException.class, () -> new AcmeClient().requestCertificate(null, null));
			assertFalse(new File(dir.toFile(), "acmeAccountUrl.txt").exists());
		}
	}
}
