/*
 * Checks the server that the shared test server starts. Pages are served on its main and plain
 * HTTP ports. Only some services are among the started ones. The server configuration endpoint
 * reports the log level, the licence and the log file. The first organisation can be created in a
 * separate database. That registered database, named empty, is used only by the last test, which
 * replaces the global context and calls TestServer.get() again at its end.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The start: the shipped configuration with the test's database and ports; the services it switches on run, the others do not. */
class ServerStartTest {

	@RegisterExtension
	static final TestDatabase empty = new TestDatabase();

	@Test
	void startsTheServerAndOnlyTheServicesSwitchedOn() throws Exception {
		TestServer server = TestServer.get();
		TestServer.Response footer = server.call("GET", "/template_footer.html", null, null, false);
		assertEquals(200, footer.status());
		assertTrue(footer.body().contains("<footer>"));

		// The started list holds the service objects created at start. The plain HTTP server must
		// be among them, and the mail, OCSP responder and FIDO metadata services must not.
		assertTrue(server.started.stream().anyMatch(t -> t instanceof PlainHttpServer));
		assertTrue(server.started.stream().noneMatch(t -> t instanceof SmtpServer || t instanceof OcspResponderServer || t instanceof FidoMetadataUpdater));
		// The footer is fetched again straight from the plain HTTP port, outside the test server's
		// call helper.
		HttpURLConnection plain = (HttpURLConnection) new URL("http://127.0.0.1:" + server.plainHttpPort + "/template_footer.html").openConnection();
		try (InputStream in = plain.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<footer>"));
		}
		// the legal pages that every admin page's footer links ship, sent with the type of their name
		HttpURLConnection legal = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/impressum.html").openConnection();
		try (InputStream in = legal.getInputStream()) {
			// The content type must equal text/html exactly, with no charset parameter.
			assertEquals("text/html", legal.getContentType());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Impressum</h1>"));
		}
	}

	@Test
	void serverChecksShowTheStoredLogLevelTheLicenceAndTheLogFile() throws Exception {
		TestServer server = TestServer.get();
		// A temporary file is set as the log file so the download request has one to send; the
		// finally block sets it back to null.
		Path file = Files.createTempFile("secsignid", ".log");
		Log.setLogFile(file.toString());
		try {
			// Both checks are asked for at once as bare query keys, and only the Accept header is
			// sent.
			TestServer.Response checks = server.call("GET", "/rest/v1/ServerConfiguration?loglevel&licence", null, null, true, "Accept", "application/json");
			assertEquals(200, checks.status(), checks.body());
			JsonObject data = JsonParser.parse(checks.body());
			assertEquals(String.valueOf(Log.getLevel()), String.valueOf(data.get("loglevel")));
			// Without a licence the report lists no features or processes and zero users.
			assertEquals("features=[], users=0, externalusers=0, processes=[]", data.getString("licensefile"));
			assertEquals(200, server.call("GET", "/rest/v1/ServerConfiguration?download-logfile", null, null, true).status());
		} finally {
			Log.setLogFile(null);
		}
	}

	@Test
	void theFirstOrganisationGetsItsConfigurationAndThemeTexts() throws Exception {
		RequestContext ctx = empty.context();
		RequestContext.setInstance(ctx);
		ctx.setService(new SecPkiService());
		try (Connection con = empty.connect()) {
			// The lookup below takes the first of all orgs. That is the org just created only
			// while the database holds no other.
			ServerStart.createFirstOrg(ctx, ctx.getConfig(), con);
			Long orgId = new OrgDao(ctx, null).findAll(con).get(0).getId();
			assertEquals(orgId, new OrgConfigService(ctx, null).getOrgConfig(orgId, con).getOrgId());
			// Once the first org is set up, its configuration values include the imprint link key.
			assertTrue(new OrgConfigLookup(ctx, null).findByOrgId(orgId, con).containsKey("linkImprint"));
		} finally {
			TestServer.get();
		}
	}
}
