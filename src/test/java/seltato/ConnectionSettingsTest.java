/*
 * Builds ConnectionSettings from a configuration that names a proxy and copies it with a
 * 3600-second session timeout. The copy must keep the proxy host, parse the port as a number, and
 * hand out one SSLContext whose client session timeout is that value.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/** The settings of outgoing connections: proxy from the configuration, a reused TLS context. */
class ConnectionSettingsTest {

    @Test
    void copyKeepsTheProxyAndReusesItsTlsSessions() throws Exception {
        ConfigProperties config = ConfigProperties.load(null);
        config.set("http.proxy.host", "127.0.0.1");
        config.set("http.proxy.port", "3128");
        ConnectionSettings cached = new ConnectionSettings(new ConnectionSettings(new RequestContext(config)), 3600L);
        assertEquals("127.0.0.1", cached.getProxyHost());
        assertEquals(3128, cached.getProxyPort());

        SSLContext tls = cached.getSslContext();
        assertEquals(3600, tls.getClientSessionContext().getSessionTimeout());
        // A second call returns the same context instead of building a new one.
        assertSame(tls, cached.getSslContext());
    }
}
