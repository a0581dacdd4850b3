/*
 * Runs SignatureMailHandler behind local SMTP listeners: each test starts a fresh gateway on its
 * own port through gateway(), sends mail to it with MailSender, and checks the Email, EmailPart,
 * EmailRecipient and EmailInbox rows plus the mail forwarded onward. Forwarded mail goes to a
 * relay listener started once in start(), whose handler appends sender, recipients and raw bytes
 * to relayed. start() also points the context's outgoing SMTP at that relay, configures an address
 * diversion, and stores a sign condition selecting .pdf file names with mode 1. Setup order
 * matters: the relay's port is known only after it starts, so mail.smtp.port is set afterwards.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mail.SmtpHostPort;

/** The SMTP gateway with SignatureMailHandler: mode 1 queues the parts that a sign condition selects, mode 2 forwards, mode 3 stores in inboxes. */
class MailGatewayTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();
	private static RequestContext context;
	/**
	 * Copy-on-write because SMTP handler threads add entries while the test thread reads them.
	 */
	private static final List<Object[]> relayed = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Alternating key/value config; the diversion maps a mixed-case sender address to a
		// signer, and mode 1 below expects the signer among the stored recipients when mail goes
		// to the lower-case address.
		context = db.context("mail.smtp.host", "127.0.0.1", "mail.diversion.0.from", "Sign@Example.org", "mail.diversion.0.to", "signer@example.org");
		RequestContext.setInstance(context);
		// The relay accepts every mail and records it; authentication always returns null for it.
		int relay = TestServer.startSmtp(5, new MailStore(new MailHandler() {
			@Override
			public void onMailReceived(String from, Long userID, String[] to, byte[] mailContent, Connection conn) {
				relayed.add(new Object[] { from, to, mailContent });
			}

			@Override
			public Long authenticateSmtpUser(String userName, String password, Connection conn) {
				return null;
			}
		}), "gateway.test", context, null);
		// Set after startSmtp because the relay's port is only known once it listens.
		context.getConfig().set("mail.smtp.port", Integer.toString(relay));
		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement(
				"INSERT INTO EmailSignCondition (condition, mode) VALUES (?, ?)")) {
			// Stored condition in the gateway's own syntax: a file name matching the regular
			// expression \.pdf$ selects the part, with mode 1.
			stmt.setString(1, "filename ~ \"\\.pdf$\"");
			stmt.setInt(2, 1);
			stmt.executeUpdate();
		}
	}

	/**
	 * Starts a new gateway per call with the given mode; config is only non-null in mode 2, where
	 * it carries the relay settings and result labels.
	 */
	private static int gateway(int mode, MailStore config) throws Exception {
		SignatureMailHandler handler = new SignatureMailHandler(context, null);
		handler.setMode(mode);
		handler.setConfig(config);
		return TestServer.startSmtp(5, new MailStore(handler), "gateway.test", context, null);
	}

	private static void send(int port, String to, String subject, NamedPayload attachment) throws Exception {
		// Plain mail from a fixed sender with a 5000 ms timeout; a null attachment sends no parts.
		MailSender.sendMail("Please sign", subject, to, null, "alice@example.org", null,
				null == attachment ? null : new NamedPayload[] { attachment },
				new SmtpHostPort("127.0.0.1", port, null, null, null, null, 5000), null, 5000, 0);
	}

	@Test
	void mode1QueuesTheSelectedPartsAndForwardsTheRest() throws Exception {
		// The relay list is shared across tests, so it is emptied first.
		relayed.clear();
		int port = gateway(1, null);
		byte[] pdf = "%PDF-1.4 contract".getBytes(StandardCharsets.ISO_8859_1);
		// One recipient is the diverted address and one is ordinary; the second mail has only a
		// text attachment.
		send(port, "sign@example.org, bob@example.org", "Contract", new NamedPayload("contract.pdf", pdf));
		send(port, "bob@example.org", "Lunch", new NamedPayload("menu.txt", "soup".getBytes(StandardCharsets.US_ASCII)));

		// Exactly one joined row is expected: the PDF part of the first mail, mode 1, not yet
		// processed; the text mail stores nothing.
		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement(
				"SELECT e.subject, e.mode, e.processed, p.fileName, p.content FROM Email e JOIN EmailPart p ON p.emailId = e.EmailId")) {
			ResultSet rs = stmt.executeQuery();
			rs.next();
			assertEquals("Contract", rs.getString(1));
			assertEquals(1, rs.getInt(2));
			assertEquals(false, rs.getBoolean(3));
			assertEquals("contract.pdf", rs.getString(4));
			assertArrayEquals(pdf, rs.getBytes(5));
			assertEquals(false, rs.next());
		}
		// Recipients are read in address order: the ordinary recipient first, then the signer
		// taken from the diversion.
		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement("SELECT address FROM EmailRecipient ORDER BY address")) {
			ResultSet rs = stmt.executeQuery();
			rs.next();
			assertEquals("bob@example.org", rs.getString(1));
			rs.next();
			assertEquals("signer@example.org", rs.getString(1));
		}
		// Only one message reaches the relay, addressed to the ordinary recipient alone.
		assertEquals(1, relayed.size());
		assertArrayEquals(new String[] { "bob@example.org" }, (String[]) relayed.get(0)[1]);

		// with the PDF signature default on, a text part that the default condition does not select
		// leaves the mode to the stored condition that selects the attachment
		context.getConfig().set("mail.pdfsignature.default", "true");
		// A default condition selecting only .xml names, so it does not select the PDF part.
		context.getConfig().set("mail.sign.condition", "filename ~ \"\\.xml$\"");
		try {
			send(port, "sign@example.org", "Order", new NamedPayload("order.pdf", pdf));
		} finally {
			// Reset in finally so later tests run with the PDF signature default off even if
			// sending fails.
			context.getConfig().set("mail.pdfsignature.default", "false");
		}
		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement(
				"SELECT e.mode, p.fileName FROM Email e JOIN EmailPart p ON p.emailId = e.EmailId WHERE e.subject = 'Order'")) {
			ResultSet rs = stmt.executeQuery();
			// The mail is still queued in mode 1 with the PDF, because the stored condition
			// selects it.
			assertEquals(true, rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("order.pdf", rs.getString(2));
		}
	}

	@Test
	void mode2ForwardsMailWithoutSignatureAsUncheckedToTheRedirect() throws Exception {
		relayed.clear();
		// A MailStore without handler used only as settings: SMTP to the relay, the result labels
		// and the redirect address.
		MailStore store = new MailStore(null);
		store.setSmtp("127.0.0.1", context.getSmtpPort(), null, null, null, null, 5000);
		// Labels for valid, invalid and unchecked results; the last argument is where unchecked
		// mail is redirected.
		store.setVerificationResults("[VALID]", null, "[INVALID]", null, "[UNCHECKED]", "review@example.org");
		int port = gateway(2, store);
		send(port, "bob@example.org", "Offer", null);

		// Mail without signature goes only to the redirect address, with the unchecked label put
		// before the subject.
		assertArrayEquals(new String[] { "review@example.org" }, (String[]) relayed.get(0)[1]);
		assertEquals("[UNCHECKED] Offer", MimeBodyPart.parse(null, (byte[]) relayed.get(0)[2]).getSubject());
		// an attachment named in UTF-8 is forwarded under its name
		relayed.clear();
		send(port, "bob@example.org", "Offer", new NamedPayload("Angebot-Müller.txt", "soup".getBytes(StandardCharsets.US_ASCII)));
		MimeBodyPart forwarded = MimeBodyPart.parse(null, (byte[]) relayed.get(0)[2]);
		// The attachment is the last child of the forwarded multipart and keeps its UTF-8 file
		// name.
		assertEquals("Angebot-Müller.txt", ((MimeBodyPart) forwarded.getChildAt(forwarded.getChildCount() - 1)).getFileName());
	}

	@Test
	void mode3StoresTheMailInTheInboxOfEachRecipientThatHasOne() throws Exception {
		long inbox;
		// RETURNING gives the new inbox id used to find the stored mail below.
		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement(
				"INSERT INTO EmailInbox (address) VALUES (?) RETURNING EmailInboxId")) {
			stmt.setString(1, "inbox@example.org");
			ResultSet rs = stmt.executeQuery();
			rs.next();
			inbox = rs.getLong(1);
		}
		// One recipient has no inbox; only the one with an inbox gets an Email row.
		send(gateway(3, null), "nobody@example.org, inbox@example.org", "Invoice", null);

		try (Connection con = db.connect(); PreparedStatement stmt = con.prepareStatement("SELECT subject FROM Email WHERE emailInboxId = ?")) {
			stmt.setLong(1, inbox);
			ResultSet rs = stmt.executeQuery();
			assertEquals(true, rs.next());
			assertEquals("Invoice", rs.getString(1));
		}
	}
}
