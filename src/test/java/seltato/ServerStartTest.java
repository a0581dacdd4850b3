package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The start: the shipped configuration with the test's database and ports; the services it switches on run, the others do not. */
class ServerStartTest {

	@Test
	void startsTheServerAndOnlyTheServicesSwitchedOn() throws Exception {
		TestServer server = TestServer.get();
		TestServer.Response footer = server.call("GET", "/template_footer.html", null, null, false);
		assertEquals(200, footer.status());
		assertTrue(footer.body().contains("<footer>"));

		assertTrue(server.started.stream().anyMatch(t -> t instanceof PlainHttpServer));
		assertTrue(server.started.stream().noneMatch(t -> t instanceof SmtpServer || t instanceof OcspResponderServer || t instanceof FidoMetadataUpdater));
		HttpURLConnection plain = (HttpURLConnection) new URL("http://127.0.0.1:" + server.plainHttpPort + "/template_footer.html").openConnection();
		try (InputStream in = plain.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<footer>"));
		}
	}
}
