/*
 * Runs ticket, trusted-CA and smartcard database code against an extension-managed test database.
 * Before any test runs, the context built from that database is installed as the RequestContext
 * instance. Each test writes its rows through the DAOs or services under test on its own
 * connection and then reads them back through the same code, so the assertions cover both the
 * writes and the lookups.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCAAccess;

/**
 * The PKI jobs that keep their state in the database: soft-key download tickets, the access of organisations to
 * trusted CAs and the certificates and history of smartcards.
 */
class PkiDatabaseTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();
    private static RequestContext ctx;

    /**
     * Runs once before all tests, so the context exists before the first DAO is built.
     */
    @BeforeAll
    static void createContext() throws Exception {
        ctx = db.context();
        RequestContext.setInstance(ctx);
    }

    /**
     * Saves a soft signing unit for org 7 owned by the given SecSignID, its ticket created
     * ageSeconds ago; the product with 1000 is a long, so 3601 gives 3,601,000 ms without
     * overflow.
     */
    private static void unit(Long secSignIdId, String ticket, long ageSeconds, Connection con) throws Exception {
        SoftSignUnit unit = new SoftSignUnit();
        unit.setOrgId(7L);
        unit.setAttribute("secSignIdId", secSignIdId);
        unit.setDownloadTicket(ticket);
        unit.setAttribute("ticketCreationTime", new Date(System.currentTimeMillis() - ageSeconds * 1000));
        new SigningUnitFactory(ctx, null).insert(unit, con, false);
    }

    @Test
    void downloadTicketLeadsToTheUnitUntilItExpires() throws Exception {
        // The ticket store exists once per run, so initialize can fail when a server made it
        // first; its lifetime is then 900 s instead of 600.
        try {
            SoftkeyDownloadTicketStore.initialize(600);
        } catch (ServiceException alreadyMade) {
            // a server started earlier in this run made the one store (900 s)
        }
        String young = SoftkeyDownloadTicketStore.generateTicket();
        String old = SoftkeyDownloadTicketStore.generateTicket();
        try (Connection con = db.connect()) {
            SecSignID owner = new SecSignID();
            owner.setUserName("alice");
            owner.setOrgId(7L);
            owner.setUserIdId(3L);
            owner.setPriorityCode("0");
            owner.setIsTestAccount(false);
            owner.setFreezeCount(0);
            owner.setPassIconIndex(0);
            owner.setCancelCount(0);
            new SecSignIdDao(ctx, null).insert(owner, con, false);
            // The owner is read back by name and org to get the id the insert gave it.
            Long ownerId = new SecSignIdDao(ctx, null).findSecSignId("alice", 7L, false, con).getId();
            unit(ownerId, young, 10, con);
            // The young ticket is 10 s old and the old one 3601 s, older than either lifetime, so
            // the outcome is the same whichever store is in use.
            unit(ownerId, old, 3601, con);

            // A valid ticket leads to its unit's owner and org; an expired one is refused with
            // 400, a ticket with no unit with 404.
            SoftkeyDownloadTicket valid = SoftkeyDownloadTicketStore.getInstance().validateTicket(young, con);
            assertEquals("alice", valid.getOwnerUsername());
            assertEquals(7L, valid.getOrgId());
            assertEquals(400, assertThrows(RestException.class,
                    () -> SoftkeyDownloadTicketStore.getInstance().validateTicket(old, con)).getStatusCode());
            assertEquals(404, assertThrows(RestException.class,
                    () -> SoftkeyDownloadTicketStore.getInstance().validateTicket("unknown", con)).getStatusCode());
        }
    }

    /**
     * Counts the access rows matching the example's CA and org, so 0 or 1 tells whether that
     * access exists.
     */
    private static long access(TrustedCaAccessService service, long caId, long orgId, Connection con) throws Exception {
        TrustedCAAccess pattern = new TrustedCAAccess();
        pattern.setTrustedCaId(caId);
        pattern.setOrgId(orgId);
        return service.count(pattern, con);
    }

    @Test
    void grantsAndRemovesTheAccessOfAnOrganisationToTrustedCas() throws Exception {
        TrustedCaAccessService service = new TrustedCaAccessService(ctx, null);
        TrustedCaAccessRequest request = new TrustedCaAccessRequest();
        request.setTrustedCaIds(new Integer[] { 5, 6 });
        try (Connection con = db.connect()) {
            // Granting CAs 5 and 6 to org 9 returns status 0 and creates one row for each pair,
            // none for org 8.
            assertEquals(0, service.applyAccessChanges(request, 9L, con).getStatusCode());
            assertEquals(1, access(service, 5, 9, con));
            assertEquals(0, access(service, 5, 8, con));

            service.deleteAccessIfExists(5L, 9L, con);
            // The second delete finds no row and still returns normally.
            service.deleteAccessIfExists(5L, 9L, con);
            assertEquals(0, access(service, 5, 9, con));
            assertEquals(1, access(service, 6, 9, con));

            // With no CAs to grant, the request only revokes CA 6.
            request.setTrustedCaIds(null);
            request.setRevokedCaIds(new Integer[] { 6 });
            service.applyAccessChanges(request, 9L, con);
            assertEquals(0, access(service, 6, 9, con));
        }
    }

    private static welroren.user.bo.UserCertificate certificate(String subject, long smartcardId, Connection con) throws Exception {
        return certificateOnCard(subject, smartcardId, ctx, con);
    }

    /** A certificate of the subject stored and put on the smartcard. */
    static welroren.user.bo.UserCertificate certificateOnCard(String subject, long smartcardId, RequestContext ctx, Connection con) throws Exception {
        welroren.user.bo.UserCertificate certificate = new welroren.user.bo.UserCertificate();
        certificate.setAttribute("certificate", new PkiTestKeys("CN=" + subject, "KU=digitalSignature").certificate.getEncoded());
        // The certificate is encoded before it is stored, and the card is linked by the
        // certificate's hash, read after the insert.
        Base64Util.encode(certificate);
        new CertificateDao(ctx, null).insert(certificate, con);
        welroren.ca.certmanage.bo.SmartcardUserCrt onCard = new welroren.ca.certmanage.bo.SmartcardUserCrt();
        onCard.setSmartcardId(smartcardId);
        onCard.setHashCertificate(certificate.getHashCertificate());
        new SmartcardUserCrtDao(ctx, null).writeEntity(onCard, con);
        return certificate;
    }

    @Test
    void smartcardCertificatesAndHistoryAreKeptPerCard() throws Exception {
        try (Connection con = db.connect()) {
            certificate("pki Card One", 41L, con);
            certificate("pki Card Two", 42L, con);
            // Card 41 holds only the first certificate, and its subject common name matches the CN
            // it was issued with.
            java.util.List<welroren.user.bo.UserCertificate> onFirst = SmartcardDao.findCertificates(41L, ctx, con);
            assertEquals(1, onFirst.size());
            assertEquals("pki Card One", onFirst.get(0).getAttribute("subjectCommonName"));

            // The history entry is found by an example holding only the card id.
            new SmartcardHistoryDao(ctx, null).saveHistory(41L, 3, 5L, 6L, null, "Renewal ticket abc", con);
            welroren.ca.certmanage.bo.SmartcardHistory pattern = new welroren.ca.certmanage.bo.SmartcardHistory();
            pattern.setAttribute("smartcardId", 41L);
            java.util.List<welroren.ca.certmanage.bo.SmartcardHistory> history = new SmartcardHistoryDao(ctx, null).findByExample(pattern, con);
            assertEquals(1, history.size());
            assertEquals("Renewal ticket abc", history.get(0).getAttribute("comment"));
        }
    }
}
