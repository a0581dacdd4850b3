package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Cloud Messaging (HTTP v1) and its OAuth token endpoint (not the real
 * service): in memory on 127.0.0.1. The token endpoint takes a JWT bearer grant whose RS256
 * signature checks with the key of a service account added by addServiceAccount and whose audience
 * is the endpoint itself, and hands out an access token. /v1/projects/&lt;id&gt;/messages:send takes
 * a message with a valid access token and records it when its device token was registered by
 * addDevice; an unknown device token gets NOT_FOUND/UNREGISTERED, an expired access token (see
 * expireAccessTokens) UNAUTHENTICATED/ACCESS_TOKEN_EXPIRED. Point firebase.messaging.url and the
 * service account's token_uri (http://127.0.0.1:&lt;port&gt;/token) at it.
 */
public class FirebaseMessagingServer {

	private final HttpServer server;
	private final Map<String, PublicKey> serviceAccounts = new ConcurrentHashMap<>();
	private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final List<JsonObject> received = new CopyOnWriteArrayList<>();

	public FirebaseMessagingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public String getTokenUri() { return "http://127.0.0.1:" + getPort() + "/token"; }

	public void stop() { server.stop(0); }

	public void addServiceAccount(String clientEmail, PublicKey key) { serviceAccounts.put(clientEmail, key); }

	public void addDevice(String deviceToken) { devices.add(deviceToken); }

	/** Lets every access token handed out so far expire. */
	public void expireAccessTokens() { accessTokens.replaceAll((token, valid) -> false); }

	/** The messages accepted so far, each the "message" object that was sent. */
	public List<JsonObject> getReceived() { return received; }

	private static String error(int code, String status, String detail) {
		return "{\"error\":{\"code\":" + code + ",\"message\":\"" + status + "\",\"status\":\"" + status + "\",\"details\":[" + detail + "]}}";
	}

	private String grant(String body) throws Exception {
		Map<String, String> form = new ConcurrentHashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] jws = form.getOrDefault("assertion", "").split("\\.");
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jws.length != 3)
			return null;
		Base64.Decoder b64 = Base64.getUrlDecoder();
		JsonObject claims = JsonParser.parse(b64.decode(jws[1]));
		PublicKey key = serviceAccounts.get(String.valueOf(claims.getString("iss")));
		if (key == null || !getTokenUri().equals(claims.getString("aud")) || !"RS256".equals(JsonParser.parse(b64.decode(jws[0])).getString("alg")))
			return null;
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(key);
		signature.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
		if (!signature.verify(b64.decode(jws[2])))
			return null;
		String token = "at-" + UUID.randomUUID();
		accessTokens.put(token, true);
		return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String answer;
		int status = 200;
		try {
			if (path.equals("/token")) {
				answer = grant(body);
				if (answer == null) {
					status = 400;
					answer = "{\"error\":\"invalid_grant\"}";
				}
			} else if (!path.matches("/v1/projects/[^/]+/messages:send")) {
				status = 404;
				answer = error(404, "NOT_FOUND", "");
			} else if (!accessTokens.getOrDefault(auth.replaceFirst("^Bearer ", ""), false)) {
				status = 401;
				answer = error(401, "UNAUTHENTICATED", accessTokens.containsKey(auth.replaceFirst("^Bearer ", ""))
						? "{\"@type\":\"type.googleapis.com/google.rpc.ErrorInfo\",\"reason\":\"ACCESS_TOKEN_EXPIRED\"}" : "");
			} else {
				JsonObject message = JsonParser.parse(body).getObject("message");
				if (message == null || message.getString("token") == null) {
					status = 400;
					answer = error(400, "INVALID_ARGUMENT", "");
				} else if (!devices.contains(message.getString("token"))) {
					status = 404;
					answer = error(404, "NOT_FOUND", "{\"@type\":\"type.googleapis.com/google.firebase.fcm.v1.FcmError\",\"errorCode\":\"UNREGISTERED\"}");
				} else {
					received.add(message);
					answer = "{\"name\":\"" + path.substring(4, path.indexOf("/messages:send")) + "/messages/" + received.size() + "\"}";
				}
			}
		} catch (Exception e) {
			status = 400;
			answer = error(400, "INVALID_ARGUMENT", "");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Runs alone: the port, the service account's JSON file (the one the org's push settings hold;
	 * its key signs the token grants), then the device tokens to accept.
	 */
	public static void main(String[] args) throws Exception {
		FirebaseMessagingServer fcm = new FirebaseMessagingServer(Integer.parseInt(args[0]));
		JsonObject account = JsonParser.parse(Files.readAllBytes(Path.of(args[1])));
		String pem = account.getString("private_key").replaceAll("-----[A-Z ]+-----|\\s", "");
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		fcm.addServiceAccount(account.getString("client_email"), rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
		for (int i = 2; i < args.length; i++)
			fcm.addDevice(args[i]);
	}
}
