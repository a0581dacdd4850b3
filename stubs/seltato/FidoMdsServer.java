package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FIDO metadata service's MDS3 test endpoints (not the real service): on 127.0.0.1,
 * POST /getEndpoints with {"endpoint": url} registers the server under test and answers
 * {"status":"ok","result":[…]} with the URL of this server's metadata TOC; GET /toc serves the TOC,
 * a JWT (ES256) over the metadata entries it holds, signed with its own key, whose certificate no
 * FIDO root vouches for. Point fido.conformance.url at http://127.0.0.1:&lt;port&gt;/getEndpoints.
 * Run alone with {@code java seltato.FidoMdsServer <port>}.
 */
public class FidoMdsServer {

	private final HttpServer server;
	private final KeyPair key;
	/** The endpoints registered by POST /getEndpoints. */
	public final List<String> endpoints = new CopyOnWriteArrayList<>();
	/** The metadata entries of the TOC (JSON objects). */
	public final List<String> entries = new CopyOnWriteArrayList<>();
	private int serial;

	public FidoMdsServer(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		key = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/getEndpoints")) {
			int at = body.indexOf("\"endpoint\"");
			if (at < 0) {
				answer = "{\"status\":\"failed\",\"errorMessage\":\"no endpoint\"}";
			} else {
				int start = body.indexOf('"', body.indexOf(':', at)) + 1;
				endpoints.add(body.substring(start, body.indexOf('"', start)).replace("\\/", "/"));
				answer = "{\"status\":\"ok\",\"result\":[\"http://127.0.0.1:" + getPort() + "/toc\"]}";
			}
		} else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/toc")) {
			answer = toc();
		} else {
			status = 404;
			answer = "{\"status\":\"failed\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String toc() {
		Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
		String header = url.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\",\"x5c\":[]}".getBytes(StandardCharsets.UTF_8));
		String claims = url.encodeToString(("{\"no\":" + (++serial) + ",\"nextUpdate\":\"" + java.time.LocalDate.now().plusDays(1)
				+ "\",\"entries\":[" + String.join(",", entries) + "]}").getBytes(StandardCharsets.UTF_8));
		try {
			Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
			signer.initSign(key.getPrivate());
			signer.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
			return header + "." + claims + "." + url.encodeToString(signer.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("FIDO MDS stand-in on port " + new FidoMdsServer(Integer.parseInt(args[0])).getPort());
	}
}
