package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The start: the shipped configuration with this test's database and port, then a page over HTTP. */
class ServerStartTest {

	@Test
	void startsTheServerThatServesItsPages() throws Exception {
		try (TestDatabase db = new TestDatabase()) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Properties p = new Properties();
			try (InputStream in = ServerStart.class.getClassLoader().getResourceAsStream("secsignid.properties")) {
				p.load(in);
			}
			p.setProperty("server.port", String.valueOf(port));
			p.setProperty("db.secpkidb.url", db.getUrl());
			Path file = Files.createTempFile("secsignid", ".properties");
			try (OutputStream out = new FileOutputStream(file.toFile())) {
				p.store(out, null);
			}
			ServerStart.start(ConfigProperties.load(file.toString()));

			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/template_footer.html").openConnection();
			assertEquals(200, http.getResponseCode());
			try (InputStream in = http.getInputStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<footer>"));
			}
		}
	}
}
