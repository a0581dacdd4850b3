package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The follow-up actions of a confirmed two-factor session: a changed mobile phone number goes verified
 * into the profile and the user gets the org's mail 59 about it (at the SMTP gateway); the devices
 * with a device hash are deleted.
 */
class TwoFactorActionTest {

    private static TestDatabase db;
    private static final List<String> mails = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        db = new TestDatabase();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("db.secpkidb.url", db.getUrl());
        p.setProperty("db.secpkidb.user", db.getUser());
        p.setProperty("mail.smtp.host", "127.0.0.1");
        p.setProperty("mail.smtp.port", String.valueOf(port));
        p.setProperty("mail.sender.address", "server@example.org");
        RequestContext context = new RequestContext(new ConfigProperties(p));
        RequestContext.setInstance(context);
        MailHandler inbox = new MailHandler() {
            @Override
            public void onMailReceived(String from, Long userID, String[] to, byte[] content, Connection conn) {
                mails.add(String.join(",", to) + "\n" + new String(content, StandardCharsets.UTF_8));
            }

            @Override
            public Long authenticateSmtpUser(String userName, String password, Connection conn) {
                return null;
            }
        };
        SmtpServer server = new SmtpServer(port, 5, "127.0.0.1", 3, new MailStore(inbox), "gateway.test", context, null);
        server.setDaemon(true);
        server.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        db.close();
    }

    private static SecSignID account(String name, long userIdId, Connection con) throws Exception {
        SecSignID id = new SecSignID();
        id.setUserName(name);
        id.setPriorityCode("p");
        id.setUserIdId(userIdId);
        id.setIsTestAccount(false);
        id.setFreezeCount(0);
        id.setPassIconIndex(0);
        id.setCancelCount(0);
        id.setOrgId(1L);
        new SecSignIdDao(null, null).insert(id, con);
        return id;
    }

    @Test
    void changedNumberIsStoredVerifiedAndMailed() throws Exception {
        try (Connection con = db.connect()) {
            SecSignID alice = account("alice", 7L, con);
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO UserId (UserIdId, orgId) VALUES (7, 1); "
                    + "INSERT INTO IdProfile (userIdId, secSignId, emailAddress, language) VALUES (7, 'alice', 'alice@example.org', 'en'); "
                    + "INSERT INTO EMailPattern (orgId, eMailPttrnTypeId, languageId, subject, message) VALUES (1, 59, ?, 'New number of %SECSIGNID%', ?)")) {
                stmt.setLong(1, LanguageHandler.getId("en"));
                stmt.setBytes(2, "<p>Your number is now %MOBILE_PHONE_NUMBER%.</p>".getBytes(StandardCharsets.UTF_8));
                stmt.execute();
            }
            SecPkiService service = new SecPkiService();
            new ChangeMobilePhoneNumberAction("+49 170 1234567").execute(alice, RequestContext.getInstance(), service, con);

            IdProfile profile = service.getIdProfile(alice, con);
            assertEquals("+49 170 1234567", profile.getMobilPhoneNr());
            assertTrue(profile.getMobilPhoneNrVerifd());
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).startsWith("alice@example.org\n"));
            assertTrue(mails.get(0).contains("New number of alice") && mails.get(0).contains("+49 170 1234567"));

            SecSignID unknown = new SecSignID();
            unknown.setUserName("nobody");
            unknown.setUserIdId(8L);
            unknown.setOrgId(1L);
            assertThrows(SeltaToException.class, () -> new ChangeMobilePhoneNumberAction("+1").execute(unknown, RequestContext.getInstance(), service, con));
        }
    }

    @Test
    void devicesWithTheHashAreDeleted() throws Exception {
        try (Connection con = db.connect()) {
            SecSignID bob = account("bob", 9L, con);
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO MobileDevice (secSignIdKey, deviceIndex, typeId, deviceIdHash) VALUES (?, 1, 2, ?), (?, 2, 2, ?), (?, 3, 1, ?)")) {
                byte[][] hashes = { { 1, 2 }, { 1, 2 }, { 3, 4 } };
                for (int i = 0; i < 3; i++) {
                    stmt.setLong(2 * i + 1, bob.getId());
                    stmt.setBytes(2 * i + 2, hashes[i]);
                }
                stmt.execute();
            }
            new DeleteMobileDeviceByHashAction("0102").execute(bob, RequestContext.getInstance(), new SecPkiService(), con);
            try (ResultSet rs = con.createStatement().executeQuery("SELECT deviceIndex FROM MobileDevice WHERE secSignIdKey = " + bob.getId())) {
                assertTrue(rs.next());
                assertEquals(3, rs.getLong(1));
                assertTrue(!rs.next());
            }
            assertThrows(SeltaToException.class, () -> new DeleteMobileDeviceByHashAction("0102").execute(bob, RequestContext.getInstance(), new SecPkiService(), con));
        }
    }
}
