package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.dave.bo.CertOcspResp;

/**
 * The OCSP responder over HTTP: a pre-produced response from the registry for a known CertID, malformedRequest for
 * a request that does not parse, and an HTTP error for a request that is not an OCSP POST.
 * Parked until OcspResponderServlet compiles (it waits for SmartcardDao.findSignUnit and RequestContext.getSmartcardDao);
 * it passes once RequestParams(InputStream) reads the request head only, as the servlet expects.
 */
class OcspResponderTest {

    private static byte[] exchange(int port, String head, byte[] body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write((head + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return all.toByteArray();
        }
    }

    private static byte[] body(byte[] response) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        return text.substring(text.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void answersFromTheRegistry() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            Properties p = new Properties();
            p.setProperty("db.secpkidb.url", db.getUrl());
            p.setProperty("db.secpkidb.user", db.getUser());
            p.setProperty("ocsp.signing.enabled", "false");
            RequestContext ctx = new RequestContext(new ConfigProperties(p));
            RequestContext.setInstance(ctx);
            byte[] stored = new OcspBasicResponse(OcspBasicResponse.INTERNAL_ERROR).getEncoded();
            try (Connection con = db.connect()) {
                CertOcspResp entry = new CertOcspResp();
                entry.setSerialNumber("4711");
                entry.setIssuerId(3L);
                entry.setAttribute("issuerNameHash", HexEncoder.encode(OcspMessageTest.NAME_HASH));
                entry.setAttribute("issuerKeyHash", HexEncoder.encode(OcspMessageTest.KEY_HASH));
                entry.setOcspResp(stored);
                new CertOcspResponseDao(ctx, null).insert(entry, con, false);
            }
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            OcspResponderServer server = new OcspResponderServer(port, 5, "127.0.0.1", ctx, null);
            server.setDaemon(true);
            server.start();
            Thread.sleep(300);
            String post = "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/ocsp-request\r\n";

            byte[] answer = exchange(port, post, OcspMessageTest.request(null, 4711));
            assertTrue(new String(answer, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200"));
            assertArrayEquals(stored, body(answer));

            byte[] malformed = body(exchange(port, post, new byte[] { 1, 2, 3 }));
            assertEquals(OcspBasicResponse.MALFORMED_REQUEST, new OcspBasicResponse(malformed).getStatus());

            String get = new String(exchange(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n", new byte[0]), StandardCharsets.ISO_8859_1);
            assertTrue(get.startsWith("HTTP/1.1 500") && get.contains("HTTP POST expected."));
        }
    }
}
