/*
 * Tests exporting a portfolio's documents, copying a workflow's members to a portfolio and
 * checking a signature, all against the database of the shared running test server. The helper
 * portfolio inserts a default workflow configuration, a portfolio that points at it and one
 * document per given name. The export tests then read the exported ZIP back through entries as
 * "name=content" strings. Only the sealed-documents test builds its ZIP in memory without the
 * database. The signature test passes a freshly generated time stamp token as the signature file.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;

/**
 * Sealed documents are handed out as one ZIP whose entries are marked as sealed and never share a
 * name; a portfolio's documents are exported as a ZIP, or as the only document itself; a portfolio
 * started from a workflow takes over the workflow's managers and observers.
 */
class PortfolioExportTest {

    @Test
    void sealedDocumentsWithTheSameNameGetUniqueZipEntries() throws Exception {
        // Both documents share the file name "contract.pdf", so the exporter has to make the entry
        // names unique.
        SealedDocuments sealed = new SealedDocuments(Arrays.asList(
                new PdfDocument("contract.pdf", "first".getBytes(StandardCharsets.UTF_8)),
                new PdfDocument("contract.pdf", "second".getBytes(StandardCharsets.UTF_8))));

        HttpResponse zip = PortfolioExporter.createSealedDocumentsZip(sealed, true);

        assertEquals("sealed-documents.zip", zip.getFileName());
        List<String> names = new ArrayList<>();
        List<String> contents = new ArrayList<>();
        // ZipInputStream reports end of stream at the end of each entry, so readAllBytes reads
        // only the current entry's content.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContent()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                names.add(entry.getName());
                contents.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The marker "_(sealed)" goes before the extension, and only the second document with the
        // same name gets the counter "_(1)". The contents list in the same order shows that each
        // entry keeps its own document's bytes.
        assertEquals(Arrays.asList("contract_(sealed).pdf", "contract_(sealed)_(1).pdf"), names);
        assertEquals(Arrays.asList("first", "second"), contents);
    }

    /**
     * Returns the ZIP's entries in stored order as "name=content", with the content decoded as
     * UTF-8. Callers sort the list, so their checks do not depend on the order the exporter
     * writes.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
                names.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return names;
    }

    /**
     * The configuration is inserted first because the portfolio stores the ID that insert gives
     * it, and the portfolio is inserted before its documents for the same reason. Each name
     * becomes a document "name.pdf" whose bytes are the name itself. So "pex-offer" exports as
     * "pex-offer.pdf=pex-offer".
     */
    private static Long portfolio(String name, Connection con, String... documents) throws Exception {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName(name);
        portfolio.setOrgId(TestServer.get().orgId);
        WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(portfolio.getOrgId());
        new WorkflowConfLoader(null, null).insert(conf, con);
        portfolio.setWorkflowConfId(conf.getId());
        new PortfolioFinder(null, null).insert(portfolio, con);
        for (String document : documents) {
            WorkflDocument doc = new WorkflDocument();
            doc.setPortfolioId(portfolio.getId());
            doc.setFileName(document + ".pdf");
            // as a portfolio's documents are made from its template's: content and original content
            doc.setDocument(document.getBytes(StandardCharsets.UTF_8));
            doc.setOriginalContent(document.getBytes(StandardCharsets.UTF_8));
            new WorkflDocumentDao(null, null).insert(doc, con);
        }
        return portfolio.getId();
    }

    @Test
    void aPortfoliosDocumentsAreZippedAndAnOnlyDocumentIsSentAsItIs() throws Exception {
        TestServer server = TestServer.get();
        RequestContext ctx = RequestContext.getInstance();
        try (Connection con = server.db.connect()) {
            Long two = portfolio("pex-two", con, "pex-offer", "pex-order");
            HttpResponse zip = PortfolioExporter.createPortfolioZip(two, null, null, null, false, true, false, false, false, true,
                    new HashSet<>(), ctx, con);
            List<String> names = entries(zip.getContent());
            names.sort(null);
            assertEquals(Arrays.asList("pex-offer.pdf=pex-offer", "pex-order.pdf=pex-order"), names);

            Long one = portfolio("pex-one", con, "pex-only");
            // Apart from the portfolio ID, the arguments are the same as in the two-document
            // export just above.
            HttpResponse only = PortfolioExporter.createPortfolioZip(one, null, null, null, false, true, false, false, false, true,
                    new HashSet<>(), ctx, con);
            // With a single document the export is that document's own file name and bytes, not a
            // ZIP.
            assertEquals("pex-only.pdf", only.getFileName());
            assertEquals("pex-only", new String(only.getContent(), StandardCharsets.UTF_8));

            // an uploaded document keeps no original content and is named by its file name
            Long uploaded = portfolio("pex-uploaded", con, "pex-template");
            // The upload sits beside the template-made document "pex-template.pdf", and it is
            // expected to be exported under its file name "pex-upload.pdf" with its content.
            WorkflDocument upload = WorkflDocumentDao.buildDocumentRecord(new HttpResponse("pex-upload".getBytes(StandardCharsets.UTF_8), "pex-upload.pdf"));
            upload.setPortfolioId(uploaded);
            new WorkflDocumentDao(null, null).insert(upload, con);
            names = entries(PortfolioExporter.createPortfolioZip(uploaded, null, null, null, false, true, false, false, false, true,
                    new HashSet<>(), ctx, con).getContent());
            names.sort(null);
            assertEquals(Arrays.asList("pex-template.pdf=pex-template", "pex-upload.pdf=pex-upload"), names);

            Long empty = portfolio("pex-empty", con);
            // A portfolio with no documents gives a RestException rather than an empty ZIP.
            assertThrows(RestException.class, () -> PortfolioExporter.createPortfolioZip(empty, null, null, null, false, true, false, false,
                    false, true, new HashSet<>(), ctx, con));
        }
    }

