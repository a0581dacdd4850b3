/*
 * Starts one SMTP gateway for the class whose handler records each accepted mail (sender,
 * authenticated user id, recipients, raw bytes) in received and refuses mail whose content
 * contains "Subject: refuse". The mail tests send through MailSender, SmtpMailSender or
 * MailTransport to that port and check received, the SMTP error code of a refusal, or the parsed
 * MIME structure. The remaining tests work on the database only: EmailConditionMatcher parsing,
 * SmsProvConfigDao storage rules, SMS OTP through SecPkiService against a local WebSmsServer, and
 * SmsHistoryFiller.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SmsProvConfig;

/**
 * Mail sent with MailSender and SmtpMailSender through MailTransport to the SMTP gateway SmtpServer;
 * the gateway's sign conditions; the SMS provider settings and history.
 */
class MailTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();
	private static RequestContext context;
	private static int port;
	/**
	 * Copy-on-write because gateway threads add while tests read; each mail test clears it first.
	 */
	private static final List<Object[]> received = new CopyOnWriteArrayList<>();

	private static final MailHandler handler = new MailHandler() {
		@Override
		public void onMailReceived(String from, Long userID, String[] to, byte[] mailContent, Connection conn) throws ServiceException {
			// ISO-8859-1 maps every byte to one character, so any content can be searched without
			// decoding errors.
			if (new String(mailContent, StandardCharsets.ISO_8859_1).contains("Subject: refuse"))
				throw new ServiceException("refused");
			received.add(new Object[] { from, userID, to, mailContent });
		}

		@Override
		public Long authenticateSmtpUser(String userName, String password, Connection conn) {
			// Only this name and password pair authenticates, as user id 42; anything else gives
			// null, which the gateway answers with 535.
			return userName.equals("alice@org") && password.equals("secret") ? 42L : null;
		}
	};

	@BeforeAll
	static void startGateway() throws Exception {
		context = db.context();
		port = TestServer.startSmtp(3, new MailStore(handler), "gateway.test", context, null);
	}

	private static SmtpHostPort host(int port, String user, String password, String mechanism) {
		// Plain connection (no security mode) with optional AUTH mechanism and a 5000 ms timeout.
		return new SmtpHostPort("127.0.0.1", port, user, password, null, mechanism, 5000);
	}

	@Test
	void htmlMailWithAttachmentArrivesAtTheGateway() throws Exception {
		received.clear();
		// The line starting with a dot checks SMTP dot transparency: the bytes must arrive
		// unchanged.
		byte[] pdf = "%PDF-1.4\n.starts with a dot\n%%EOF".getBytes(StandardCharsets.ISO_8859_1);
		// The cc recipient is added to the envelope after the two to recipients.
		assertTrue(MailSender.sendMail("<html><body><p>Hello &amp; welcome</p></body></html>", "Grüße",
				"bob@example.org, carol@example.org", "dave@example.org", "alice@example.org", "Alice",
				new NamedPayload[] { new NamedPayload("report.pdf", pdf) }, host(port, null, null, null), null, 5000, 1));

		Object[] mail = received.get(0);
		assertEquals("alice@example.org", mail[0]);
		// No SMTP login was made, so the handler got no user id.
		assertNull(mail[1]);
		assertArrayEquals(new String[] { "bob@example.org", "carol@example.org", "dave@example.org" }, (String[]) mail[2]);
		MimeMultipart top = (MimeMultipart) MimeBodyPart.parse(null, (byte[]) mail[3]);
		// The non-ASCII subject travels encoded and decodeHeader restores it.
		assertEquals("Grüße", StringUtils.decodeHeader(top.getSubject()));
		assertEquals("mixed", top.getSubtype());
		MimeMultipart alternative = (MimeMultipart) top.getChildAt(0);
		assertEquals("alternative", alternative.getSubtype());
		// The first alternative is the text taken from the HTML, with the entity turned back into
		// "&".
		assertEquals("Hello & welcome", new String(((MimeBodyPart) alternative.getChildAt(0)).getContent(), StandardCharsets.UTF_8).trim());
		MimeBodyPart attachment = (MimeBodyPart) top.getChildAt(1);
		assertEquals("report.pdf", attachment.getFileName());
		assertArrayEquals(pdf, attachment.getContent());
	}

	@Test
	void adminMailIsThrottledUnlessBucketingIsIgnored() throws Exception {
		received.clear();
		// A second identical admin mail is refused by this sender: it returns false and nothing
		// reaches the gateway.
		SmtpMailSender sender = new SmtpMailSender(3600, 2);
		SmtpHostPort relay = host(port, null, null, null);
		assertTrue(sender.sendMail("Disk full", "server@example.org", "admin@example.org", "ops@example.org", null, null, null, relay, null, 5, 0, false));
		assertFalse(sender.sendMail("Disk full", "server@example.org", "admin@example.org", null, null, null, null, relay, null, 5, 0, false));
		assertEquals(1, received.size());
		assertEquals("server@example.org", received.get(0)[0]);
		assertArrayEquals(new String[] { "admin@example.org", "ops@example.org" }, (String[]) received.get(0)[2]);
		assertEquals("Disk full", MimeBodyPart.parse(null, (byte[]) received.get(0)[3]).getSubject());
		// Passing true as the last argument sends the same mail despite the earlier one.
		assertTrue(sender.sendMail("Disk full", "server@example.org", "admin@example.org", null, null, null, null, relay, null, 5, 0, true));
		assertEquals(2, received.size());
		// A null recipient throws ServiceException even with throttling ignored.
		assertThrows(ServiceException.class, () -> sender.sendMail("x", "server@example.org", null, null, null, null, null, relay, null, 5, 0, true));
	}

	@Test
	void gatewayAuthenticatesSendersAndRefusesWhatItMayNotTake() throws Exception {
		received.clear();
		byte[] mail = "Subject: hi\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII);
		// Both LOGIN and PLAIN authenticate the same user, recorded as id 42.
		MailTransport.send("<alice@example.org>", new String[] { "<bob@example.org>" }, host(port, "alice@org", "secret", "LOGIN"), mail, null, 0, null);
		MailTransport.send("<alice@example.org>", new String[] { "<bob@example.org>" }, host(port, "alice@org", "secret", "PLAIN"), mail, null, 0, null);
		assertEquals(42L, received.get(0)[1]);
		assertEquals(42L, received.get(1)[1]);

		// A wrong password is refused with 535.
		assertEquals(535, assertThrows(MailException.class, () -> MailTransport.send("<a@example.org>", new String[] { "<b@example.org>" },
				host(port, "alice@org", "wrong", "PLAIN"), mail, null, 0, null)).getErrorCode());
		// Four space-separated recipients are refused with 452.
		assertEquals(452, assertThrows(ServiceException.class, () -> MailSender.sendMail("text", "s", "a@x.org b@x.org c@x.org d@x.org",
				null, "f@x.org", null, null, host(port, null, null, null), null, 5000, 0)).getErrorCode());
		byte[] refused = "Subject: refuse\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII);
		// The handler's refusal reaches the client as 451.
		assertEquals(451, assertThrows(MailException.class, () -> MailTransport.send("<a@example.org>", new String[] { "<b@example.org>" },
				host(port, null, null, null), refused, null, 0, null)).getErrorCode());
		int closed = TestServer.startSmtp(3, new MailStore(handler), "gateway.test", context, new HashSet<>(Set.of(InetAddress.getByName("::1"))));
		assertEquals(554, assertThrows(MailException.class, () -> MailTransport.send("<a@example.org>", new String[] { "<b@example.org>" },
				host(closed, null, null, null), mail, null, 0, null)).getErrorCode());
		// Only the two authenticated mails were accepted.
		assertEquals(2, received.size());
	}

	/** A mail host on ssl must show a trusted certificate of its own name; a trusted one of another name ends the handshake. */
	@Test
	void sslMailHostIsCheckedByItsName() throws Exception {
		// One certificate names the IP the client dials, the other a DNS name it does not dial.
		for (String name : new String[] { "ip:127.0.0.1", "dns:mail.example.org" }) {
			PkiTestKeys key = new PkiTestKeys("CN=mail", "SAN=" + name);
			// The same PKCS12 store serves as key and trust material, so the certificate is
			// trusted on both sides.
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(key.pkcs12), PkiTestKeys.PASSWORD.toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PkiTestKeys.PASSWORD.toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			// Port 0 picks a free port; backlog 1 and the loopback address suffice for one client.
			ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
			new Thread(() -> {
				// The listener is closed after its single connection, so each round uses a new
				// socket.
				try (listener; Socket s = listener.accept()) {
					s.getOutputStream().write("220 mail\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					// the client ended the handshake
				}
			}).start();
			// Overrides getSslContext so the client uses the TLS context that trusts the test
			// certificate.
			ConnectionSettings settings = new ConnectionSettings(new SecureRandom()) {
				@Override
				public synchronized SSLContext getSslContext() {
					return tls;
				}
			};
			SmtpHostPort ssl = new SmtpHostPort("127.0.0.1", listener.getLocalPort(), null, null, "ssl", null, 5000);
			// Both rounds fail with ServiceException; the cause two levels down is a handshake
			// exception only when the certificate names another host.
			Throwable cause = assertThrows(ServiceException.class, () -> MailSender.sendMail("text", "s", "b@x.org", null, "a@x.org", null,
					null, ssl, settings, 5000, 0)).getCause().getCause();
			assertEquals(name.startsWith("dns"), cause instanceof SSLHandshakeException, name + ": " + cause);
		}
	}

	@Test
	void signConditionsSelectPartsByFieldAndRule() throws Exception {
		// A part named "Offer.PDF": the regex \.pdf$ still selects it, so file name matching
		// ignores case.
		MimeBodyPart pdf = new MimeBodyPart(null, 4, new byte[] { 1 }, 2, "Offer.PDF");
		String[] to = { "sales@example.org", "legal@example.org" };
		// The to field matches when any recipient equals the value, here ignoring case.
		assertTrue(EmailConditionMatcher.matches("filename ~ \"\\.pdf$\" and to = \"LEGAL@example.org\"", pdf, "Offer", "a@b.org", to));
		// subject = "offer" matches "Offer", so not(...) is false and the whole condition fails.
		assertFalse(EmailConditionMatcher.matches("filename ~ \"\\.pdf$\" and not (subject = \"offer\" or false)", pdf, "Offer", "a@b.org", to));
		// Two quotes inside a string literal stand for one quote character.
		assertTrue(EmailConditionMatcher.matches("subject = \"say \"\"hi\"\"\"", pdf, "Say \"hi\"", "a@b.org", to));
		// An unknown field name throws NotFoundException rather than ServiceException.
		assertThrows(NotFoundException.class, () -> EmailConditionMatcher.matches("sender = \"x\"", pdf, "s", "a@b.org", to));
		// Unterminated string, missing operator, unclosed parenthesis, trailing token and an
		// invalid regex each throw ServiceException.
		for (String bad : new String[] { "subject = \"x", "subject \"x\"", "(true", "true true", "subject ~ \"[\"" })
			assertThrows(ServiceException.class, () -> EmailConditionMatcher.matches(bad, pdf, "s", "a@b.org", to), bad);
	}

	@Test
	void smsConfigIsOnePerOrgWithDefaultsAndEmptiedFields() throws Exception {
		try (Connection con = db.connect()) {
			SmsProvConfigDao dao = new SmsProvConfigDao(context, null);
			// An organisation without stored config gets an unsaved object with a null id.
			SmsProvConfig config = dao.getConfigByOrgId(7L, con);
			assertNull(config.getId());
			config.setAttribute("webSmsAccessToken", "token");
			config.setAttribute("senderNameOrNmbr", "Bank");
			dao.saveConfig(config, con);
			SmsProvConfig change = new SmsProvConfig();
			change.setOrgId(7L);
			change.setAttribute("senderNameOrNmbr", "Shop");
			// A second save for the same organisation updates the same row, and fields not given
			// are emptied, so the token becomes null.
			dao.saveConfig(change, con);

			SmsProvConfig stored = dao.getConfigByOrgId(7L, con);
			assertEquals(config.getId(), stored.getId());
			assertEquals("Shop", stored.getSenderNameOrNmbr());
			assertNull(stored.getWebSmsAccessToken());
			// The maximum SMS count per message defaults to 3.
			assertEquals(3L, ((Number) stored.getAttribute("webSmsMaxSmsPerMsg")).longValue());
			// Saving without organisation id, or looking up a null one, throws.
			assertThrows(ServiceException.class, () -> dao.saveConfig(new SmsProvConfig(), con));
			assertThrows(ServiceException.class, () -> dao.getConfigByOrgId(null, con));
		}
	}

	@Test
	void smsOtpGoesToTheProviderWithTheOrgsAccessToken() throws Exception {
		// Local provider on a free port that expects this access token.
		WebSmsServer websms = new WebSmsServer(0, "token-8");
		try (Connection con = db.connect()) {
			// Set because SecPkiService reads RequestContext.getInstance().
			RequestContext.setInstance(context);
			context.getConfig().set("sms.websms.url", websms.getUrl());
			SmsProvConfig config = new SmsProvConfig();
			config.setOrgId(8L);
			config.setAttribute("webSmsAccessToken", "token-8");
			new SmsProvConfigDao(context, null).saveConfig(config, con);
			SecPkiService service = new SecPkiService();
			// The %OTP% placeholder is replaced by the generated code, returned here.
			String otp = service.sendSmsOtp("4915112345678", "Your code: %OTP%", "%OTP%", null, null, null, null, 8L, con);
			JsonObject sms = websms.getReceived().get(0);
			assertEquals("4915112345678", sms.getJsonArray("recipientAddressList").getString(0));
			assertEquals("Your code: " + otp, sms.getString("messageContent"));
			// A changed code fails and the sent code verifies for the same number and
			// organisation.
			assertFalse(service.verifySmsOtp("4915112345678", "x" + otp, 8L, con));
			assertTrue(service.verifySmsOtp("4915112345678", otp, 8L, con));
			// Organisation 9 has no SMS config, so sending throws SeltaToException.
			assertThrows(SeltaToException.class, () -> service.sendSmsOtp("4915112345678", "%OTP%", "%OTP%", null, null, null, null, 9L, con));
		} finally {
			websms.stop();
		}
	}

	@Test
	void smsHistoryTakesOnlyTheUserDataTheConfigurationLogs() throws Exception {
		try (Connection con = db.connect()) {
			long userId;
			// A bare user row, so the profile can be linked to its id.
			try (PreparedStatement stmt = con.prepareStatement("INSERT INTO SecSignID (UserName) VALUES (?) RETURNING SecSignIDId")) {
				stmt.setString(1, "alice");
				ResultSet rs = stmt.executeQuery();
				rs.next();
				userId = rs.getLong(1);
			}
			IdProfile profile = new IdProfile();
			profile.setId(userId);
			profile.setUserIdId(userId);
			profile.setFirstName("Alice");
			profile.setLastName("Smith");
			profile.setEmailAddress("alice@example.org");
			new IdProfileDao(context, null).insert(profile, con);
			// User name, first name and email are logged; last name and department are not.
			RemSigHstryConf conf = new RemSigHstryConf();
			conf.setLogUserName(true);
			conf.setLogFirstName(true);
			conf.setLogLastName(false);
			conf.setLogDepartment(false);
			conf.setLogEmailAddress(true);
			SmsHistoryFiller filler = new SmsHistoryFiller();
			filler.setHistoryId(5L);
			filler.setUserId(userId);
			SmsHistory entry = new SmsHistory();

			// apply copies the history id from the filler and only the profile fields the
			// configuration logs, so the last name stays null.
			filler.apply(entry, conf, context, null, con);
			assertEquals(5L, entry.getHistoryId());
			assertEquals("alice", entry.getUserName());
			assertEquals("Alice", entry.getFirstName());
			assertNull(entry.getLastName());
			assertEquals("alice@example.org", entry.getEmailAddress());
		}
	}
}
