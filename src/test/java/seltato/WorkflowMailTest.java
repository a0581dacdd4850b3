package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

	private static final List<String> mails = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void receiveMail() throws Exception {
		TestServer server = TestServer.get();
		RequestContext ctx = RequestContext.getInstance();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SmtpServer smtp = new SmtpServer(port, 5, "127.0.0.1", 3, new MailStore(new MailHandler() {
			@Override
			public void onMailReceived(String from, Long userID, String[] to, byte[] content, Connection conn) {
				mails.add(String.join(",", to) + "\n" + new String(content, StandardCharsets.UTF_8).replaceAll("=\r?\n", ""));
			}

			@Override
			public Long authenticateSmtpUser(String userName, String password, Connection conn) {
				return null;
			}
		}), "workflow.test", ctx, null);
		smtp.setDaemon(true);
		smtp.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		ctx.getConfig().set("mail.smtp.port", String.valueOf(port));
		ctx.getConfig().set("mail.sender.address", "server@example.org");
		try (Connection con = server.db.connect()) {
			EMailGroup group = new EMailGroup();
			group.setOrgId(server.orgId);
			group.setGroupType(3L);
			group.setName("workflow-mails");
			group.setShortName("workflow-mails");
			new EMailGroupManager(ctx, null).insert(group, con);
			for (int type : new int[] { 18, 37 })
				new EMailPatternManager(ctx, null).insertAll(DefaultEMailGroup.loadEmailPatterns(type, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
		}
	}

	/** A started portfolio with one document and one step, whose signer is an external signer with the address. */
	private static WflPfStepSigner externalSigner(String address, WorkflPortfolio portfolio, WorkflPfStep step, Connection con) throws Exception {
		RequestContext ctx = RequestContext.getInstance();
		portfolio.setOrgId(TestServer.get().orgId);
		portfolio.setWorkflow(true);
		new PortfolioFinder(ctx, null).insert(portfolio, con);
		WorkflDocument document = new WorkflDocument();
		document.setPortfolioId(portfolio.getId());
		document.setFileName("workflow-contract.pdf");
		new WorkflDocumentDao(ctx, null).insert(document, con);
		step.setPortfolioId(portfolio.getId());
		step.setActionOptionId(new WorkflowActionDao(ctx, null).insert(2L, 1L, con));
		new WflPfStepDao(ctx, null).insert(step, con);
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolio.getId());
		signer.setPortfolioStepId(step.getId());
		signer.setSignerType(3);
		signer.setInviteEmail(address);
		new PortfolioStepSignerDao(ctx, null).insert(signer, con);
		return signer;
	}

	private static List<String> mailsTo(String address) throws InterruptedException {
		for (int i = 0; i < 100 && mails.stream().noneMatch(m -> m.startsWith(address)); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		return mails.stream().filter(m -> m.startsWith(address)).toList();
	}

	@Test
	void anExternalSignerIsInvitedWithTheLinkToTheExternalSignaturePage() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-extern@example.org";
		WorkflPortfolio portfolio = new WorkflPortfolio();
		WflPfStepSigner signer;
		try (Connection con = server.db.connect()) {
			signer = externalSigner(address, portfolio, new WorkflPfStep(), con);
			new WorkflowMailer(WorkflowConfLoader.getDefaultConfig(server.orgId), null).informSigner(signer, portfolio, RequestContext.getInstance(), con);
		}
		List<String> received = mailsTo(address);
		assertEquals(1, received.size(), mails.toString());
		String mail = received.get(0);
		assertTrue(mail.contains("Signature portal - external signature"), mail);
		assertTrue(mail.contains("/rest/signatureportal/v1/ui/SignaturePublic/") && mail.contains("/ExternSecret/" + signer.getSessionKey()), mail);
	}

	@Test
	void theSignersOfAStepAreRemindedOnceAnInterval() throws Exception {
		TestServer server = TestServer.get();
		String address = "workflow-remind@example.org";
		WorkflowConf conf = WorkflowConfLoader.getDefaultConfig(server.orgId);
		conf.setMaxSignerReminders(3);
		conf.setSignerReminderInterval(1);
		try (Connection con = server.db.connect()) {
			WorkflPortfolio portfolio = new WorkflPortfolio();
			WorkflPfStep step = new WorkflPfStep();
			externalSigner(address, portfolio, step, con);
			WorkflowMailer mailer = new WorkflowMailer(conf, null);
			mailer.sendSignReminders(portfolio, step, RequestContext.getInstance(), con);
			// the next reminder waits for the interval
			new WorkflowMailer(conf, null).sendSignReminders(portfolio, step, RequestContext.getInstance(), con);
		}
		List<String> received = mailsTo(address);
		assertEquals(1, received.size(), mails.toString());
		assertTrue(received.get(0).contains("Signature portal - workflow reminding for external signer"), received.get(0));
	}
}
