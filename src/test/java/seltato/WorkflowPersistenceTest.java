package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfApprovalStep;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Workflow data through the workflow DAOs on a database of its own: settings of an organization,
 * the document access of a portfolio step, and the closures and approvals of a portfolio.
 */
class WorkflowPersistenceTest {

    private static TestDatabase db;

    @BeforeAll
    static void createDatabase() throws Exception {
        db = new TestDatabase();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        db.close();
    }

    @Test
    void settingIsReplacedAndReadBackPerOrganization() throws Exception {
        try (Connection con = db.connect()) {
            WorkflowSettingsDao dao = new WorkflowSettingsDao(null, null);
            dao.setSetting("enforcepdfonly", "true", 7L, con);
            dao.setSetting("enforcepdfonly", "false", 7L, con);
            dao.setSetting("enforcepdfonly", "true", 8L, con);

            assertEquals("false", dao.getSettingValue("enforcepdfonly", 7L, con));
            assertEquals(Map.of("enforcepdfonly", "false"), dao.getSettingsMap(7L, con));
            assertNull(dao.getSettingValue("showuser", 7L, con));
            assertThrows(ServiceException.class, () -> dao.findSetting("enforcepdfonly", null, con));
        }
    }

    @Test
    void documentAccessIsKeptUnlessOverwritten() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfDocAccessDao dao = new WorkflPfDocAccessDao(null, null);
            assertNull(dao.setDocumentAccess(1L, 2L, 3L, null, null, true, con));
            dao.setDocumentAccess(1L, 2L, 3L, true, false, false, con);

            WorkflPfDocAccess kept = dao.setDocumentAccess(1L, 2L, 3L, false, true, false, con);
            assertEquals(Boolean.TRUE, kept.getRead());
            assertEquals(Long.valueOf(1L), kept.getPortfolioId());

            dao.setDocumentAccess(1L, 2L, 3L, false, true, true, con);
            WorkflPfDocAccess pattern = new WorkflPfDocAccess();
            pattern.setStepId(2L);
            WorkflPfDocAccess stored = dao.findFirst(pattern, con);
            assertEquals(Boolean.FALSE, stored.getRead());
            assertEquals(Boolean.TRUE, stored.getWrite());
            assertThrows(ServiceException.class, () -> dao.setDocumentAccess(1L, null, 3L, true, true, false, con));
        }
    }

    @Test
    void closuresAreFilteredAndDeletedPerPortfolio() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfClosureDao dao = new WorkflPfClosureDao(null, null);
            for (boolean forPerson : new boolean[] { true, false }) {
                WorkflPfClosure closure = new WorkflPfClosure();
                closure.setPortfolioId(20L);
                closure.setForPerson(forPerson);
                closure.setDeleted(false);
                dao.insert(closure, con);
            }
            WorkflPfClosure other = new WorkflPfClosure();
            other.setPortfolioId(21L);
            dao.insert(other, con);

            assertEquals(2, dao.getClosures(20L, con).size());
            assertEquals(1, dao.getFilteredClosures(20L, false, false, con).size());
            assertEquals(2, dao.deleteByPortfolio(20L, con));
            assertEquals(1, dao.getClosures(21L, con).size());
        }
    }

    @Test
    void approvalsAreDeletedWithTheirStepsOfThePortfolioOnly() throws Exception {
        try (Connection con = db.connect()) {
            WorkflPfApprovalDao approvals = new WorkflPfApprovalDao(null, null);
            WorkflPfApprovalStepDao steps = new WorkflPfApprovalStepDao(null, null);
            for (long portfolioId : new long[] { 30L, 31L }) {
                WorkflPfApproval approval = new WorkflPfApproval();
                approval.setPortfolioId(portfolioId);
                approvals.saveEntry(approval, con);
                WorkflPfApprovalStep step = new WorkflPfApprovalStep();
                step.setPortfolioId(portfolioId);
                steps.insert(step, con);
            }

            assertEquals(1, approvals.deleteApprovals(30L, con));
            assertEquals(0, steps.findAll(con).stream().filter(s -> s.getPortfolioId() == 30L).count());
            assertEquals(1, approvals.findAll(con).size());
            assertEquals(1, steps.findAll(con).size());
        }
    }
}
