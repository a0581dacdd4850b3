package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/** The app protocol through SecSignAppRequestHandler: a gzipped message as the app sends it, and the gzipped answer. */
class AppProtocolTest {

    private static final byte[] AUTH_TOKEN = { 4, 7, 1, 1 };
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();
    /** The server's identity service, which keeps the authentication sessions between messages. */
    private static final SecPkiService SERVICE = new SecPkiService();

    /** Org 1 with the SecSign ID alice, her device 1 (with its auth token) and her profile with an unconfirmed e-mail address. */
    @BeforeAll
    static void context() throws Exception {
        RequestContext ctx = db.context();
        RequestContext.setInstance(ctx);
        try (Connection con = db.connect()) {
            welroren.bo.Org org = new welroren.bo.Org();
            org.setName("first");
            new OrgDao(ctx, null).insert(org, con);
            SecSignID alice = TestDatabase.account("alice", 1L, 1L);
            new SecSignIdDao(ctx, null).insert(alice, con);
            MobileDevice device = new MobileDevice();
            device.setSecSignIdKey(alice.getPrimaryKey());
            device.setDeviceIndex(1L);
            device.setAuthToken(AUTH_TOKEN);
            new MobileDeviceDao(ctx, null).insert(device, con);
            IdProfile profile = new IdProfile();
            profile.setUserIdId(1L);
            profile.setEmailAddress("alice@example.org");
            profile.setEmailAddressVerifd(Boolean.FALSE);
            new IdProfileDao(ctx, null).insert(profile, con);
        }
    }

    /** Sends the message as the app does and returns the answer's body after checking the answer's type. */
    /** The message as the app sends it: the header (its type, version 1), then the body, DER-encoded and gzipped. */
    static byte[] zipped(int type, AsnSequence body) throws Exception {
        AsnSequence header = new AsnSequence(true);
        header.add(new ASNEnumerated(BigInteger.valueOf(type)));
        header.add(new Asn1Integer(BigInteger.ONE));
        AsnSequence message = new AsnSequence(true);
        message.add(header);
        message.add(body);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(message.getEncoded());
        }
        return zipped.toByteArray();
    }

    static AsnSequence answer(int type, AsnSequence body, int answerType) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InetAddress local = InetAddress.getLoopbackAddress();
        SecSignAppRequestHandler handler = new SecSignAppRequestHandler(SERVICE, local, local, null,
                new ByteArrayInputStream(zipped(type, body)), out, 1L, null);
        handler.start();
        handler.join();
        AsnSequence answer = (AsnSequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
        assertEquals(answerType, ((ASNEnumerated) ((AsnSequence) answer.get(0)).get(0)).getValue().intValue());
        return (AsnSequence) answer.get(1);
    }

    static BaseResponse exchange(int type, AsnSequence body) throws Exception {
        BaseResponse response = new BaseResponse(0, 1);
        response.parseAll(answer(type, body, 0));
        return response;
    }

    /** A server ping of an app older than protocol version 65536 is answered with result code 3 (app too old). */
    @Test
    void oldAppIsToldToUpdate() throws Exception {
        AsnSequence ping = new AsnSequence(true);
        ping.add(new Asn1Integer(BigInteger.valueOf(1)));
        assertEquals(3, exchange(15, ping).getResultCode());
    }

    /** A message type the server does not know is answered with result code 1 (unsupported message type). */
    @Test
    void unknownMessageTypeIsRefused() throws Exception {
        assertEquals(1, exchange(9999, new AsnSequence(true)).getResultCode());
    }

    /** Message 63 with the device's auth token lists alice's unconfirmed e-mail address with its hash (answer 64). */
    @Test
    void unconfirmedEmailIsListed() throws Exception {
        AsnSequence request = new AsnSequence(true);
        request.add(new Asn1Integer(BigInteger.valueOf(65536)));
        request.add(new AsnUtf8String("alice"));
        request.add(new Asn1Integer(BigInteger.ONE));
        request.add(new Asn1OctetString(AUTH_TOKEN));
        AsnSequence body = answer(63, request, 64);
        AsnSequence emails = null;
        for (int i = 0; i < body.size(); i++)
            if (body.get(i) instanceof AsnSequence)
                emails = (AsnSequence) body.get(i);
        assertEquals(1, emails.size());
        AsnSequence email = (AsnSequence) emails.get(0);
        assertEquals("alice@example.org", email.get(0).toString());
        assertEquals(SecPkiService.emailHash("alice@example.org"), email.get(1).toString());
    }

    /** An API authentication session requested for alice (5000) is pending (5002 answers state 1) until it is cancelled (5006); then its state is 6. */
    @Test
    void apiAuthSessionIsPendingUntilCanceled() throws Exception {
        AsnSequence request = new AsnSequence(true);
        request.add(new Asn1Integer(BigInteger.valueOf(65536)));
        request.add(new AsnUtf8String("alice"));
        request.add(new AsnUtf8String("service"));
        request.add(new AsnUtf8String("https://service.example.org"));
        long id = ((Asn1Integer) answer(5000, request, 5001).get(1)).getValue().longValue();
        assertEquals(1, ((Asn1Integer) answer(5002, sessionId(id), 5003).get(1)).getValue().intValue());
        answer(5006, sessionId(id), 5007);
        assertEquals(6, ((Asn1Integer) answer(5002, sessionId(id), 5003).get(1)).getValue().intValue());
    }

    private static AsnSequence sessionId(long id) {
        AsnSequence body = new AsnSequence(true);
        body.add(new Asn1Integer(BigInteger.valueOf(65536)));
        body.add(new Asn1Integer(BigInteger.valueOf(id)));
        return body;
    }
}
