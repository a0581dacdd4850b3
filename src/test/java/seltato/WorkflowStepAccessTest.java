/*
 * Tests the REST endpoints that open a portfolio step by the signer's password or by a one-time
 * password, calling them on the shared test server. The helper stores a portfolio with one step of
 * a given access type and returns the query fragment that names both. A wrong password is answered
 * with status 200 and a false flag in the body. For the OTP endpoints, a verify before any send
 * gets 494, and a send on a step with no OTP channel gets 500. The approval test sets up mail
 * patterns, a user who logs in, and the step's action. It then takes the CSRF token from a page,
 * sends the OTP, reads it from the captured mail, and checks that a wrong code gets 495 and the
 * right one gets 200.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The access to a workflow step by the signer's password or by a one-time password.
 */
class WorkflowStepAccessTest {

    /**
     * Only the Accept header is set, without X-Requested-With.
     */
    private static final String[] JSON = { "Accept", "application/json" };

    /** A workflow portfolio with one step of the access type, whose signer is the administrator; "Portfolio=..&WorkflowStep=..". */
    private static String stepOfAdmin(TestServer server, Long accessType) throws Exception {
        // The portfolio is stored first and the step second, because each later row needs the ID
        // that the earlier insert gives.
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
            // Each call stores a new portfolio, so tests that call it more than once get separate
            // steps.
            return "Portfolio=" + portfolio.getId() + "&WorkflowStep=" + step.getId();
        }
    }

    @Test
    void aWrongPasswordDoesNotOpenTheStep() throws Exception {
        TestServer server = TestServer.get();
        String step = stepOfAdmin(server, 1L);
        // The password is the last query parameter, so each attempt only appends its guess.
        String path = "/rest/signatureportal/v1/PasswordAuth?WorkflowStepAccess&" + step + "&authpassword=";
        TestServer.Response wrong = server.call("POST", path + "guessed", null, null, true, JSON);
        // A wrong password does not fail the request; the result shows only in the "pwdcorrect"
        // flag.
        assertEquals(200, wrong.status(), wrong.body());
        assertTrue(wrong.body().contains("\"pwdcorrect\":false"), wrong.body());
    }

    @Test
    void aOneTimePasswordIsVerifiedOnlyAfterItWasSentOnTheStepsChannel() throws Exception {
        TestServer server = TestServer.get();
        String path = "/rest/signatureportal/v1/OTPAuth/WorkflowStepAccess?" + stepOfAdmin(server, 2L);
        // No OTP has been sent for this step yet, so verifying gets the 494 status.
        TestServer.Response early = server.call("POST", path + "&Verify&otp=123456", null, null, true);
        assertEquals(494, early.status(), early.body());
        // A step without an OTP channel (access type 1) cannot send one.
        TestServer.Response noChannel = server.call("POST", "/rest/signatureportal/v1/OTPAuth/WorkflowStepAccess?"
                + stepOfAdmin(server, 1L) + "&Send", null, null, true);
        // A send on a step without a channel is answered with 500.
        assertEquals(500, noChannel.status(), noChannel.body());
    }

    @Test
    void aSignatureApprovalOtpGoesToTheSignersAddressAndOnlyThatOtpConfirmsTheApproval() throws Exception {
        TestServer server = TestServer.get();
        // The list is taken before anything is sent and is polled later for the mail.
        List<String> mails = server.mails();
        String address = "wsa-approver@example.org";
        String query;
        try (Connection con = server.db.connect()) {
            RequestContext ctx = RequestContext.getInstance();
            EMailGroup group = new EMailGroup();
            group.setOrgId(server.orgId);
            group.setGroupType(3L);
            group.setName("wsa-otp-mails");
            group.setShortName("wsa-otp-mails");
            new EMailGroupManager(ctx, null).insert(group, con);
            // Fills the new group with the mail patterns loaded for the org in English, so that
            // the OTP mail has patterns to be built from.
            new EMailPatternManager(ctx, null).insertAll(DefaultEMailGroup.loadEmailPatterns(22, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
            SecPkiService secPki = new SecPkiService();
            secPki.createSecSignId("wsa-approver", server.orgId, null, true, null, false, null, true, null, con);
            SecSignID user = secPki.findSecSignId("wsa-approver", server.orgId, true, con);
            // The password is what the login further down uses.
            new SecSignIdDao(ctx, null).updatePassword(user, "wsa-secret", con);

            WorkflPortfolio portfolio = new WorkflPortfolio();
            portfolio.setOrgId(server.orgId);
            portfolio.setName("wsa-approval");
            portfolio.setWorkflow(true);
            new PortfolioFinder(ctx, null).insert(portfolio, con);
            WorkflPfStep step = new WorkflPfStep();
            step.setPortfolioId(portfolio.getId());
            // an action whose signature approval is an OTP by e-mail (2)
            step.setActionOptionId(new WorkflowActionDao(ctx, null).insert(2L, 2L, con));
            new WflPfStepDao(ctx, null).insert(step, con);
            WflPfStepSigner signer = new WflPfStepSigner();
            signer.setPortfolioId(portfolio.getId());
            signer.setPortfolioStepId(step.getId());
            signer.setUserIdId(user.getUserIdId());
            signer.setEmail(address);
            new PortfolioStepSignerDao(ctx, null).insert(signer, con);
            query = "Portfolio=" + portfolio.getId() + "&WorkflowStep=" + step.getId();
        }
        // The returned cookie carries the session for every later call.
        String cookie = server.login("wsa-approver", "wsa-secret");
        // the dashboard's pages carry the session's CSRF token, which the scripts send with each POST
        String page = server.call("GET", "/rest/signatureportal/v1/ui/SignatureValidator", null, null, false, "Cookie", cookie).body();
        Matcher token = Pattern.compile("name=\"csrf-token\" content=\"([^\"]+)\"").matcher(page);
        assertTrue(token.find(), page);
        // Every POST sends the cookie and the CSRF token together with the JSON headers.
        String[] headers = { "Cookie", cookie, "X-CSRF-Token", token.group(1), "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
        String path = "/rest/signatureportal/v1/OTPAuth/SignatureApproval?" + query;
        // As on step access, a verify before a send gets 494.
        TestServer.Response early = server.call("POST", path + "&Verify&otp=123456", null, null, false, headers);
        assertEquals(494, early.status(), early.body());
        TestServer.Response sent = server.call("POST", path + "&Send", null, null, false, headers);
        assertEquals(200, sent.status(), sent.body());
        String mail = null;
        // The mail can arrive after the response, so the loop checks up to 100 times, 50 ms apart,
        // which is about 5 seconds. It takes the first captured mail that starts with the signer's
        // address.
        for (int i = 0; i < 100 && mail == null; i++) {
            mail = mails.stream().filter(m -> m.startsWith(address)).findFirst().orElse(null);
            Thread.sleep(50);
        }
        // Removes the quoted-printable soft line breaks ("=" at a line's end), so that the code is
        // not split. It then takes the first free-standing six-digit number. String.valueOf keeps
        // a missing mail from throwing here, so the assertion reports "null".
        Matcher otp = Pattern.compile("\\b(\\d{6})\\b").matcher(String.valueOf(mail).replaceAll("=\r?\n", ""));
        assertTrue(otp.find(), String.valueOf(mail));
        // the mail's placeholders are all filled, the link to the step among them
        assertTrue(mail.replaceAll("=\r?\n", "").contains("/rest/signatureportal/v1/ui/") && !mail.matches("(?s).*%[A-Z_]+%.*"), mail);
        // The wrong code must differ from the real one: 000000, or 111111 when the real code is
        // 000000.
        String wrong = otp.group(1).equals("000000") ? "111111" : "000000";
        // A wrong code gets 495 and must not use up the real one, which is verified next.
        assertEquals(495, server.call("POST", path + "&Verify&otp=" + wrong, null, null, false, headers).status());
        TestServer.Response verified = server.call("POST", path + "&Verify&otp=" + otp.group(1), null, null, false, headers);
        assertEquals(200, verified.status(), verified.body());
    }
}
