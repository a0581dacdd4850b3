package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The access to a workflow step by the signer's password or by a one-time password.
 */
class WorkflowStepAccessTest {

    private static final String[] JSON = { "Accept", "application/json" };

    /** A workflow portfolio with one step of the access type, whose signer is the administrator; "Portfolio=..&WorkflowStep=..". */
    private static String stepOfAdmin(TestServer server, Long accessType) throws Exception {
        try (Connection con = server.db.connect()) {
            RequestContext ctx = RequestContext.getInstance();
            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(server.orgId);
            portfolio.setWorkflow(true);
            new PortfolioFinder(ctx, null).insert(portfolio, con);
            WorkflPfStep step = new WorkflPfStep();
            step.setPortfolioId(portfolio.getId());
            step.setAccessType(accessType);
            new WflPfStepDao(ctx, null).insert(step, con);
            WflPfStepSigner signer = new WflPfStepSigner();
            signer.setPortfolioId(portfolio.getId());
            signer.setPortfolioStepId(step.getId());
            signer.setUserIdId(server.adminId);
            signer.setEmail("admin@example.org");
            new PortfolioStepSignerDao(ctx, null).insert(signer, con);
            return "Portfolio=" + portfolio.getId() + "&WorkflowStep=" + step.getId();
        }
    }

    @Test
    void aWrongPasswordDoesNotOpenTheStep() throws Exception {
        TestServer server = TestServer.get();
        String step = stepOfAdmin(server, 1L);
        String path = "/rest/signatureportal/v1/PasswordAuth?WorkflowStepAccess&" + step + "&authpassword=";
        TestServer.Response wrong = server.call("POST", path + "guessed", null, null, true, JSON);
        assertEquals(200, wrong.status(), wrong.body());
        assertTrue(wrong.body().contains("\"pwdcorrect\":false"), wrong.body());
    }

    @Test
    void aOneTimePasswordIsVerifiedOnlyAfterItWasSentOnTheStepsChannel() throws Exception {
        TestServer server = TestServer.get();
        String path = "/rest/signatureportal/v1/OTPAuth/WorkflowStepAccess?" + stepOfAdmin(server, 2L);
        TestServer.Response early = server.call("POST", path + "&Verify&otp=123456", null, null, true);
        assertEquals(494, early.status(), early.body());
        // A step without an OTP channel (access type 1) cannot send one.
        TestServer.Response noChannel = server.call("POST", "/rest/signatureportal/v1/OTPAuth/WorkflowStepAccess?"
                + stepOfAdmin(server, 1L) + "&Send", null, null, true);
        assertEquals(500, noChannel.status(), noChannel.body());
    }
}
