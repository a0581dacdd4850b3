package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.IdProfile;

/**
 * The renewal invitation of a smartcard's owner: the owner, found active in the directory, gets
 * the org's mail 55 with the card's renewal code, and the card keeps the code's hash.
 */
class SmartcardRenewalTest {

	/**
	 * A request context on the database, with the SecPKI service, whose mail goes to an SMTP
	 * gateway on 127.0.0.1 that adds each mail it receives (recipients, a line break, the message) to the list.
	 */
	static RequestContext mailContext(TestDatabase db, List<String> received) throws Exception {
		RequestContext ctx = db.context("mail.smtp.host", "127.0.0.1", "mail.sender.address", "pki@renewal.test");
		ctx.setService(new SecPkiService());
		RequestContext.setInstance(ctx);
		int smtpPort = TestServer.startSmtp(3, new MailStore(TestServer.collector(received, StandardCharsets.ISO_8859_1)), "renewal.test", ctx, null);
		ctx.getConfig().set("mail.smtp.port", String.valueOf(smtpPort));
		return ctx;
	}

	/** Waits up to five seconds for the first mail. */
	static String firstMail(List<String> received) throws InterruptedException {
		for (int i = 0; i < 100 && received.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(1, received.size());
		return received.get(0);
	}

	@Test
	void ownerOfACardIsInvitedToRenewItsCertificates() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		InMemoryDirectoryServer ldap = LdapClientTest.startLdapServer();
		ldap.modify("cn=Ann Smith,ou=people," + LdapClientTest.BASE, new Modification(ModificationType.ADD, "userAccountControl", "512"));
		try (TestDatabase db = new TestDatabase()) {
			RequestContext ctx = mailContext(db, received);
			long smartcardId;
			try (Connection con = db.connect()) {
				ExtLdapDir dir = LdapClientTest.directory(ldap, 1L, "corp");
				dir.setAttribute("useCases", "5");
				new ExtLdapDirDao(ctx, null).insert(dir, con);
				SecPkiService service = ctx.getService();
				IdProfile profile = new IdProfile();
				profile.setAttribute("emailAddress", "ann@example.com");
				profile.setAttribute("emailAddressVerifd", true);
				profile.setAttribute("extLdapDirId", dir.getId());
				profile.setAttribute("language", "en");
				// a user before the owner, so that the owner's user ID is not the org's ID 1
				service.createSecSignId("bob", 1L, null, true, null, false, null, true, null, con);
				service.createSecSignId("ann", 1L, profile, true, null, false, null, true, null, con);
				Long userIdId = service.findSecSignId("ann", 1L, true, con).getUserIdId();
				Smartcard card = new Smartcard();
				card.setAttribute("userIdId", userIdId);
				card.setAttribute("serialNumber", "pki-4711");
				card.setAttribute("status", 1);
				new SmartcardDao(ctx, null).insert(card, con);
				smartcardId = card.getId();
				PkiDatabaseTest.certificateOnCard("pki Renewal", smartcardId, ctx, con);
				welroren.bo.EMailPattern mail = new welroren.bo.EMailPattern();
				mail.setOrgId(1L);
				mail.setPatternTypeId(55);
				mail.setAttribute("subject", "Renew card %SMARTCARD_SERIAL_NUMBER%");
				mail.setBody("Code %RENEWAL_AUTH_CODE% for %USER_NAME%, %DAYS_TO_EXPIRY% days".getBytes(StandardCharsets.UTF_8));
				new EMailPatternManager(ctx, null).insert(mail, con);

				DaoSettings settings = new DaoSettings() { };
				settings.setCurrentUser(service.findSecSignId("ann", 1L, true, con));
				new SmartcardDao(ctx, settings).sendRenewalInvitation(smartcardId, ctx, 1L, con);
				Smartcard stored = new SmartcardDao(ctx, null).findById(smartcardId, con);
				assertNotNull(stored.getAttribute("ticket"));
				String sent = firstMail(received);
				assertTrue(sent.startsWith("ann@example.com") && sent.contains("Renew card pki-4711"), sent);
				// the card keeps only the hash of the code that the (quoted-printable) mail carries
				String body = sent.replaceAll("=\r?\n", "").replace("=3D", "=");
				String code = body.substring(body.indexOf("Code ") + 5, body.indexOf(" for ann"));
				assertEquals(StringUtils.hash(code), stored.getAttribute("ticket"), sent);
				welroren.ca.certmanage.bo.SmartcardHistory row = new SmartcardHistoryDao(ctx, null).findAll(con).get(0);
				assertEquals(userIdId, row.getAttribute("userId"));
				assertEquals(settings.getCurrentUser().getId(), row.getAttribute("adminId"));
			}
		} finally {
			ldap.shutDown(true);
		}
	}
}
