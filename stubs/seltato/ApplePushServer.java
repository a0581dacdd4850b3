package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Apple Push Notification service (not the real service): HTTPS on 127.0.0.1
 * with the server key given, which asks for a TLS client certificate and accepts only those the
 * trust store given holds. POST /3/device/&lt;token&gt; with an apns-topic header records the
 * notification when the token was registered by addDevice; an unknown token gets 410 Unregistered,
 * a missing topic 400 MissingTopic, a connection without an accepted certificate no answer. Point
 * the push settings' host (127.0.0.1) and port at it and let the client trust its certificate.
 */
public class ApplePushServer {

	/** A notification as received: its device token, topic and JSON payload. */
	public record Notification(String deviceToken, String topic, JsonObject payload) {
	}

	private final HttpsServer server;
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final List<Notification> received = new CopyOnWriteArrayList<>();

	public ApplePushServer(int port, KeyStore serverKey, char[] password, KeyStore trustedClients) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(serverKey, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trustedClients);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				javax.net.ssl.SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/3/device/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public void addDevice(String deviceToken) { devices.add(deviceToken); }

	/** The notifications accepted so far. */
	public List<Notification> getReceived() { return received; }

	private void handle(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
		String topic = exchange.getRequestHeaders().getFirst("apns-topic");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer = "";
		try {
			boolean certified = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0] instanceof X509Certificate;
			if (!"POST".equals(exchange.getRequestMethod()) || !certified) {
				status = 403;
				answer = "{\"reason\":\"Forbidden\"}";
			} else if (topic == null || topic.isEmpty()) {
				status = 400;
				answer = "{\"reason\":\"MissingTopic\"}";
			} else if (!devices.contains(token)) {
				status = 410;
				answer = "{\"reason\":\"Unregistered\",\"timestamp\":" + System.currentTimeMillis() + "}";
			} else {
				received.add(new Notification(token, topic, JsonParser.parse(body.getBytes(StandardCharsets.UTF_8))));
			}
		} catch (Exception e) {
			status = 400;
			answer = "{\"reason\":\"BadRequest\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("apns-id", java.util.UUID.randomUUID().toString());
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		exchange.close();
	}

	/**
	 * Runs alone: the port, the key store of the server key and its password, the key store of the
	 * client certificates to trust (same password), then the device tokens to accept.
	 */
	public static void main(String[] args) throws Exception {
		char[] password = args[2].toCharArray();
		ApplePushServer apns = new ApplePushServer(Integer.parseInt(args[0]), KeyStore.getInstance(new File(args[1]), password), password,
				KeyStore.getInstance(new File(args[3]), password));
		for (int i = 4; i < args.length; i++)
			apns.addDevice(args[i]);
	}
}
