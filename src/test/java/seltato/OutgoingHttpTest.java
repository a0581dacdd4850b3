/*
 * Each test runs a local JDK HttpServer on a free loopback port, and an OAuthTokenRequest client
 * talks to it. The /token handler returns a fixed token, /api/users accepts only that token and
 * refuses others with 401, and /api/missing always returns 404. Handlers record what they receive
 * in seen, in arrival order, so the tests can check which requests the client sent and in what
 * order. A fresh server starts before each test and stops after it, so recorded requests never
 * carry over between tests.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Outgoing HTTP through the OAuth client: token grant, bearer requests, error statuses. */
class OutgoingHttpTest {

    private HttpServer server;
    private String base;
    /**
     * Handlers run on the server's threads while the test thread reads the list, so a thread-safe
     * list is used.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // expires_in is sent as a JSON string, not a number.
            answer(exchange, 200, "application/json; charset=UTF-8", "{\"access_token\":\"tok-1\",\"expires_in\":\"3600\"}");
        });
        server.createContext("/api/users", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            seen.add(exchange.getRequestMethod() + " " + auth);
            // Only the exact header "Bearer tok-1" gets 200; a missing or other token gets 401,
            // which is what makes the client fetch a token.
            if ("Bearer tok-1".equals(auth))
                answer(exchange, 200, "application/json", "{\"users\":[]}");
            else
                answer(exchange, 401, "text/plain", "no");
        });
        server.createContext("/api/missing", exchange -> answer(exchange, 404, "text/plain", "gone"));
        server.start();
        // The base URL is built from the port actually bound, which is known only after start.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length given here must match the bytes written below.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private OAuthTokenRequest client() {
        // A new client is built on each call, so no token is shared between calls.
        return new OAuthTokenRequest(base + "/token", new ConnectionSettings(new Random()), "app", "s3cret", "read", null, true);
    }

    @Test
    void rejectedTokenIsRenewedByAClientCredentialsGrantAndTheRequestResent() throws Exception {
        OAuthTokenRequest oauth = client();
        HttpResponse response = oauth.sendWithBearerToken(base + "/api/users", "GET", null, null, null, false);

        assertEquals("{\"users\":[]}", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals("application/json", response.getContentType());
        // Index 1 is the grant and index 2 is the retry with its token, so one request was
        // recorded before the grant.
        assertEquals(3, seen.size());
        assertEquals("POST application/x-www-form-urlencoded client_id=app&client_secret=s3cret&grant_type=client_credentials&scope=read", seen.get(1));
        assertEquals("GET Bearer tok-1", seen.get(2));
        // The granted token stays on the client after the resent request.
        assertEquals("tok-1", oauth.getAppAccessToken());
    }

    @Test
    void errorStatusReachesTheCallerWithItsCode() {
        ServiceException e = assertThrows(ServiceException.class,
                () -> client().sendWithBearerToken(base + "/api/missing", "GET", null, null, null, false));
        assertEquals(404, e.getStatusCode());
    }

    @Test
    void unreachableServerIsAnIoFailure() throws Exception {
        // With the server already stopped, the token request cannot connect.
        server.stop(0);
        assertThrows(java.io.IOException.class, () -> client().requestClientCredentialsToken());
    }
}
