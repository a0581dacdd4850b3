package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth client of the server against an external authorisation server (stubs/OAuthServer):
 * the resource owner's e-mail address through a password grant and userinfo, and a client's own
 * access token.
 */
class OAuthClientTest {

    static OAuthServer as;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        as = new OAuthServer(0);
        as.addUser("alice", "wonderland", "alice@example.org");
        as.addClient("server", "client-secret");
        base = "http://127.0.0.1:" + as.getPort();
        Properties p = new Properties();
        p.setProperty("oauth.token.url", base + "/token");
        p.setProperty("oauth.userinfo.url", base + "/userinfo");
        p.setProperty("oauth.client.username", "server");
        p.setProperty("oauth.client.password", "client-secret");
        RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
    }

    @AfterAll
    static void stop() {
        as.stop();
    }

    @Test
    void fetchesTheEmailAddressOfTheResourceOwner() throws Exception {
        OAuthClient client = new OAuthClient(RequestContext.getInstance());
        assertEquals("alice@example.org", client.fetchEmailAddress("alice", "wonderland"));
        assertThrows(ServiceException.class, () -> client.requestAccessToken("alice", "wrong", null, null));
    }

    @Test
    void clientCredentialsGrantGivesTheAppToken() throws Exception {
        assertNotNull(new OAuthTokenRequest(base + "/token", null, "server", "client-secret", "api", null, true).requestClientCredentialsToken());
        OAuthTokenRequest wrongSecret = new OAuthTokenRequest(base + "/token", null, "server", "guess", "api", null, true);
        assertThrows(IOException.class, wrongSecret::requestClientCredentialsToken);
        // a secret with characters that a form body reserves reaches the server as it was set
        as.addClient("kiosk", "k+y&s=1");
        assertNotNull(new OAuthTokenRequest(base + "/token", null, "kiosk", "k+y&s=1", "api", null, true).requestClientCredentialsToken());
    }
}
