package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.TimestampQuota;

/**
 * The quota a time-stamping user spends: of the quotas not yet expired and not used up, the one expiring first.
 */
class TimestampQuotaTest {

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
            Properties p = new Properties();
            p.setProperty("db.secpkidb.url", db.getUrl());
            p.setProperty("db.secpkidb.user", db.getUser());
            RequestContext ctx = new RequestContext(new ConfigProperties(p));
            TimestampQuotaService service = new TimestampQuotaService(ctx, null);
            try (Connection con = db.connect()) {
                quota(service, 11, 5, 10, con);
                quota(service, 11, 3, 2, con);
                quota(service, 11, 0, 1, con);
                quota(service, 11, 9, -1, con);
                quota(service, 12, 0, 5, con);

                TimestampQuota valid = service.findValidQuota(11L, con);
                assertEquals(3L, valid.getRemainingQuota());
                assertNull(service.findValidQuota(12L, con));
            }
        }
    }
}
