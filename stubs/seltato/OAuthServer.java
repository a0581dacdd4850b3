package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an external OAuth 2.0 authorisation server with an OpenID Connect userinfo endpoint
 * (not a real provider): on 127.0.0.1 it grants access tokens at /token for the resource owner's
 * password (grant_type=password, the client authenticated by HTTP Basic) and for a client's own
 * credentials (grant_type=client_credentials), and answers /userinfo for a granted token with the
 * user's e-mail address. Point oauth.token.url and oauth.userinfo.url at
 * http://127.0.0.1:&lt;port&gt;/token and /userinfo. Run alone with {@code java seltato.OAuthServer <port>}.
 */
public class OAuthServer {

	private final HttpServer server;
	private final Map<String, String[]> users = new ConcurrentHashMap<>();
	private final Map<String, String> clients = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public OAuthServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** A resource owner who logs in with the password and whose e-mail address /userinfo gives. */
	public void addUser(String username, String password, String email) {
		users.put(username, new String[] { password, email });
	}

	/** A client that authenticates with the secret. */
	public void addClient(String clientId, String secret) {
		clients.put(clientId, secret);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private boolean isClient(String clientId, String secret) {
		return clientId != null && secret != null && secret.equals(clients.get(clientId));
	}

	private boolean basicClient(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String[] idSecret = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return idSecret.length == 2 && isClient(idSecret[0], idSecret[1]);
	}

	private String grant(String subject) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, subject);
		return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":\"3600\"}";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String answer = null;
		int status = 400;
		if (path.equals("/token") && "password".equals(fields.get("grant_type"))) {
			String[] user = users.get(fields.getOrDefault("username", ""));
			if (!basicClient(authorization))
				status = 401;
			else if (user != null && user[0].equals(fields.get("password")))
				answer = grant(fields.get("username"));
		} else if (path.equals("/token") && "client_credentials".equals(fields.get("grant_type"))) {
			if (isClient(fields.get("client_id"), fields.get("client_secret")))
				answer = grant(fields.get("client_id"));
		} else if (path.equals("/userinfo")) {
			String subject = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
			if (subject != null && users.containsKey(subject))
				answer = "{\"sub\":\"" + subject + "\",\"email\":\"" + users.get(subject)[1] + "\"}";
			else
				status = 401;
		} else {
			status = 404;
		}
		byte[] out = (answer == null ? "{\"error\":\"invalid_grant\"}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? status : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		new OAuthServer(Integer.parseInt(args[0]));
	}
}
