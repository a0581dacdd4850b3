/*
 * Round-trips the app's protocol messages through the ASN.1 classes and checks the server's
 * certificate signer. appMessage frames a body behind a header the way the app does, and type and
 * body pull the header's ENUMERATED message type and the body back out of encoded bytes so that a
 * message's parseAll receives only its body. Three tests encode a message with toAsn, parse its
 * body into an instance built with placeholder values and compare the re-encoding byte for byte,
 * so a field that is written but not read back fails. The parse tests check which extra elements
 * are accepted, and the last test issues a certificate and reads it with the JDK's X.509 parser.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class MobileProtocolTest {

    /**
     * Wraps a long in an ASN.1 INTEGER; every version number, key ID and tagged numeric field in
     * these tests is built through it.
     */
    private static Asn1Integer integer(long value) {
        return new Asn1Integer(BigInteger.valueOf(value));
    }

    /** Frames a body the way the app does: SEQUENCE { SEQUENCE { ENUMERATED type, INTEGER 1 }, body }. */
    private static byte[] appMessage(int type, AsnSequence body) {
        // The header holds the message type as ENUMERATED, then the INTEGER 1 that every framed
        // message here carries.
        AsnSequence header = new AsnSequence(true);
        header.add(new ASNEnumerated(BigInteger.valueOf(type)));
        header.add(integer(1));
        AsnSequence message = new AsnSequence(true);
        message.add(header);
        message.add(body);
        return message.getEncoded();
    }

    /**
     * Element 1 of the outer sequence is the body; element 0, the header, is skipped because
     * parseAll expects the body alone.
     */
    private static AsnSequence body(byte[] encoded) throws ParseException {
        return (AsnSequence) ((AsnSequence) Asn1Parser.parse(encoded)).get(1);
    }

    /**
     * Reads the message type from the first element of the header, so a test can check which type
     * toAsn framed without parsing the body.
     */
    private static int type(byte[] encoded) throws ParseException {
        AsnSequence header = (AsnSequence) ((AsnSequence) Asn1Parser.parse(encoded)).get(0);
        return ((ASNEnumerated) header.get(0)).getValue().intValue();
    }

    /** The app's signed challenge (message 2) is read with its client details, and the server's challenge (message 1) parses back to the same bytes. */
    @Test
    void challengeResponseExchange() throws Exception {
        // The body is read by position: version, then the signed challenge octets, then optional
        // fields told apart only by their tags (119 session ID, 0x73 build number, 0x75 language,
        // as the assertions below show).
        AsnSequence signed = new AsnSequence(true);
        signed.add(integer(65536));
        signed.add(new Asn1OctetString(new byte[] { 9, 8, 7 }));
        signed.add(new Asn1TaggedObject(new Asn1OctetString(new byte[] { 1, 2 }), 119, true));
        signed.add(new Asn1TaggedObject(integer(4711), 0x73, true));
        signed.add(new Asn1TaggedObject(new AsnUtf8String("de"), 0x75, true));
        byte[] request = appMessage(2, signed);

        // The instance is built with the type read from the header, so getTag must echo 2.
        SignedChallengeRequest received = new SignedChallengeRequest(type(request), 1);
        received.parseAll(body(request));
        assertEquals(2, received.getTag());
        assertEquals(65536, received.getVersionNumber());
        assertArrayEquals(new byte[] { 9, 8, 7 }, received.getSignedChallenge());
        assertArrayEquals(new byte[] { 1, 2 }, received.getResponseSessionId());
        assertEquals(4711L, received.getAppBuildNumber());
        assertEquals("de", received.getLanguage());

        // ChallengeRequest is built from the session ID and the challenge, and toAsn frames the
        // whole message, which is why type(answer) can read type 1 from it.
        byte[] answer = new ChallengeRequest(new byte[] { 1, 2 }, new byte[] { 5, 5, 5 }).toAsn().getEncoded();
        assertEquals(1, type(answer));
        ChallengeRequest parsed = new ChallengeRequest(1, 1);
        parsed.parseAll(body(answer));
        // Equal bytes show that parseAll restored every field that toAsn writes.
        assertArrayEquals(answer, parsed.toAsn().getEncoded());
    }

    /** The identity info answer (message 26) with the expiry of a pending session parses back to the same bytes. */
    @Test
    void identityInfoWithPendingSessionExpiry() throws Exception {
        // The instance being encoded has real values; the one at parse time starts with nulls and
        // zeros, so every value in its re-encoding must come from the parsed body.
        UserStatusMessage info = new UserStatusMessage("alice", 0, 1, "server", "1.0");
        // The expiry is the optional field under test; equal re-encoded bytes show that it
        // survives the parse.
        info.setTicketExpiry(new Date(1700000000000L));
        byte[] answer = info.toAsn().getEncoded();
        UserStatusMessage parsed = new UserStatusMessage(null, 0, 0, null, null);
        parsed.parseAll(body(answer));
        assertArrayEquals(answer, parsed.toAsn().getEncoded());
    }

    /** The pending-session answer (message 29) carries the session, its icons, service and transaction details and parses back to the same bytes. */
    @Test
    void pendingSessionAnswer() throws Exception {
        SessionData session = new SessionData(1L, 77L, 0, "Shop", "1", null, "app", "alice", false, true, "dev", null, new byte[] { 1 }, false, 60);
        SessionStartRequest pending = new SessionStartRequest(0, session);
        // The pass icon is taken from the session's own icon bytes, while the three other icons
        // get distinct one-byte values so that a swap between them would change the encoding.
        pending.setPassIconPngData(session.getPassIcons());
        pending.setOtherIcon1PngData(new byte[] { 2 });
        pending.setOtherIcon2PngData(new byte[] { 3 });
        pending.setOtherIcon3PngData(new byte[] { 4 });
        pending.setServiceName("Shop");
        pending.setServiceAddress("shop.example");
        pending.setAuthToken(new byte[] { 5, 6 });
        // Transaction details are key-value pairs given as two-element string arrays.
        pending.setTransactionMetaInfo(java.util.Collections.singletonList(new String[] { "amount", "10 EUR" }));
        byte[] answer = pending.toAsn().getEncoded();
        assertEquals(29, type(answer));

        // This session differs from the first (77 versus 1, nulls for names), so equal bytes after
        // parsing show that the parsed body, not these constructor values, decides what is
        // encoded.
        SessionData other = new SessionData(1L, 1L, 0, null, null, null, null, null, false, false, null, null, null, false, 60);
        SessionStartRequest parsed = new SessionStartRequest(0, other);
        parsed.parseAll(body(answer));
        assertArrayEquals(answer, parsed.toAsn().getEncoded());
    }

    /** An account request carries the user ID (read in lower case), the key ID and the auth session type under tag 10020. */
    @Test
    void accountRequestFields() throws Exception {
        // Account body by position: version, user ID, key ID, then the auth session type under tag
        // 10020.
        AsnSequence account = new AsnSequence(true);
        account.add(integer(65536));
        account.add(new AsnUtf8String("Alice"));
        account.add(integer(3));
        account.add(new Asn1TaggedObject(integer(2), 10020, true));

        // Type 70 matches the header that appMessage writes below.
        SimpleResponse request = new SimpleResponse(70, 1);
        request.parseAll(body(appMessage(70, account)));
        // The user ID was sent as "Alice" and comes back as "alice", so the parse lower-cases it.
        assertEquals("alice", request.getUserId());
        assertEquals(3, request.getKeyId());
        assertEquals(2L, request.getAuthSessionType());
    }

    /** Unknown optional tags below 10000 are skipped; a critical tag, an untagged extra element or a wrong type is refused. */
    @Test
    void parseRules() throws Exception {
        // Only the required version and challenge are present, plus an unknown tag 9999; being
        // below 10000 it is skipped and parseAll returns normally.
        AsnSequence lenient = new AsnSequence(true);
        lenient.add(integer(65536));
        lenient.add(new Asn1OctetString(new byte[] { 1 }));
        lenient.add(new Asn1TaggedObject(integer(1), 9999, true));
        new SignedChallengeRequest(2, 1).parseAll(lenient);

        // Same body with an unknown tag of 10001: a tag at or above 10000 that the message does
        // not know makes the parse fail.
        AsnSequence critical = new AsnSequence(true);
        critical.add(integer(65536));
        critical.add(new Asn1OctetString(new byte[] { 1 }));
        critical.add(new Asn1TaggedObject(integer(1), 10001, true));
        assertThrows(ParseException.class, () -> new SignedChallengeRequest(2, 1).parseAll(critical));

        // An extra element without a tag cannot be matched to any optional field and is refused.
        AsnSequence untagged = new AsnSequence(true);
        untagged.add(integer(65536));
        untagged.add(new Asn1OctetString(new byte[] { 1 }));
        untagged.add(integer(1));
        assertThrows(ParseException.class, () -> new SignedChallengeRequest(2, 1).parseAll(untagged));

        // An INTEGER where the challenge OCTET STRING belongs is refused instead of being
        // converted.
        AsnSequence wrongType = new AsnSequence(true);
        wrongType.add(integer(65536));
        wrongType.add(integer(1));
        assertThrows(ParseException.class, () -> new SignedChallengeRequest(2, 1).parseAll(wrongType));
    }

    /** The certificate for an app's key (message 52) is issued by the server's CA key and verifies with it. */
    @Test
    void userCertificateIssuedByServerCa() throws Exception {
        // The CA test keys carry a basic constraint for a CA; the app key carries digitalSignature
        // key usage.
        PkiTestKeys ca = new PkiTestKeys("CN=Test CA", "BC=ca:true");
        PkiTestKeys user = new PkiTestKeys("CN=App Key", "KeyUsage=digitalSignature");
        RSAPrivateCrtKey caKey = (RSAPrivateCrtKey) ca.privateKey;
        RSAPrivateCrtKey userKey = (RSAPrivateCrtKey) user.privateKey;
        DistinguishedName subject = new DistinguishedName();
        subject.setCommonName("alice");
        // Validity runs from now to 86,400,000 ms (24 hours) later.
        Date notAfter = new Date(System.currentTimeMillis() + 86400000L);

        // The app key's modulus and public exponent go in as BigInteger.toByteArray bytes, two's
        // complement with a possible leading zero; the CA key is passed as modulus, private
        // exponent and both primes, and the CA certificate supplies the issuer.
        CertificateParser issued = CertificateSigner.sign(userKey.getModulus().toByteArray(), userKey.getPublicExponent().toByteArray(),
                new RsaPrivateKey(caKey.getModulus(), caKey.getPrivateExponent(), caKey.getPrimeP(), caKey.getPrimeQ()),
                new CertificateParser(ca.certificate.getEncoded()), subject, new Date(), notAfter, true);

        // Reading the bytes with the JDK's CertificateFactory checks the encoding against a parser
        // independent of CertificateParser.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(issued.getEncoded()));
        // Throws if the signature was not made with the CA's private key.
        x509.verify(ca.certificate.getPublicKey());
        assertEquals(ca.certificate.getSubjectX500Principal(), x509.getIssuerX500Principal());
        assertEquals("alice", issued.getSubject().getCommonName());
        assertEquals(userKey.getModulus(), ((java.security.interfaces.RSAPublicKey) x509.getPublicKey()).getModulus());
        // Key usage bits 0 and 1 are digitalSignature and nonRepudiation in X.509; both must be
        // set on the issued certificate.
        assertTrue(x509.getKeyUsage()[0] && x509.getKeyUsage()[1]);
    }
}
