/*
 * Builds portfolios, steps, signers and status histories directly through DAOs, then calls
 * WorkflowProtocolBuilder and inspects the returned bytes. The bytes are decoded as ISO-8859-1,
 * where each byte becomes one char, so binary parts of the PDF don't break the search for text.
 * Values written to the PDF are looked for as PDF literal strings in parentheses. A RequestContext
 * over empty properties is installed once, because the builder calls receive
 * RequestContext.getInstance().
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * The complete protocol of a workflow portfolio is written as a PDF that carries its TAN.
 */
class WorkflowProtocolTest {

    /**
     * A database of this class, for every test here.
     */
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @BeforeAll
    static void createContext() throws Exception {
        // Sets the process-wide RequestContext before any test, built on empty properties.
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
    }

    @Test
    void completeProtocolIsAPdfWithThePortfolioTan() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(1L);
            portfolio.setName("Contract 2026");
            portfolio.setStatusId(3);
            portfolio.setTan("TAN-42");
            Date now = new Date();
            // The creation date is set as an attribute, and the other dates through setters. All
            // of them use the same instant.
            portfolio.setAttribute("dateCreated", now);
            portfolio.setDateStarted(now);
            portfolio.setDateModified(now);
            portfolio.setDateEnded(now);
            new PortfolioFinder(null, null).insert(portfolio, con);
            PortfolioStatusRepository history = new PortfolioStatusRepository(null, null);
            // Adds status history entries 1, 2 and 3. Each creation time is offset by its status
            // in milliseconds, so the entries get distinct times in that order.
            for (int status : new int[] { 1, 2, 3 }) {
                WorkflowHistory entry = new WorkflowHistory();
                entry.setOrgId(1L);
                entry.setPortfolioId(portfolio.getId());
                entry.setPortfolioStatusId(status);
                entry.setDateCreated(new Date(System.currentTimeMillis() + status));
                history.insert(entry, con);
            }
            // A minimal config for org 1, and a protocol config for language id 1.
            WorkflowConf conf = new WorkflowConf();
            conf.setOrgId(1L);
            WorkflProtConf protConf = new WorkflProtConf();
            protConf.setOrgId(1L);
            protConf.setLanguageId(1);

