/*
 * Drives workflow DAOs against a database of this class and checks what later calls read back.
 * Settings are kept per name and org, and document access is merged unless the call asks for an
 * overwrite. Closures, and approvals together with their steps, are deleted by portfolio.
 * signDocuments merges a new signature into stored CMS containers, and revision documents hold a
 * portfolio's protocol. signedData builds small CMS structures, so signature merging can be tested
 * without real keys.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfApprovalStep;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Workflow data through the workflow DAOs on a database of its own: settings of an organization,
 * the document access of a portfolio step, the closures and approvals of a portfolio, and signatures
 * merged into the signed documents and protocols stored as revisions of a portfolio.
 */
class WorkflowPersistenceTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @Test
    void settingIsReplacedAndReadBackPerOrganization() throws Exception {
        try (Connection con = db.connect()) {
            WorkflowSettingsDao dao = new WorkflowSettingsDao(null, null);
            // The second call for org 7 replaces the first. Org 8 keeps its own value, so org 7
            // reads "false" and its map holds one entry.
            dao.setSetting("enforcepdfonly", "true", 7L, con);
            dao.setSetting("enforcepdfonly", "false", 7L, con);
            dao.setSetting("enforcepdfonly", "true", 8L, con);

            assertEquals("false", dao.getSettingValue("enforcepdfonly", 7L, con));
            assertEquals(Map.of("enforcepdfonly", "false"), dao.getSettingsMap(7L, con));
            // A setting that was never stored reads as null and throws no exception.
            assertNull(dao.getSettingValue("showuser", 7L, con));
            // A null org id is rejected with a ServiceException.
            assertThrows(ServiceException.class, () -> dao.findSetting("enforcepdfonly", null, con));
        }
    }

    @Test
    void documentAccessIsKeptUnlessOverwritten() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfDocAccessDao dao = new WorkflPfDocAccessDao(null, null);
            // With both read and write null, the call returns null.
            assertNull(dao.setDocumentAccess(1L, 2L, 3L, null, null, true, con));
            dao.setDocumentAccess(1L, 2L, 3L, true, false, false, con);

            // With the last argument false, the stored read = true stays despite the false passed
            // in. The returned row still holds portfolio 1.
            WorkflPfDocAccess kept = dao.setDocumentAccess(1L, 2L, 3L, false, true, false, con);
            assertEquals(Boolean.TRUE, kept.getRead());
            assertEquals(Long.valueOf(1L), kept.getPortfolioId());

            // With the last argument true, the passed values replace the stored ones, as the
            // read-back by step id shows.
            dao.setDocumentAccess(1L, 2L, 3L, false, true, true, con);
            WorkflPfDocAccess pattern = new WorkflPfDocAccess();
            pattern.setStepId(2L);
            WorkflPfDocAccess stored = dao.findFirst(pattern, con);
            assertEquals(Boolean.FALSE, stored.getRead());
            assertEquals(Boolean.TRUE, stored.getWrite());
            // A null step id is rejected.
            assertThrows(ServiceException.class, () -> dao.setDocumentAccess(1L, null, 3L, true, true, false, con));
        }
    }

    @Test
    void closuresAreFilteredAndDeletedPerPortfolio() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfClosureDao dao = new WorkflPfClosureDao(null, null);
            // Two closures of portfolio 20, one for each forPerson value, neither marked deleted.
            for (boolean forPerson : new boolean[] { true, false }) {
                WorkflPfClosure closure = new WorkflPfClosure();
                closure.setPortfolioId(20L);
                closure.setForPerson(forPerson);
                closure.setDeleted(false);
                dao.insert(closure, con);
            }
            WorkflPfClosure other = new WorkflPfClosure();
            other.setPortfolioId(21L);
            // A closure of another portfolio, left at its defaults, shows that the queries and the
            // delete stay within one portfolio.
            dao.insert(other, con);

            assertEquals(2, dao.getClosures(20L, con).size());
            // Of the two closures, the two false flags keep one.
            assertEquals(1, dao.getFilteredClosures(20L, false, false, con).size());
            // The delete returns the number of rows it removed.
            assertEquals(2, dao.deleteByPortfolio(20L, con));
            assertEquals(1, dao.getClosures(21L, con).size());
        }
    }

    @Test
    void approvalsAreDeletedWithTheirStepsOfThePortfolioOnly() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfApprovalDao approvals = new WorkflPfApprovalDao(null, null);
            WorkflPfApprovalStepDao steps = new WorkflPfApprovalStepDao(null, null);
            // Each portfolio gets one approval and one approval step.
            for (long portfolioId : new long[] { 30L, 31L }) {
                WorkflPfApproval approval = new WorkflPfApproval();
                approval.setPortfolioId(portfolioId);
                approvals.saveEntry(approval, con);
                WorkflPfApprovalStep step = new WorkflPfApprovalStep();
                step.setPortfolioId(portfolioId);
                steps.insert(step, con);
            }

            // Deleting portfolio 30's approvals returns one row, and it also removes that
            // portfolio's approval steps. Portfolio 31's approval and step remain.
            assertEquals(1, approvals.deleteApprovals(30L, con));
            assertEquals(0, steps.findAll(con).stream().filter(s -> s.getPortfolioId() == 30L).count());
            assertEquals(1, approvals.findAll(con).size());
            assertEquals(1, steps.findAll(con).size());
        }
    }

    /** A CMS ContentInfo with a SignedData of the given version, digest algorithm count, content and signer serials. */
    private static byte[] signedData(int version, int digestAlgorithms, String content, int... signers) throws Exception {
        // Builds one identifier per requested digest algorithm, numbered from 1. A count of 2
        // gives two different identifiers, and a count of 0 gives an empty collection.
        AsnSequence algorithms = new AsnSequence(false);
        for (int i = 0; i < digestAlgorithms; i++) {
            AsnSequence algorithm = new AsnSequence(true);
            algorithm.add(Asn1ObjectId.of("2.16.840.1.101.3.4.2." + (i + 1)));
            algorithms.add(algorithm);
        }
        AsnSequence encap = new AsnSequence(true);
        encap.add(Asn1ObjectId.of("1.2.840.113549.1.7.1"));
        // With null content the encapsulated content is left out, which gives a detached signature
        // over no embedded data.
        if (content != null) {
            encap.add(new Asn1TaggedObject(new Asn1OctetString(content.getBytes(StandardCharsets.UTF_8)), 0, false));
        }
        AsnSequence signerInfos = new AsnSequence(false);
        // Each serial becomes a signer info that holds just that integer. Passing no serials gives
        // an empty signer set, a container that is not signed yet.
        for (int serial : signers) {
            AsnSequence signerInfo = new AsnSequence(true);
            signerInfo.add(new Asn1Integer(BigInteger.valueOf(serial)));
            signerInfos.add(signerInfo);
        }
        // The version, the digest algorithms, the encapsulated content and the signer infos are
        // added in the order CMS SignedData lists them.
        AsnSequence sd = new AsnSequence(true);
        sd.add(new Asn1Integer(version));
        sd.add(algorithms);
        sd.add(encap);
        sd.add(signerInfos);
        AsnSequence contentInfo = new AsnSequence(true);
        // ContentInfo wraps the SignedData under the signed-data type with an explicit [0] tag.
        contentInfo.add(Asn1ObjectId.of(Asn1ObjectId.SIGNED_DATA));
        contentInfo.add(new Asn1TaggedObject(sd, 0, false));
        return contentInfo.getEncoded();
    }

    @Test
    void signatureIsMergedIntoStoredSignedDocuments() throws Exception {
        try (Connection con = db.connect()) {
            WorkflDocumentDao dao = new WorkflDocumentDao(null, null);
            WorkflDocument signed = new WorkflDocument();
            signed.setPortfolioId(40L);
            // The stored container holds the content "contract" and one signer with serial 1.
            signed.setSignature(signedData(1, 1, "contract", 1));
            dao.insert(signed, con);
            // The incoming signature is detached, with version 3, two digest algorithms and one
            // signer with serial 2.
            HttpResponse response = new HttpResponse(signedData(3, 2, null, 2), "signature.p7s");

            // With the last argument true, the merged container is written to the database, which
            // the getDocument call then reads.
            dao.signDocuments(List.of(signed), response, false, true, con);
            byte[] stored = dao.getDocument(signed.getId(), true, con).getSignature();
            SignedDocument merged = new SignedDocument(stored);
            // The stored signer and the incoming signer add up to two signatures. The embedded
            // content stays "contract" even though the incoming signature carries none.
            assertEquals(2, merged.getSignatureCount());
            assertEquals(2, merged.getMaxReferences());
            SignedData data = new SignedData(stored);
            assertArrayEquals("contract".getBytes(StandardCharsets.UTF_8), data.getSignedContent());
            assertEquals(2, data.getSignerCount());

            // Without updateDb only an unsigned container that allows a reference is signed, and only when forced.
            WorkflDocument prepared = new WorkflDocument();
            // "prepared" has one digest algorithm and no signer. "closed" has no digest algorithm
            // and no signer either.
            prepared.setSignature(signedData(1, 1, "offer"));
            WorkflDocument closed = new WorkflDocument();
            closed.setSignature(signedData(1, 0, "memo"));
            for (WorkflDocument document : List.of(prepared, closed)) {
                document.setPortfolioId(41L);
                dao.insert(document, con);
            }
            // The unforced call leaves "prepared" unsigned. The forced call then signs it, while
            // "closed" stays unsigned in both calls.
            dao.signDocuments(List.of(prepared, closed), response, false, false, con);
            assertEquals(0, new SignedDocument(dao.getDocument(prepared.getId(), true, con).getSignature()).getSignatureCount());
            dao.signDocuments(List.of(prepared, closed), response, true, false, con);
            assertEquals(1, new SignedDocument(dao.getDocument(prepared.getId(), true, con).getSignature()).getSignatureCount());
            assertEquals(0, new SignedDocument(dao.getDocument(closed.getId(), true, con).getSignature()).getSignatureCount());
        }
    }

    @Test
    void completeProtocolIsStoredAndReadBackAsRevision() throws Exception {
        try (Connection con = db.connect()) {
            WorkflowRevisionDocDao dao = new WorkflowRevisionDocDao(null, null);
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setId(50L);
            portfolio.setTransactionId("tx-50");
            // Before anything is stored, the read returns null.
            assertNull(dao.getCompleteProtocol(portfolio, con));

            // The bytes only begin like a PDF. They are stored and compared byte for byte, with
            // their file name.
            byte[] pdf = "%PDF-1.4 protocol".getBytes(StandardCharsets.UTF_8);
            dao.storeProtocol(portfolio, new HttpResponse(pdf, "protocol-50.pdf"), con);
            HttpResponse read = dao.getCompleteProtocol(portfolio, con);
            assertArrayEquals(pdf, read.getContent());
            assertEquals("protocol-50.pdf", read.getName());
            // Only a complete protocol was stored, so no external-signer protocol is found.
            assertFalse(dao.hasExternalSignerProtocol(portfolio, con));
            // Same portfolio id, but a different transaction id, and the stored protocol is no
            // longer found.
            portfolio.setTransactionId("tx-51");
            assertFalse(dao.hasCompleteProtocol(portfolio, con));
        }
    }
}
