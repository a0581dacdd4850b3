/*
 * Builds OCSP requests by hand and checks that OcspRequest reads their CertIDs and extensions,
 * then runs the OCSP client against a local HTTP server. certId and request are shared with
 * OcspResponderTest, which looks up the same fixed issuer hashes and serial numbers.
 * signedResponse creates basic responses signed with a test responder key; the client test posts a
 * request, parses and verifies the answer, and feeds responses of different ages to
 * OcspResponseCache to see that the newer one is kept.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.Signature;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * The OCSP request the responder reads and the single certificate status it answers with, and the OCSP client:
 * a posted request, the parsed response and the cache that keeps the newest response.
 */
class OcspMessageTest {

    /**
     * Fixed 20-byte issuer hashes shared by every CertID built here and by the registry rows in
     * OcspResponderTest, so only the serial number tells two CertIDs apart.
     */
    static final byte[] NAME_HASH = new byte[20];
    static final byte[] KEY_HASH = new byte[20];

    static {
        // Name hash bytes are 0..19 and key hash bytes 100..119, so the two never match and a
        // swapped field is caught.
        for (int i = 0; i < 20; i++) {
            NAME_HASH[i] = (byte) i;
            KEY_HASH[i] = (byte) (100 + i);
        }
    }

    /**
     * Equal serials give equal CertIDs, which is what the assertEquals on getCertId relies on.
     */
    private static OcspCertId certId(long serial) {
        return new OcspCertId(new AlgorithmIdentifier(Asn1ObjectId.of("1.3.14.3.2.26"), Asn1Null.INSTANCE), NAME_HASH, KEY_HASH,
                BigInteger.valueOf(serial));
    }

    /**
     * An extension as OID and OCTET STRING value, without a critical flag.
     */
    private static AsnSequence extension(String oid, byte[] value) {
        AsnSequence ext = new AsnSequence(true);
        ext.add(Asn1ObjectId.of(oid));
        ext.add(new Asn1OctetString(value));
        return ext;
    }

    /** An OCSPRequest as clients send it: one Request per serial number and the given extensions. */
    static byte[] request(AsnSequence extensions, long... serials) throws Exception {
        AsnSequence requestList = new AsnSequence(true);
        for (long serial : serials) {
            OcspCertId id = certId(serial);
            // The CertID sequence is assembled field by field from the getters, so the parser is
            // tested against a hand-built layout rather than its own encoder.
            AsnSequence reqCert = new AsnSequence(true);
            reqCert.add(id.getHashAlgorithm());
            reqCert.add(new Asn1OctetString(id.getIssuerNameHash()));
            reqCert.add(new Asn1OctetString(id.getIssuerKeyHash()));
            reqCert.add(new Asn1Integer(id.getSerialNumber()));
            AsnSequence req = new AsnSequence(true);
            req.add(reqCert);
            requestList.add(req);
        }
        AsnSequence tbs = new AsnSequence(true);
        tbs.add(requestList);
        if (null != extensions) {
            // The extensions are tagged [2], their place in the TBSRequest; with null they are
            // omitted, giving a request without a nonce.
            tbs.add(new Asn1TaggedObject(extensions, 2, false));
        }
        // No signature is added, so the request is unsigned.
        AsnSequence ocspRequest = new AsnSequence(true);
        ocspRequest.add(tbs);
        return ocspRequest.getEncoded();
    }

    @Test
    void readsCertIdNonceAndRetrievalFlag() throws Exception {
        AsnSequence extensions = new AsnSequence(true);
        extensions.add(extension("1.3.6.1.5.5.7.48.1.2", new byte[] { 4, 2, 7, 9 }));
        extensions.add(extension("1.3.36.8.3.14", new byte[] { 1, 1, (byte) 0xFF }));
        // One serial and both extensions: the first extension's bytes come back as the nonce, and
        // the second turns on the retrieval flag.
        OcspRequest request = new OcspRequest(new ByteArrayInputStream(request(extensions, 4711)));
        assertEquals(1, request.getRequestCount());
        assertEquals(certId(4711), request.getCertId(0));
        assertArrayEquals(new byte[] { 4, 2, 7, 9 }, request.getNonceExtension().getValue());
        assertTrue(request.isCertificateRetrievalRequested());

        // Two serials and no extensions: two requests, no nonce and the flag off.
        OcspRequest plain = new OcspRequest(new ByteArrayInputStream(request(null, 1, 2)));
        assertEquals(2, plain.getRequestCount());
        assertNull(plain.getNonceExtension());
        assertFalse(plain.isCertificateRetrievalRequested());
    }


    /**
     * Builds one single status for serial 4711 at the given time, with a revocation time only when
     * the status is REVOKED.
     */
    private static byte[] signedResponse(PkiTestKeys responder, Date at, int certStatus) throws Exception {
        OcspSingleStatus single = new OcspSingleStatus();
        single.setCertId(certId(4711));
        single.setCertStatus(certStatus);
        single.setThisUpdate(new ASNGeneralizedTime(at, false));
        if (certStatus == OcspSingleStatus.REVOKED) {
            single.setRevocationTime(at);
        }
        OcspBasicResponse basic = new OcspBasicResponse(new CertificateParser(responder.certificate.getEncoded()), false, at, null,
                new OcspSingleStatus[] { single }, null, new Sha256Digest());
        // The response is signed outside the class: SHA256withRSA over getTbsBytes with the
        // responder key, and only then is the signature set and the whole encoded.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(responder.privateKey);
        signature.update(basic.getTbsBytes());
        basic.setSignature(signature.sign());
        return basic.getEncoded();
    }

    @Test
    void clientPostsTheRequestAndCachesTheNewestResponse() throws Exception {
        PkiTestKeys responder = new PkiTestKeys("CN=Test OCSP", "EKU=OCSPSigning");
        // The older GOOD response is one day old and the newer one is REVOKED, so the status read
        // back shows which response was returned.
        byte[] older = signedResponse(responder, new Date(System.currentTimeMillis() - 86_400_000L), OcspSingleStatus.GOOD);
        byte[] newer = signedResponse(responder, new Date(), OcspSingleStatus.REVOKED);
        // Port 0 binds a free port; the real port is read back from getAddress when building the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The stub answers 200 with the newer response only for a non-empty body sent as
            // application/ocsp-request; anything else gets 400 with no body (-1).
            boolean ocsp = "application/ocsp-request".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                    && exchange.getRequestBody().readAllBytes().length > 0;
            exchange.sendResponseHeaders(ocsp ? 200 : 400, ocsp ? newer.length : -1);
            if (ocsp) {
                exchange.getResponseBody().write(newer);
            }
            exchange.close();
        });
        server.start();
        try {
            byte[] request = request(null, 4711);
            byte[] answer = new OcspPostRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp", 5, request).send(false);
            OcspResponse response = new OcspResponse(answer);
            // REVOKED proves the client got the stub's body, since only the newer response has
            // that status.
            assertEquals(OcspSingleStatus.REVOKED, response.getCertStatus());
            assertTrue(response.getBasicResponse().verifySignature(new CertificateParser(responder.certificate.getEncoded())));

            OcspResponseCache cache = new OcspResponseCache();
            // The newer response is cached first and the older one after it for the same request;
            // sendRequest still returns the newer, so a later call does not simply replace the
            // entry.
            cache.cacheOcspResponse(request, answer);
            cache.cacheOcspResponse(request, older);
            assertArrayEquals(newer, cache.sendRequest(request));
            // A request for another serial gives a second entry, hence two cached responses.
            cache.cacheOcspResponse(request(null, 1), older);
            assertEquals(2, cache.getAllOcspResponses().length);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
