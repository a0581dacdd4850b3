/*
 * Exercises Swing parts of the desktop signer using only local resources. It covers the side
 * menu's layout and selection, the certificate list handing its certificate to the OCSP page, the
 * schedule table renderer, a card channel backed by an in-memory key store, the signature step's
 * navigation, and the OCSP dialog querying a local responder. Pages are wired through
 * DialogPanel.Host, whose current page shows where navigation went. The OCSP test builds a CA and
 * a signer with keytool, serves OCSP answers from a JDK HttpServer, and polls the dialog's labels
 * until a result appears.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.SchedulePeriod;

class DesktopTest
{
	@Test
	void sideMenuStacksEntriesAndSelectsOne()
	{
		SideMenuPanel panel = new SideMenuPanel();
		panel.setMainFrame(new FrameViewManager(null, null, null));
		// activate lays out the entries, and the positions below are read after it.
		panel.activate();
		Component[] buttons = panel.container.getComponents();
		assertEquals(4, buttons.length);
		// The first step is 40 and each later one 30, so the content ends at 100 + 30 = 130.
		assertArrayEquals(new int[] {0, 40, 70, 100}, new int[] {buttons[0].getY(), buttons[1].getY(), buttons[2].getY(), buttons[3].getY()});
		assertEquals(130, panel.contentHeight);
		assertEquals(266, panel.container.getY());
		assertEquals(452, panel.getHeight());
		// The second component starts out selected.
		assertTrue(((AbstractButton) buttons[1]).isSelected());
		// Index 2 selects the fourth component, so indexes count from the second component; the
		// earlier selection is cleared.
		panel.select(2, null);
		assertFalse(((AbstractButton) buttons[1]).isSelected());
		assertTrue(((AbstractButton) buttons[3]).isSelected());
		assertFalse(((AbstractButton) buttons[0]).isSelected());
	}

	@Test
	void certificateListPicksTheSignerCertificateForTheOcspDialog() throws Exception
	{
		CertificateParser cert = new CertificateParser(new PkiTestKeys("CN=Signer", "KeyUsage=digitalSignature").certificate.getEncoded());
		// A dynamic proxy implements EntryReader: default methods run their own bodies,
		// getCertificate returns the test certificate, getAttributes returns an empty list, and
		// every other call returns null.
		EntryReader reader = (EntryReader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntryReader.class},
				(proxy, method, args) -> method.isDefault() ? java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args)
						: method.getName().equals("getCertificate") ? cert : method.getName().equals("getAttributes") ? List.of() : null);
		CertificateDialogController controller = new CertificateDialogController(List.of(reader));
		DialogPanel.Host host = new DialogPanel.Host(new SignerAppContext(null, null, null, null), null, controller);
		CertificateListDialog list = new CertificateListDialog();
		DialogPanel ocsp = new DialogPanel() {
			// The OCSP page does nothing on activation, so reaching it starts no lookup.
			@Override public void onActivate() { }
		};
		host.addPage("DlgCertList", list);
		host.addPage("DlgOCSP", ocsp);
		host.show("DlgCertList");
		JList<?> rows = (JList<?>) list.listScroll.getViewport().getView();
		assertEquals(1, rows.getModel().getSize());
		assertTrue(rows.getModel().getElementAt(0).toString().contains("Signer"));
		// Clicking each ImageButton on the list page picks the one listed certificate and moves on
		// to the OCSP page.
		for (Component c : list.getComponents())
			if (c instanceof ImageButton)
				((ImageButton) c).doClick();
		assertSame(cert, controller.getSignerCertificate());
		assertSame(ocsp, host.getCurrentPage());
	}

	@Test
	void scheduleRendererDrawsPeriodsAndMarksLockedRows()
	{
		Schedule locked = schedule(1L), free = schedule(2L);
		ScheduleLock lock = new ScheduleLock();
		// Only schedule 1 is locked.
		lock.setScheduleId(1L);
		JTable table = new JTable(new ScheduleTableModel(List.of(locked, free), List.of(lock)));
		table.getColumnModel().getColumn(1).setWidth(144);
		ScheduleCellRenderer renderer = new ScheduleCellRenderer();
		JLabel text = (JLabel) renderer.getTableCellRendererComponent(table, table.getValueAt(0, 0), false, false, 0, 0);
		assertEquals("proc1", text.getText());
		assertNull(text.getIcon());
		// Both schedules have the same period, so the pixel colours can differ only because of the
		// lock.
		int lockedColor = chartPixel(renderer, table, 0), freeColor = chartPixel(renderer, table, 1);
		assertNotEquals(lockedColor, freeColor);
	}

	/**
	 * Renders one row's chart cell, which carries an image icon and no text, and returns the
	 * colour at (2, 2) of that image.
	 */
	private static int chartPixel(ScheduleCellRenderer renderer, JTable table, int row)
	{
		JLabel label = (JLabel) renderer.getTableCellRendererComponent(table, table.getValueAt(row, 1), false, false, row, 1);
		assertNull(label.getText());
		BufferedImage image = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
		return image.getRGB(2, 2);
	}

	private static Schedule schedule(long id)
	{
		Schedule schedule = new Schedule();
		schedule.setId(id);
		schedule.setServerProcess("proc" + id);
		SchedulePeriod period = new SchedulePeriod();
		// The period runs from day 1 at 00:00 to day 7 at 23:59.
		period.setStartDay(1L);
		period.setStartHour(0);
		period.setStartMinute(0);
		period.setEndDay(7L);
		period.setEndHour(23);
		period.setEndMinute(59);
		schedule.setPeriods(new SchedulePeriod[] {period});
		return schedule;
	}

	@Test
	void sessionCardChannelSignsTheHashWithTheSessionKey() throws Exception
	{
		PkiTestKeys keys = new PkiTestKeys("CN=Card", "KeyUsage=digitalSignature");
		// An anonymous CardSession with default behaviour, filled from the PKCS#12 bytes of the
		// test key.
		CardSession session = new CardSession() { };
		session.initKeystoreContent(keys.pkcs12, null, PkiTestKeys.PASSWORD, null, false, null, java.time.Clock.systemUTC());
		SessionCardChannel channel = new SessionCardChannel(session);
		assertTrue(channel.isAvailable());
		// The key store content yields exactly one applet info.
		assertEquals(1, channel.getAppletInfos().length);
		byte[] data = "document".getBytes();
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(data);
		// Unlike CertificateKeystore.sign, transceive gets only the hash and the digest; the
		// SHA256withRSA check below shows the result is a standard signature over the data.
		byte[] signature = channel.transceive(hash, new Sha256Digest(), false);
		java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.certificate);
		verifier.update(data);
		assertTrue(verifier.verify(signature));
		// A session that was never given key store content cannot sign and throws
		// CardChannelException.
		assertThrows(CardChannelException.class, () -> new SessionCardChannel(new CardSession() { }).transceive(hash, new Sha256Digest(), false));
	}

	@Test
	void signatureStepEnablesNavigationForAdvancedSignaturesAndMovesOn()
	{
		// With signature type "1" the second component of the navigation bar stays disabled; with
		// "2" it is enabled.
		assertFalse(signatureStep("1").navigationBar.getComponent(1).isEnabled());
		SignatureStepPage step = signatureStep("2");
		assertTrue(step.navigationBar.getComponent(1).isEnabled());
		((AbstractButton) step.navigationBar.getComponent(1)).doClick();
		assertNotSame(step, step.getContextHolder().getCurrentPage());
		assertFalse(step.previewPanel.isVisible());
	}

	private static SignatureStepPage signatureStep(String signatureType)
	{
		// Builds a host whose settings report the given signature type and which has no documents,
		// then shows the step page; the plain second page gives the step somewhere to move to.
		DialogPanel.Host host = new DialogPanel.Host(new SignerAppContext(settings(signatureType), null, null, null), null, new SignatureObject(List.of(), null, null, null));
		SignatureStepPage step = new SignatureStepPage();
		host.addPage("step", step);
		host.addPage("next", new DialogPanel() {
			@Override public void onActivate() { }
		});
		host.show("step");
		return step;
	}

	@Test
	void ocspDialogAsksTheSignersResponderAndShowsAValidStatus() throws Exception
	{
		// A one-element array, so the handler lambda reads whichever answer the test stores later.
		byte[][] answer = new byte[1][];
		HttpServer responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The responder reads each request to the end and answers with the current bytes, whatever
		// was asked.
		responder.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, answer[0].length);
			exchange.getResponseBody().write(answer[0]);
			exchange.close();
		});
		responder.start();
		File dir = Files.createTempDirectory("ocsp").toFile();
		try
		{
			String store = new File(dir, "keys.p12").getPath();
			// bc:c marks the first key as a CA. The signer's certificate is then issued from a CSR
			// and carries an OCSP address that points at the local responder.
			keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", store);
			keytool("-genkeypair", "-alias", "signer", "-dname", "CN=Signer", "-keystore", store);
			keytool("-certreq", "-alias", "signer", "-file", dir + "/signer.csr", "-keystore", store);
			keytool("-gencert", "-alias", "ca", "-infile", dir + "/signer.csr", "-outfile", dir + "/signer.cer",
					"-ext", "AIA=ocsp:uri:http://127.0.0.1:" + responder.getAddress().getPort() + "/", "-keystore", store);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new java.io.FileInputStream(store), PkiTestKeys.PASSWORD.toCharArray());
			CertificateParser ca = new CertificateParser(keys.getCertificate("ca").getEncoded(), true);
			CertificateParser signer = new CertificateParser(Files.readAllBytes(new File(dir, "signer.cer").toPath()));
			// The first answer is signed with the CA key and is the one the dialog should accept.
			answer[0] = goodAnswer(ca, (PrivateKey) keys.getKey("ca", PkiTestKeys.PASSWORD.toCharArray()), signer);

			Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
			// The CA is the only trust anchor of the chain validator that the context uses.
			TrustAnchorTable.addTrustAnchor(contents, ca, null, null, null);
			SignerAppContext context = new SignerAppContext(settings("1"), new CertificateChainValidator(new KeyUsageUtils(contents, null, null)),
					new CertificateParser[0], new CertificateParser[0]);
			// An answer that fails the checks is not kept, so the dialog asks again and gets the good one.
			byte[] good = answer[0];
			// This answer is signed with the signer's own key instead of the CA's.
			answer[0] = goodAnswer(ca, (PrivateKey) keys.getKey("signer", PkiTestKeys.PASSWORD.toCharArray()), signer);
			// Validated directly against the context's revocation store, it is rejected with
			// ServiceException.
			assertThrows(ServiceException.class, () -> new OcspValidator(null, new CertificateParser[0], context.getRevocationStore(),
					new CertificateParser[0], 5).validate(signer, ca, true, new OcspResponse(), null, false, null));
			// The good answer is back in place before the dialog asks.
			answer[0] = good;
			SignablePage page = new SignablePage(); // a signature without time stamps
			page.setData("content".getBytes());
			new SecSigner((PrivateKey) keys.getKey("signer", PkiTestKeys.PASSWORD.toCharArray()), new java.security.cert.X509Certificate[] {
					signer.getCertificate()}).sign(new SignablePage[] {page}, null, null, null, null, true);
			EntryReader reader = ReaderFactory.create(page.getSignature(), null, false);
			DialogPanel.Host host = new DialogPanel.Host(context, null, new SignatureObject(List.of(reader), null, null, null));
			SignatureDialog dialog = new SignatureDialog();
			host.addPage("DlgOCSP", dialog);
			host.show("DlgOCSP");
			List<String> texts = new ArrayList<>();
			// Polls every 100 ms for at most 100 rounds, about 10 seconds, until the labels show
			// either of the two result messages.
			for (int i = 0; i < 100 && !texts.contains(Messages.message(92001005)) && !texts.contains(Messages.message(10210009)); i++)
			{
				Thread.sleep(100);
				texts.clear();
				for (Component c : dialog.getComponents())
					if (c instanceof JLabel)
						texts.add(((JLabel) c).getText());
			}
			assertTrue(texts.contains(Messages.message(92001005)), texts.toString());
			// Exactly one response is stored, so the rejected answer added none.
			assertEquals(1, context.getRevocationStore().getAllOcspResponses().length);
		}
		finally
		{
			responder.stop(0);
			// The key store, CSR and certificate files are deleted first, because the directory
			// must be empty before it can be removed.
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	/**
	 * Runs the JDK's keytool from java.home on a PKCS12 store with the test password; key
	 * generation gets RSA with 2048 bits. Output and errors are merged and shown if the exit code
	 * is not 0.
	 */
	private static void keytool(String... args) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(List.of(args));
		command.addAll(List.of("-storetype", "PKCS12", "-storepass", PkiTestKeys.PASSWORD));
		if (args[0].equals("-genkeypair"))
			command.addAll(List.of("-keyalg", "RSA", "-keysize", "2048"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	/**
	 * Builds an OCSP basic response stating GOOD for the signer's certificate, signed with caKey.
	 * The CertID hashes the issuer's name and public key with SHA-1 and carries the signer's
	 * serial, and its algorithm identifier must name that same hash.
	 */
	private static byte[] goodAnswer(CertificateParser ca, PrivateKey caKey, CertificateParser signer) throws Exception
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		OcspSingleStatus single = new OcspSingleStatus();
		single.setCertId(new OcspCertId(new AlgorithmIdentifier(Asn1ObjectId.of("1.3.14.3.2.26"), Asn1Null.INSTANCE),
				sha1.digest(ca.getSubject().getEncoded()), sha1.digest(ca.getPublicKeyBytes()), signer.getSerialNumber()));
		single.setCertStatus(OcspSingleStatus.GOOD);
		single.setThisUpdate(new ASNGeneralizedTime(new Date(), false));
		OcspBasicResponse basic = new OcspBasicResponse(ca, false, new Date(), null, new OcspSingleStatus[] {single}, null, new Sha256Digest());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(caKey);
		// The signature covers only the to-be-signed bytes and uses SHA-256 with RSA, matching the
		// Sha256Digest given to the response.
		signature.update(basic.getTbsBytes());
		basic.setSignature(signature.sign());
		return basic.getEncoded();
	}

	private static Settings settings(String signatureType)
	{
		// Settings that answer only signature.type, return the default for any other key, and
		// ignore writes.
		return new Settings() {
			@Override public String get(String key, String defaultValue) { return "signature.type".equals(key) ? signatureType : defaultValue; }
			@Override public void set(String key, String value) { }
		};
	}
}