    @Test
    void anOrgWithoutStoredProtocolConfigurationExportsTheProtocolInTheDefaultOne() throws Exception {
        TestServer server = TestServer.get();
        try (Connection con = server.db.connect()) {
            Long id = portfolio("pex-protocol", con, "pex-signed");
            // Only the fifth boolean is true here, unlike the other exports. The check looks for
            // an entry ending in "-complt-protocol.pdf" whose content begins with the PDF header
            // "%PDF-". The entry list is passed as the message so a failure shows what was
            // exported.
            List<String> names = entries(PortfolioExporter.createPortfolioZip(id, null, null, null, false, true, false, false, true, true,
                    new HashSet<>(), RequestContext.getInstance(), con).getContent());
            assertTrue(names.stream().anyMatch(n -> n.contains("-complt-protocol.pdf=%PDF-")), names.toString());
        }
    }

    @Test
    void aPortfolioTakesTheWorkflowsManagersAndObserversWithTheExtraOnes() throws Exception {
        TestServer server = TestServer.get();
        RequestContext ctx = RequestContext.getInstance();
        try (Connection con = server.db.connect()) {
            // No workflow row is inserted; the stored manager and observer rows carry only this
            // ID, and it is offset from 900000 by the admin's ID.
            Long workflowId = 900000L + server.adminId;
            WorkflowManager stored = new WorkflowManager();
            stored.setWorkflowId(workflowId);
            stored.setUserIdId(server.adminId);
            new WorkflowManagerFinder(ctx, null).insert(stored, con);
            WorkflowManager extra = new WorkflowManager();
            // The extra manager has no workflow ID and is never stored; it reaches the portfolio
            // only through copyManagers.
            extra.setUserIdId(server.adminId + 1);
            WorkflowObserver observer = new WorkflowObserver();
            observer.setWorkflowId(workflowId);
            observer.setUserGroupId(7L);
            new WorkflowObserverFinder(ctx, null).insert(observer, con);
            Long portfolioId = portfolio("pex-members", con);

            PortfolioCopier.copyManagers(workflowId, portfolioId, List.of(extra), con);
            // The list of extra observers is empty, so the group 7 observer stored for the
            // workflow should be the only one copied.
            PortfolioCopier.copyObservers(workflowId, portfolioId, List.of(), ctx, con);

            WorkflPfManager managers = new WorkflPfManager();
            managers.setPortfolioId(portfolioId);
            List<Long> users = new ArrayList<>();
            new PortfolioManagerWriter(ctx, null).findByExample(managers, con).forEach(m -> users.add(m.getUserIdId()));
            users.sort(null);
            // The sorted user IDs must be exactly the stored manager and the extra one: adminId
            // and adminId + 1.
            assertEquals(Arrays.asList(server.adminId, server.adminId + 1), users);
            WorkflPfObserver observers = new WorkflPfObserver();
            observers.setPortfolioId(portfolioId);
            List<WorkflPfObserver> copied = new PortfolioObserverWriter(ctx, null).findByExample(observers, con);
            assertEquals(1, copied.size());
            assertEquals(Long.valueOf(7L), copied.get(0).getUserGroupId());
        }
    }

    @Test
    void aGivenSignatureIsVerifiedWithItsSignersAndAMissingOneIsAnError() throws Exception {
        TestServer server = TestServer.get();
        PkiTestKeys signer = new PkiTestKeys("CN=Export Signer, O=Test");
        // A time stamp token over "pex-contract", signed with a newly made key, serves as the
        // signature file. Its signer is not trusted by the org.
        byte[] signature = TimestampGenerator.generate("pex-contract".getBytes(StandardCharsets.UTF_8), new Sha256Digest(),
                signer.pkcs12, PkiTestKeys.PASSWORD, null).getTimestampToken();
        WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(server.orgId);
        try (Connection con = server.db.connect()) {
            java.util.Map<String, Object> result = PortfolioExporter.verifySignature(null, null, new HttpResponse(signature, "pex-contract.p7s"),
                    null, false, conf, server.orgId, server.orgId, "en", con);
            assertEquals("pex-contract.p7s", result.get("sigfilename"), result.toString());
            assertEquals(1, result.get("numberofsigs"), result.toString());
            assertTrue(result.get("signerslist").toString().contains("Export Signer"), result.toString());
            assertTrue(result.get("signerslist").toString().contains("sigcertstatus=316"), result.toString()); // untrusted signer

            java.util.Map<String, Object> missing = PortfolioExporter.verifySignature(null, null, new HttpResponse(new byte[0], "pex-empty.p7s"),
                    null, false, conf, server.orgId, server.orgId, "en", con);
            // An empty signature file is reported in the result map under "error", not thrown, and
            // the map then has no file name.
            assertTrue(missing.containsKey("error") && !missing.containsKey("sigfilename"), missing.toString());
        }
    }
}
