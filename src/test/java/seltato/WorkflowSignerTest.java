/*
 * Tests the DAOs and static rules around workflow signers against a database that the JUnit
 * extension field provides. Each database test opens its own connection from it. The first test
 * saves step signers and looks them up by step. The second deletes a signer pattern that a
 * portfolio signer refers to and checks that the signer loses only that reference, while the
 * pattern and its action are gone. The last two call static predicates on portfolio status IDs and
 * remote signature provider type IDs with no database.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Signers of workflow steps found by their step, a deleted signer pattern leaves its portfolio
 * signers without the reference, and the status rules of portfolios and of the remote signature
 * provider types.
 */
class WorkflowSignerTest {

    /**
     * Static, so JUnit registers it once for the class, and every database test here connects
     * through it.
     */
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @Test
    void stepSignersAreFoundByTheirWorkflowStep() throws Exception {
        try (Connection con = db.connect()) {
            WorkflowStepSignerDao dao = new WorkflowStepSignerDao(null, null);
            // Two signers go on step 10 and one on step 11, so a lookup for step 10 that finds two
            // shows that step 11's signer is left out.
            for (long stepId : new long[] { 10L, 10L, 11L }) {
                WorkflStepSigner signer = new WorkflStepSigner();
                signer.setStepId(stepId);
                signer.setWrkflContextIndex(3);
                signer.setEmail("signer" + stepId + "@example.org");
                dao.save(signer, con);
            }
            WorkflowStep step = new WorkflowStep();
            step.setId(10L);

            // The step passed in carries nothing but its ID.
            List<WorkflStepSigner> found = dao.findBySigner(step, con);
            assertEquals(2, found.size());
            assertEquals("signer10@example.org", found.get(0).getEmailAddress());
            // A signer with an e-mail address and context index 3 is expected to count as an
            // external step and not as a placeholder.
            assertTrue(SignerType.isExternalStep(found.get(0)));
            assertFalse(SignerType.isPlaceholderStep(found.get(0)));
        }
    }

    @Test
    void deletedSignerPatternIsClearedFromPortfolioSigners() throws Exception {
        try (Connection con = db.connect()) {
            // The returned action ID is what the pattern refers to; the last assertion shows the
            // action is removed with the pattern.
            Long actionId = new WorkflowActionDao(null, null).insert(2L, 1L, con);
            WrkflSgnrPatternDao patternDao = new WrkflSgnrPatternDao(null, null);
            WrkflSgnrPattern pattern = new WrkflSgnrPattern();
            pattern.setOrgId(1L);
            pattern.setWorkflowActionId(actionId);
            patternDao.insert(pattern, con);

            PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(null, null);
            WflPfStepSigner signer = new WflPfStepSigner();
            signer.setPortfolioId(5L);
            signer.setSignerName("Erika");
            signer.setSignerPatternId(pattern.getId());
            signerDao.insert(signer, con);

            // After this, the portfolio signer keeps its name and portfolio, but its pattern
            // reference is null.
            patternDao.deleteSignerPattern(pattern.getId(), con);

            WflPfStepSigner stored = signerDao.findById(signer.getId(), con);
            assertNull(stored.getWrkflSgnrPatternId());
            assertEquals("Erika", stored.getSignerName());
            assertEquals(5L, stored.getPortfolioId());
            assertNull(patternDao.findById(pattern.getId(), con));
            assertNull(new WorkflowActionDao(null, null).findById(actionId, con));
        }
    }

    @Test
    void portfolioIsClosedWhenFinishedCanceledOrFailed() {
        WorkflPortfolio portfolio = new WorkflPortfolio();
        // Each of these ten status IDs must count as closed; 2 must not.
        for (int status : new int[] { 3, 4, 5, 8, 9, 11, 19, 25, 33, 41 }) {
            portfolio.setStatusId(status);
            assertTrue(PortfolioFinder.isClosed(portfolio), "status " + status);
        }
        portfolio.setStatusId(2);
        assertFalse(PortfolioFinder.isClosed(portfolio));
        // A portfolio without a status must not count as closed, and the check must not fail on
        // null.
        portfolio.setStatusId(null);
        assertFalse(PortfolioFinder.isClosed(portfolio));
    }

    @Test
    void providerTypesTellSignMeFromSwisscom() {
        // The predicates take int, long and null arguments, and null matches no type.
        assertTrue(RemSigProvTypes.isSignMe(2) && RemSigProvTypes.isSignMe(1L));
        assertTrue(RemSigProvTypes.isSwisscom(4) && RemSigProvTypes.usesTlsAuth(3L));
        assertFalse(RemSigProvTypes.usesTlsAuth(1) || RemSigProvTypes.isSwisscom(5) || RemSigProvTypes.isSignMe(null));
        assertFalse(RemSigProvTypes.isKnownType(6));
    }
}
