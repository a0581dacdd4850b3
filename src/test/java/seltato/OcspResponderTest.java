/*
 * Starts an OcspResponderServer on a free local port and talks raw HTTP to it over a socket. Each
 * test sets up a TestDatabase, installs its RequestContext as the shared instance and writes
 * registry rows before starting the responder. The first test runs with signing turned off and
 * expects stored response bytes returned unchanged, a malformedRequest status for garbage and an
 * HTTP 500 for a GET; the second enables signing through a chain of CA, active sign unit and user
 * certificate rows and checks the status and signature of freshly signed answers. Requests come
 * from OcspMessageTest.request, so their issuer hashes match the rows inserted here.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.dave.bo.CertOcspResp;

/**
 * The OCSP responder over HTTP: a pre-produced response from the registry for a known CertID, malformedRequest for
 * a request that does not parse, an HTTP error for a request that is not an OCSP POST, and in signing mode a fresh
 * response signed with the key of the active sign unit.
 */
class OcspResponderTest {

    /**
     * Writes the request head, a Content-Length and the blank line by hand, then reads until the
     * server closes the connection; transferTo only returns at end of stream.
     */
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

    /**
     * ISO-8859-1 maps each byte to one char and back, so binary body bytes survive the round trip;
     * the body starts after the first blank line.
     */
    private static byte[] body(byte[] response) {
        String text = new String(response, StandardCharsets.ISO_8859_1);
        return text.substring(text.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Starts an OCSP responder of the context on a free port of 127.0.0.1; returns its port. */
    private static int startResponder(RequestContext ctx) throws Exception {
        int port = TestServer.freePort();
        // Runs as a daemon thread so that it does not keep the JVM alive after the tests.
        OcspResponderServer server = new OcspResponderServer(port, 5, "127.0.0.1", ctx, null);
        server.setDaemon(true);
        server.start();
        // Gives the thread time to open its socket before the first exchange connects.
        Thread.sleep(300);
        return port;
    }

    @Test
    void answersFromTheRegistry() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // Signing is turned off, so answers can only come from stored registry responses.
            RequestContext ctx = db.context("ocsp.signing.enabled", "false");
            RequestContext.setInstance(ctx);
            // The stored bytes are an INTERNAL_ERROR response, a content the responder would not
            // produce for this request; getting them back shows the stored response is sent
            // unchanged.
            byte[] stored = new OcspBasicResponse(OcspBasicResponse.INTERNAL_ERROR).getEncoded();
            try (Connection con = db.connect()) {
                CertOcspResp entry = new CertOcspResp();
                // Serial 4711 and the shared issuer hashes match the CertID that
                // OcspMessageTest.request builds for 4711.
                entry.setSerialNumber("4711");
                entry.setIssuerId(3L);
                entry.setAttribute("issuerNameHash", HexEncoder.encode(OcspMessageTest.NAME_HASH));
                entry.setAttribute("issuerKeyHash", HexEncoder.encode(OcspMessageTest.KEY_HASH));
                entry.setOcspResp(stored);
                new CertOcspResponseDao(ctx, null).insert(entry, con, false);
            }
            int port = startResponder(ctx);
            String post = "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/ocsp-request\r\n";

            byte[] answer = exchange(port, post, OcspMessageTest.request(null, 4711));
            assertTrue(new String(answer, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 200"));
            assertArrayEquals(stored, body(answer));

            // Bytes that are not an OCSPRequest still get an OCSP answer, with status
            // malformedRequest, rather than an HTTP error.
            byte[] malformed = body(exchange(port, post, new byte[] { 1, 2, 3 }));
            assertEquals(OcspBasicResponse.MALFORMED_REQUEST, new OcspBasicResponse(malformed).getStatus());

            // A GET with no body is refused at the HTTP level with 500 and a text message.
            String get = new String(exchange(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n", new byte[0]), StandardCharsets.ISO_8859_1);
            assertTrue(get.startsWith("HTTP/1.1 500") && get.contains("HTTP POST expected."));
        }
    }

    @Test
    void signsAFreshResponseWithTheActiveSignUnitsKey() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            // The configured CA name must equal the name of the TrustedCA row below, through which
            // the active sign unit is found.
            RequestContext ctx = db.context("ocsp.ca.name", "pki OCSP CA");
            RequestContext.setInstance(ctx);
            // The responder certificate is both an OCSP signer and a CA, because it also issues
            // the user certificate below.
            PkiTestKeys responder = new PkiTestKeys("CN=pki OCSP Responder", "EKU=OCSPSigning", "BC=ca:true");
            long userSerial;
            try (Connection con = db.connect()) {
                welroren.secpki.bo.TrustedCA ca = new welroren.secpki.bo.TrustedCA();
                ca.setAttribute("name", "pki OCSP CA");
                new TrustedCaDao(ctx, null).insert(ca, con, false);
                java.security.interfaces.RSAPrivateCrtKey key = (java.security.interfaces.RSAPrivateCrtKey) responder.privateKey;
                welroren.secpki.bo.SoftSignUnit unit = new welroren.secpki.bo.SoftSignUnit();
                unit.setActive(true);
                unit.setAttribute("certificate", responder.certificate.getEncoded());
                unit.setAttribute("privateKey", new RsaPrivateKey(key.getModulus(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()));
                new SigningUnitFactory(ctx, null).insert(unit, con, false);
                // ActiveSoftSign links the CA's ID to the unit's ID; both IDs exist only after
                // their inserts, so this insert must come last.
                welroren.secpki.bo.ActiveSoftSign active = new welroren.secpki.bo.ActiveSoftSign();
                active.setAttribute("orgId", ca.getId());
                active.setAttribute("softSignUnitId", unit.getId());
                new ActiveSoftSignDao(ctx, null).insert(active, con, false);
                // a certificate that the unit's key issued, known to the registry, of a user whose status is revoked (2)
                PkiTestKeys user = new PkiTestKeys("CN=pki OCSP User", responder);
                // Four statements in one call: a registry row with serial 0 under the CA, the user
                // certificate, a link of user 77 to it through currval of the sequence just
                // advanced by the certificate insert, and user status 2 for that user.
                java.sql.PreparedStatement rows = con.prepareStatement("INSERT INTO CertOcspResp (serialNumber, issuerId, issuerNameHash, issuerKeyHash)"
                        + " VALUES ('0', ?, ?, ?); INSERT INTO UserCertificate (certificate, serialNumber, ocspCertIDIssuerId) VALUES (?, ?, ?);"
                        + " INSERT INTO UserCrtBelongsTo (userIdId, hashCertificate) VALUES (77, currval('usercertificate_usercertificateid_seq'));"
                        + " INSERT INTO UserStatus (userIdId, userStatusTypeId, statusChangeDate) VALUES (77, 2, now())");
                // Parameters 1 to 3 fill the registry row, 4 to 6 the UserCertificate row.
                rows.setLong(1, ca.getId());
                rows.setString(2, HexEncoder.encode(OcspMessageTest.NAME_HASH));
                rows.setString(3, HexEncoder.encode(OcspMessageTest.KEY_HASH));
                rows.setBytes(4, user.certificate.getEncoded());
                userSerial = user.certificate.getSerialNumber().longValue();
                rows.setString(5, String.valueOf(userSerial));
                rows.setLong(6, ca.getId());
                rows.execute();
            }
            int port = startResponder(ctx);
            String post = "POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/ocsp-request\r\n";
            // Serial 4712 has no registry row.
            OcspBasicResponse answer = new OcspBasicResponse(body(exchange(port, post, OcspMessageTest.request(null, 4712))));
            assertEquals(OcspBasicResponse.SUCCESSFUL, answer.getStatus());
            // the certificate is not in the registry: its status is unknown (2), signed by the unit's key
            assertEquals(2, answer.getResponses()[0].getCertStatus());
            assertTrue(answer.verifySignature(new CertificateParser(responder.certificate.getEncoded())));
            // the user's certificate, its chain validated up to the unit's certificate: revoked (1)
            OcspBasicResponse known = new OcspBasicResponse(body(exchange(port, post, OcspMessageTest.request(null, userSerial))));
            assertEquals(OcspBasicResponse.SUCCESSFUL, known.getStatus());
            assertEquals(1, known.getResponses()[0].getCertStatus());
        }
    }
}