            HttpResponse protocol = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, conf, protConf,
                    false, RequestContext.getInstance(), con);

            // Only the suffix of the file name is checked.
            assertTrue(protocol.getFileName().endsWith("-complt-protocol.pdf"), protocol.getFileName());
            String pdf = new String(protocol.getContent(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF-"));
            // The TAN is searched in the raw bytes as a PDF literal string, "(TAN-42)".
            assertTrue(pdf.contains("(TAN-42)"), "the portfolio TAN is in the header");
        }
    }

    @Test
    void aSignedDocumentWhosePatternWasDeletedIsStillListedInTheProtocol() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(1L);
            portfolio.setName("wpt-pattern");
            portfolio.setStatusId(3);
            Date now = new Date();
            portfolio.setAttribute("dateCreated", now);
            portfolio.setDateStarted(now);
            portfolio.setDateModified(now);
            new PortfolioFinder(null, null).insert(portfolio, con);
            WorkflPfStep step = new WorkflPfStep();
            step.setPortfolioId(portfolio.getId());
            new WflPfStepDao(null, null).insert(step, con);
            // After the loop, this holds the last entry stored, the one with status 20, and the
            // document history is attached to it.
            WorkflowHistory signed = null;
            for (int status : new int[] { 1, 2, 20 }) {
                signed = new WorkflowHistory();
                signed.setOrgId(1L);
                signed.setPortfolioId(portfolio.getId());
                signed.setStepId(step.getId());
                signed.setPortfolioStatusId(status);
                // Every entry carries the step id and the same document signer type.
                signed.setDocSignerType(2);
                signed.setDateCreated(new Date(System.currentTimeMillis() + status));
                new PortfolioStatusRepository(null, null).insert(signed, con);
            }
            WorkflDocHistory document = new WorkflDocHistory();
            document.setWorkflowHistoryId(signed.getId());
            document.setDocumentId(1L);
            document.setDocumentName("wpt-signed.pdf");
            // No pattern with this id is created in this test's data, so the protocol has to list
            // the document without one.
            document.setDocPatternId(987654L);
            new WorkflDocHistoryDao(null, null).insert(document, con);
            WorkflowConf conf = new WorkflowConf();
            conf.setOrgId(1L);
            WorkflProtConf protConf = new WorkflProtConf();
            protConf.setOrgId(1L);
            protConf.setLanguageId(1);

            HttpResponse protocol = WorkflowProtocolBuilder.generateCompleteProtocol(portfolio, conf, protConf,
                    false, RequestContext.getInstance(), con);
            // The document name shows up as a literal string in the protocol.
            assertTrue(new String(protocol.getContent(), StandardCharsets.ISO_8859_1).contains("(wpt-signed.pdf)"));
        }
    }

    @Test
    void anExternalSignersProtocolIsAPdfOfTheStepsViewAndAPdfWithoutSignatureGetsNoReport() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(1L);
            portfolio.setName("wpt-signer");
            portfolio.setStatusId(2);
            portfolio.setTan("TAN-wpt");
            Date now = new Date();
            portfolio.setAttribute("dateCreated", now);
            portfolio.setDateStarted(now);
            portfolio.setDateModified(now);
            new PortfolioFinder(null, null).insert(portfolio, con);
            WorkflPfStep step = new WorkflPfStep();
            step.setPortfolioId(portfolio.getId());
            new WflPfStepDao(null, null).insert(step, con);
            // created and started, the signer's step under way: the protocol holds the step sections
            for (int status : new int[] { 1, 2 }) {
                WorkflowHistory entry = new WorkflowHistory();
                entry.setOrgId(1L);
                entry.setPortfolioId(portfolio.getId());
                entry.setStepId(step.getId());
                entry.setPortfolioStatusId(status);
                entry.setDateCreated(new Date(System.currentTimeMillis() + status));
                new PortfolioStatusRepository(null, null).insert(entry, con);
            }
            // stored as the program stores a portfolio's signer: with its portfolio step
            WflPfStepSigner signer = new WflPfStepSigner();
            signer.setPortfolioId(portfolio.getId());
            signer.setPortfolioStepId(step.getId());
            signer.setSignerType(3);
            signer.setInviteEmail("wpt-extern@example.org");
            new PortfolioStepSignerDao(null, null).insert(signer, con);
            WorkflowConf conf = new WorkflowConf();
            conf.setOrgId(1L);
            WorkflProtConf protConf = new WorkflProtConf();
            protConf.setOrgId(1L);
            protConf.setLanguageId(1);

            HttpResponse protocol = WorkflowProtocolBuilder.generateSignerProtocol(portfolio, signer, conf, protConf, false,
                    RequestContext.getInstance(), con);
            // The file name is built from the portfolio id. For a portfolio id of 5, it would read
            // signatureportal-portfolio-5-signer-protocol.pdf.
            assertEquals("signatureportal-portfolio-" + portfolio.getId() + "-signer-protocol.pdf", protocol.getFileName());
            String pdf = new String(protocol.getContent(), StandardCharsets.ISO_8859_1);
            assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(TAN-wpt)"), "a PDF with the portfolio TAN");

            // An unsigned document with only a file name is enough here.
            WorkflDocument unsigned = new WorkflDocument();
            unsigned.setFileName("wpt-unsigned.pdf");
            // The bytes start like a PDF but hold no signature dictionary, so no report is
            // produced and the call returns null.
            assertNull(WorkflowProtocolBuilder.signatureReport("%PDF-1.4 no signature dictionary".getBytes(StandardCharsets.ISO_8859_1),
                    unsigned, conf, protConf, con));
        }
    }
}
