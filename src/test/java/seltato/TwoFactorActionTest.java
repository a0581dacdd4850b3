/*
 * Tests the actions that run after a two-factor session is confirmed:
 * ChangeMobilePhoneNumberAction and DeleteMobileDeviceByHashAction. Both tests share a class-wide
 * TestDatabase extension and an SMTP test server that start launches once. The server's collector
 * appends each received mail to mails as text, and the global RequestContext points at that
 * server. Each test writes its rows with plain SQL, runs the action for a SecSignID and checks the
 * stored rows or the mails. It then runs the action once more in a case where it must fail with
 * SeltaToException.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The follow-up actions of a confirmed two-factor session: a changed mobile phone number goes verified
 * into the profile and the user gets the org's mail 59 about it (at the SMTP gateway); the devices
 * with a device hash are deleted.
 */
class TwoFactorActionTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();
    /**
     * The list is static so the server started in start can keep filling it; CopyOnWriteArrayList
     * tolerates adds from another thread while a test reads.
     */
    private static final List<String> mails = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The context names the local SMTP host and a sender address. setInstance makes it the
        // context that RequestContext.getInstance returns in the tests below.
        RequestContext context = db.context("mail.smtp.host", "127.0.0.1", "mail.sender.address", "server@example.org");
        RequestContext.setInstance(context);
        int port = TestServer.startSmtp(3, new MailStore(TestServer.collector(mails, StandardCharsets.UTF_8)), "gateway.test", context, null);
        // The port is known only after the server has started, so it goes into the config
        // afterwards, before any test sends mail.
        context.getConfig().set("mail.smtp.port", String.valueOf(port));
    }

    /**
     * Builds a SecSignID of org 1 for the given UserId and stores it, so its id is set for the
     * later rows that reference it.
     */
    private static SecSignID account(String name, long userIdId, Connection con) throws Exception {
        SecSignID id = TestDatabase.account(name, userIdId, 1L);
        new SecSignIdDao(null, null).insert(id, con);
        return id;
    }

    @Test
    void changedNumberIsStoredVerifiedAndMailed() throws Exception {
        try (Connection con = db.connect()) {
            SecSignID alice = account("alice", 7L, con);
            // One statement string holds three inserts: UserId 7 of org 1; alice's profile with
            // her address and language en; and org 1's pattern 59 in that language, with
            // %SECSIGNID% in the subject and %MOBILE_PHONE_NUMBER% in the body.
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO UserId (UserIdId, orgId) VALUES (7, 1); "
                    + "INSERT INTO IdProfile (userIdId, secSignId, emailAddress, language) VALUES (7, 'alice', 'alice@example.org', 'en'); "
                    + "INSERT INTO EMailPattern (orgId, eMailPttrnTypeId, languageId, subject, message) VALUES (1, 59, ?, 'New number of %SECSIGNID%', ?)")) {
                stmt.setLong(1, LanguageHandler.getId("en"));
                stmt.setBytes(2, "<p>Your number is now %MOBILE_PHONE_NUMBER%.</p>".getBytes(StandardCharsets.UTF_8));
                stmt.execute();
            }
            SecPkiService service = new SecPkiService();
            new ChangeMobilePhoneNumberAction("+49 170 1234567").execute(alice, RequestContext.getInstance(), service, con);

            // The profile is read back through the same service. The new number must be stored
            // with its verified flag set, and exactly one mail must have gone to alice with both
            // placeholders filled.
            IdProfile profile = service.getIdProfile(alice, con);
            assertEquals("+49 170 1234567", profile.getMobilPhoneNr());
            assertTrue(profile.getMobilPhoneNrVerifd());
            assertEquals(1, mails.size());
            // Each collected mail starts with the recipient address and a newline.
            assertTrue(mails.get(0).startsWith("alice@example.org\n"));
            assertTrue(mails.get(0).contains("New number of alice") && mails.get(0).contains("+49 170 1234567"));

            // UserId 8 has no profile row, so the action must fail with SeltaToException.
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
            // Inserts three devices for bob: indices 1 and 2 share the hash bytes 1, 2, and index
            // 3 has bytes 3, 4 and another type.
            try (PreparedStatement stmt = con.prepareStatement("INSERT INTO MobileDevice (secSignIdKey, deviceIndex, typeId, deviceIdHash) VALUES (?, 1, 2, ?), (?, 2, 2, ?), (?, 3, 1, ?)")) {
                byte[][] hashes = { { 1, 2 }, { 1, 2 }, { 3, 4 } };
                for (int i = 0; i < 3; i++) {
                    // Parameters come in pairs per row, the key first and then the hash; for
                    // example, row i=1 uses parameters 3 and 4.
                    stmt.setLong(2 * i + 1, bob.getId());
                    stmt.setBytes(2 * i + 2, hashes[i]);
                }
                stmt.execute();
            }
            // "0102" is the hex form of the hash of devices 1 and 2, so afterwards only device 3
            // must remain.
            new DeleteMobileDeviceByHashAction("0102").execute(bob, RequestContext.getInstance(), new SecPkiService(), con);
            try (ResultSet rs = con.createStatement().executeQuery("SELECT deviceIndex FROM MobileDevice WHERE secSignIdKey = " + bob.getId())) {
                assertTrue(rs.next());
                assertEquals(3, rs.getLong(1));
                assertTrue(!rs.next());
            }
            // No device with that hash is left, so a second run must throw.
            assertThrows(SeltaToException.class, () -> new DeleteMobileDeviceByHashAction("0102").execute(bob, RequestContext.getInstance(), new SecPkiService(), con));
        }
    }
}
