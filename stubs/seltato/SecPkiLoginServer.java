/*
 * Accounts are keyed by a certificate's canonical issuer name and serial number, so verify gives a
 * user id only for a certificate whose issuer and serial match one that addUser or a UserAccount
 * call stored, and a stored attribute certificate is found again by its subject name matching the
 * login certificate's subject; any exception becomes status 400 with its message.
 */
package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the SecPKI server's desktop login calls (not the real server): an in-memory user
 * registry on 127.0.0.1. It checks a login certificate's validity period and names the PKI user
 * that holds it, keeps attribute certificates by their holder's name and creates accounts for the
 * certificates that SecPkiLoginClient sends. Point secpki.url at http://127.0.0.1:&lt;port&gt;.
 */
public class SecPkiLoginServer {

	private final HttpServer server;
	private final Map<String, Long> users = new ConcurrentHashMap<>();
	private final Map<String, byte[]> attributeCertificates = new ConcurrentHashMap<>();
	private final AtomicLong nextUserId = new AtomicLong(1);

	public SecPkiLoginServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rest/v1/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String key(CertificateParser certificate) {
		return certificate.getIssuer().getCanonical() + "/" + certificate.getSerialNumber();
	}

	private static byte[] decode(JsonObject json, String name) {
		return Base64.getDecoder().decode(json.getString(name));
	}

	/** Adds an account for the DER encoded certificate and gives its PKI user id. */
	public long addUser(byte[] certificate) throws Exception {
		long id = nextUserId.getAndIncrement();
		users.put(key(new CertificateParser(certificate)), id);
		return id;
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonObject answer = new JsonObject();
		int status = 200;
		try {
			JsonObject request = JsonParser.parse(exchange.getRequestBody().readAllBytes());
			String path = exchange.getRequestURI().getPath();
			answer.put("statuscode", "0");
			answer.put("statusmsg", "");
			if (path.equals("/rest/v1/LoginCertificate/verify")) {
				CertificateParser certificate = new CertificateParser(decode(request, "certificate"));
				Date now = new Date();
				if (now.before(certificate.getNotBefore()) || now.after(certificate.getNotAfter())) {
					answer.put("statuscode", "1013");
					answer.put("statusmsg", "The certificate is not valid now.");
				} else {
					answer.put("checktype", "0");
					answer.put("checkmsg", "valid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter());
					Long userId = users.get(key(certificate));
					if (userId != null)
						answer.put("pkiuserid", String.valueOf(userId));
				}
			} else if (path.equals("/rest/v1/AttributeCertificate/load")) {
				byte[] found = attributeCertificates.get(new CertificateParser(decode(request, "certificate")).getSubject().getCanonical());
				if (found != null)
					answer.put("attributecertificate", Base64.getEncoder().encodeToString(found));
			} else if (path.equals("/rest/v1/AttributeCertificate")) {
				byte[] encoded = decode(request, "attributecertificate");
				attributeCertificates.put(new AttributeCertificate(new ByteArrayInputStream(encoded)).getSubjectName().getCanonical(), encoded);
			} else if (path.equals("/rest/v1/UserAccount")) {
				String signCertificate = request.getJsonObject("certificates").getString("1");
				if (signCertificate == null) {
					answer.put("statuscode", "2003");
					answer.put("statusmsg", "An account needs a signature certificate.");
				} else {
					addUser(Base64.getDecoder().decode(signCertificate));
				}
			} else {
				status = 404;
			}
		} catch (Exception e) {
			status = 400;
			answer.put("error", String.valueOf(e.getMessage()));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new SecPkiLoginServer(Integer.parseInt(args[0]));
	}
}
