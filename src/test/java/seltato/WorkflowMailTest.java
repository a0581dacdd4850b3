/*
 * Checks that the workflow mailer's calls produce mails that reach the SMTP receiver of the shared
 * TestServer, for the server's own org. The setup runs once and inserts a mail group with English
 * default patterns for that org. Each test then builds a portfolio, a step and a signer through
 * externalSigner, calls one WorkflowMailer method, and collects its mails with mailsTo. All tests
 * read the same received-mail list, so each test uses its own recipient address to pick out its
 * mails. The assertions check texts from the patterns, that no %NAME% placeholder is left, and
 * links or counts the mail must carry.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/** The workflow mails (WorkflowMailer) of the running server's org, received by an SMTP server of this program. */
class WorkflowMailTest {

	/**
	 * The server's list of received mails, read by every test; mailsTo polls it until a mail for
	 * the wanted address shows up.
	 */
	private static List<String> mails;

	@BeforeAll
	static void receiveMail() throws Exception {
		TestServer server = TestServer.get();
		RequestContext ctx = RequestContext.getInstance();
		mails = server.mails();
		try (Connection con = server.db.connect()) {
			EMailGroup group = new EMailGroup();
			group.setOrgId(server.orgId);
			group.setGroupType(3L);
			group.setName("workflow-mails");
			group.setShortName("workflow-mails");
			// The insert gives the group its id, and the pattern load below reads that id through
			// group.getId(), so the insert has to come first.
			new EMailGroupManager(ctx, null).insert(group, con);
			// For each listed type, the default patterns are loaded in English for this group and
			// org and inserted in one batch.
			for (int type : new int[] { 18, 23, 37, 62 })
				new EMailPatternManager(ctx, null).insertAll(DefaultEMailGroup.loadEmailPatterns(type, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
		}
	}

	/** A started portfolio with one document and one step, whose signer is an external signer with the address. */
	private static WflPfStepSigner externalSigner(String address, WorkflPortfolio portfolio, WorkflPfStep step, Connection con) throws Exception {
		// Each insert sets the id of the object passed in, and later steps read that id: the
		// portfolio id goes to the document, the step and the signer, and the step id goes to the
		// signer. The order of the inserts therefore matters, and callers read the ids from the
		// portfolio and step they passed in.
		RequestContext ctx = RequestContext.getInstance();
		portfolio.setOrgId(TestServer.get().orgId);
		portfolio.setWorkflow(true);
		new PortfolioFinder(ctx, null).insert(portfolio, con);
		WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setFileName("workflow-contract.pdf");
		new WorkflDocumentDao(ctx, null).insert(document, con);
		step.setPortfolioId(portfolio.getId());
		// The action option row is inserted first, and the id it returns is set on the step before
		// the step itself is stored.
		step.setActionOptionId(new WorkflowActionDao(ctx, null).insert(2L, 1L, con));
		new WflPfStepDao(ctx, null).insert(step, con);
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolio.getId());
		signer.setPortfolioStepId(step.getId());
		signer.setSignerType(3);
		signer.setInviteEmail(address);
		// The greeting assertions match on this name as "Hello Erika Mustermann,".
		signer.setFirstName("Erika");
		signer.setLastName("Mustermann");
		new PortfolioStepSignerDao(ctx, null).insert(signer, con);
		return signer;
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, until some mail starts with the address.
	 * It then waits another 200 ms so that a second mail still in transit is counted, which lets
	 * the size-one assertions catch duplicates. A mail counts as addressed here when its text
	 * starts with the address. The replaceAll joins quoted-printable soft line breaks, so long
	 * lines such as links can be matched whole. If nothing arrives, the result is empty and the
	 * size assertion fails.
	 */
	private static List<String> mailsTo(String address) throws InterruptedException {
		for (int i = 0; i < 100 && mails.stream().noneMatch(m -> m.startsWith(address)); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		return mails.stream().filter(m -> m.startsWith(address)).map(m -> m.replaceAll("=\r?\n", "")).toList();
	}

	@Test
	void anExternalSignerIsInvitedWithTheLinkToTheExternalSignaturePage() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-extern@example.org";
		WorkflPortfolio portfolio = new WorkflPortfolio();
		WflPfStepSigner signer;
		try (Connection con = server.db.connect()) {
			signer = externalSigner(address, portfolio, new WorkflPfStep(), con);
			// The default config of the org drives the mailer. The signer's session key is read
			// only after this call, for the link assertion.
			new WorkflowMailer(WorkflowConfLoader.getDefaultConfig(server.orgId), null).informSigner(signer, portfolio, RequestContext.getInstance(), con);
		}
		List<String> received = mailsTo(address);
		// The message argument prints every received mail when the count is wrong, so a mail sent
		// to the wrong address can be seen.
		assertEquals(1, received.size(), mails.toString());
		String mail = received.get(0);
		assertTrue(mail.contains("Signature portal - external signature") && mail.contains("Hello Erika Mustermann,"), mail);
		// (?s) lets . match line breaks, so an unreplaced placeholder on any line of the mail
		// fails the test.
		assertFalse(mail.matches("(?s).*%[A-Z_]+%.*"), mail);
		assertTrue(mail.contains("/rest/signatureportal/v1/ui/SignaturePublic/") && mail.contains("/ExternSecret/" + signer.getSessionKey()), mail);
	}

	@Test
	void aSignerWhoseSecSignIdHasNoProfileHereIsInvitedAtTheAddressThatIsItsName() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-noprofile@example.org";
		try (Connection con = server.db.connect()) {
			WorkflPortfolio portfolio = new WorkflPortfolio();
			// The signer is stored with a different invite address. The type and SecSign ID below
			// are changed on the object only, so the mail has to go to the SecSign ID for the test
			// to pass.
			WflPfStepSigner signer = externalSigner("workflow-noprofile-extern@example.org", portfolio, new WorkflPfStep(), con);
			signer.setSignerType(1001);
			signer.setSecSignId(address);
			WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(server.orgId);
			// With this flag set, the expected mail goes to the address held as the SecSign ID.
			conf.setAttribute("useUsernameAsEmail", Boolean.TRUE);
			new WorkflowMailer(conf, null).informSigner(signer, portfolio, RequestContext.getInstance(), con);
		}
		assertEquals(1, mailsTo(address).size(), mails.toString());
	}

	@Test
	void theStarterOfDeletedPortfoliosIsToldHowManyWereDeleted() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-starter@example.org";
		try (Connection con = server.db.connect()) {
			SecPkiService secPki = new SecPkiService();
			// Creates a SecSign ID named by the address in the server org. Its user id becomes the
			// portfolio's starter, and the deletion mail should reach the starter.
			secPki.createSecSignId(address, server.orgId, null, true, null, false, null, true, null, con);
			WorkflPortfolio portfolio = new WorkflPortfolio();
			portfolio.setName("workflow-deleted");
			portfolio.setAttribute("starterUserId", secPki.findSecSignId(address, server.orgId, true, con).getUserIdId());
			externalSigner("workflow-deleted-signer@example.org", portfolio, new WorkflPfStep(), con);
			WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(server.orgId);
			conf.setAttribute("useUsernameAsEmail", Boolean.TRUE);
			// This is the same language id the setup used to load the patterns.
			conf.setAttribute("defaultLanguageId", LanguageHandler.getId("en"));
			new WorkflowMailer(conf, null).informDeletedPortfolios(List.of(portfolio), new java.util.Date(), RequestContext.getInstance(), con);
		}
		List<String> received = mailsTo(address);
		assertEquals(1, received.size(), mails.toString());
		// "<p>1</p>" is the count of deleted portfolios, one here, and the portfolio name is
		// expected in its own paragraph.
		assertTrue(received.get(0).contains("<p>1</p>") && received.get(0).contains("<p>workflow-deleted</p>"), received.get(0));
		assertFalse(received.get(0).matches("(?s).*%[A-Z_]+%.*"), received.get(0));
		// the portfolio's protocol names the trigger of this mail
		assertEquals("Deletion of workflows", WorkflowNotification.getLocalizedMessage(WorkflowNotification.INFORM_STARTER_ABOUT_DELETION, "en", server.orgId));
	}

