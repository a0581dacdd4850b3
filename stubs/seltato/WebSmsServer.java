package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the websms text message API (not the real service): in memory on 127.0.0.1. POST
 * /rest/smsmessaging/text with the bearer access token given to the constructor takes a JSON message
 * (recipientAddressList, messageContent) and records it; another token gets 401. Point sms.websms.url
 * at getUrl(). Run alone with {@code java seltato.WebSmsServer <port> <token>}.
 */
public class WebSmsServer {

	private final HttpServer server;
	private final String accessToken;
	private final List<JsonObject> received = new CopyOnWriteArrayList<>();

	public WebSmsServer(int port, String accessToken) throws IOException {
		this.accessToken = accessToken;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rest/smsmessaging/text", this::handle);
		server.start();
	}

	public String getUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/smsmessaging/text"; }

	public void stop() { server.stop(0); }

	/** The messages accepted so far. */
	public List<JsonObject> getReceived() { return received; }

	private void handle(HttpExchange exchange) throws IOException {
		int status = 401;
		String answer = "{\"statusCode\":4001,\"statusMessage\":\"Unauthorized\"}";
		if (("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			try {
				JsonObject message = JsonParser.parse(exchange.getRequestBody().readAllBytes());
				status = 200;
				answer = "{\"statusCode\":2000,\"statusMessage\":\"OK\",\"transferId\":\"" + received.size() + "\"}";
				received.add(message);
			} catch (JsonParseException e) {
				status = 400;
				answer = "{\"statusCode\":4002,\"statusMessage\":\"" + e.getMessage().replace("\"", "'") + "\"}";
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		new WebSmsServer(Integer.parseInt(args[0]), args[1]);
	}
}
