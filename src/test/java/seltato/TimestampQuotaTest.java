/*
 * Tests for TimestampQuotaService: which stored quota an owner may spend, and the warning mail of
 * pattern type 50 sent before a quota runs out. The first test stores quotas through the quota
 * helper and asks findValidQuota for each owner. The second builds the chain from person to UserId
 * to SecSignID, adds a mail pattern, sends the warning and reads the mail that the mail context
 * from SmartcardRenewalTest collected. Each test opens its own TestDatabase and closes it with
 * try-with-resources.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.TimestampQuota;

/**
 * The quota a time-stamping user spends: of the quotas not yet expired and not used up, the one expiring first; and
 * the owner's warning mail (50) before a quota expires.
 */
class TimestampQuotaTest {

    /**
     * Stores one quota for the owner that expires the given number of days from now; a negative
     * count gives a quota that has already expired. The 86400000L factor widens days to long, so
     * 10 days becomes 864000000 ms without int overflow.
     */
    private static void quota(TimestampQuotaService service, long owner, long remaining, int days, Connection con) throws Exception {
        TimestampQuota quota = new TimestampQuota();
        quota.setOwnerId(owner);
        quota.setRemainingQuota(remaining);
        quota.setValidUntil(new Date(System.currentTimeMillis() + days * 86400000L));
        service.insert(quota, con, false);
    }

    @Test
    void findsTheValidQuotaExpiringFirst() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            RequestContext ctx = db.context();
            TimestampQuotaService service = new TimestampQuotaService(ctx, null);
            try (Connection con = db.connect()) {
                // Owner 11 gets 5 left for 10 days, 3 left for 2 days, 0 left for 1 day, and 9
                // left on a quota that expired a day ago; owner 12 has only a spent quota.
                quota(service, 11, 5, 10, con);
                quota(service, 11, 3, 2, con);
                quota(service, 11, 0, 1, con);
                quota(service, 11, 9, -1, con);
                quota(service, 12, 0, 5, con);

                // Only the first two quotas of owner 11 are unexpired and not used up, and of
                // those the one with 3 left expires first, so it is chosen. Owner 12 has no usable
                // quota and gets null.
                TimestampQuota valid = service.findValidQuota(11L, con);
                assertEquals(3L, valid.getRemainingQuota());
                assertNull(service.findValidQuota(12L, con));
            }
        }
    }

    @Test
    void ownerIsWarnedBeforeTheQuotaExpires() throws Exception {
        // A CopyOnWriteArrayList tolerates adds from another thread while the test later reads it;
        // the mail context fills it with the mails it receives.
        java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        try (TestDatabase db = new TestDatabase()) {
            RequestContext ctx = SmartcardRenewalTest.mailContext(db, received);
            try (Connection con = db.connect()) {
                welroren.user.bo.Person person = new welroren.user.bo.Person();
                person.setAttribute("email", "quota@example.org");
                new PersonDao(ctx, null).insert(person, con, false);
                // The assertion expects the mail to go to the person's address and to name
                // pki-quota, so the warning must reach both from the quota's owner: from this
                // UserId to the person, and from the SecSignID that points at it.
                welroren.user.bo.UserId owner = new welroren.user.bo.UserId();
                owner.setAttribute("orgId", 1L);
                owner.setAttribute("personId", person.getId());
                new DataPermissionChecker(ctx, null).insert(owner, con, false);
                welroren.mobile.bo.SecSignID id = new welroren.mobile.bo.SecSignID();
                id.setUserName("pki-quota");
                id.setOrgId(1L);
                id.setUserIdId(owner.getId());
                id.setPriorityCode("0");
                id.setIsTestAccount(false);
                id.setFreezeCount(0);
                id.setPassIconIndex(0);
                id.setCancelCount(0);
                new SecSignIdDao(ctx, null).insert(id, con, false);
                // This is pattern type 50 of org 1. The assertion expects %USER_NAME% to be filled
                // with the SecSignID name and %REMAINING_QUOTA% with the quota's remaining count.
                welroren.bo.EMailPattern mail = new welroren.bo.EMailPattern();
                mail.setOrgId(1L);
                mail.setPatternTypeId(50);
                mail.setAttribute("subject", "Quota of %USER_NAME%");
                mail.setBody("%REMAINING_QUOTA% time stamps left".getBytes(java.nio.charset.StandardCharsets.UTF_8));
                new EMailPatternManager(ctx, null).insert(mail, con);

                TimestampQuota quota = new TimestampQuota();
                quota.setOwnerId(owner.getId());
                quota.setRemainingQuota(17L);
                quota.setValidUntil(new Date(System.currentTimeMillis() + 3 * 86400000L));
                new TimestampQuotaService(ctx, null).sendExpiryWarning(quota, 1L, con);
            }
            // The mail is read after the connection is closed. It must start with the recipient
            // address and carry the subject and body with their placeholders filled; the mail text
            // is the assertion message, so a failure shows it.
            String sent = SmartcardRenewalTest.firstMail(received);
            org.junit.jupiter.api.Assertions.assertTrue(sent.startsWith("quota@example.org") && sent.contains("Quota of pki-quota")
                    && sent.contains("17 time stamps left"), sent);
        }
    }
}