	@Test
	void theSignersOfAStepAreRemindedOnceAnInterval() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-remind@example.org";
		WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(server.orgId);
		// Up to three reminders, one interval apart. Of the two calls below, only the first one is
		// expected to send.
		conf.setMaxSignerReminders(3);
		conf.setSignerReminderInterval(1);
		try (Connection con = server.db.connect()) {
			WorkflPortfolio portfolio = new WorkflPortfolio();
			WorkflPfStep step = new WorkflPfStep();
			externalSigner(address, portfolio, step, con);
			// The second call uses a new mailer with the same config, so any state held inside a
			// mailer cannot account for the second call not sending.
			WorkflowMailer mailer = new WorkflowMailer(conf, null);
			mailer.sendSignReminders(portfolio, step, RequestContext.getInstance(), con);
			// the next reminder waits for the interval
			new WorkflowMailer(conf, null).sendSignReminders(portfolio, step, RequestContext.getInstance(), con);
		}
		List<String> received = mailsTo(address);
		assertEquals(1, received.size(), mails.toString());
		assertTrue(received.get(0).contains("Signature portal - workflow reminding for external signer") && received.get(0).contains("Hello Erika Mustermann,"), received.get(0));
		assertFalse(received.get(0).matches("(?s).*%[A-Z_]+%.*"), received.get(0));
	}
}
