/*
 * The signing client's panels are driven without a display against temporary folders. Scanned
 * dossier folders are read and signed with detached CMS signatures and a signed protocol file, and
 * every output is checked with ReaderFactory. start wires a ClientContext, holding settings and an
 * in-memory signer, into Scanner, Check and Sign steps. Its Check step only counts down a latch
 * when shown, so a test can tell when the flow reached it. The login tests run a SecPkiLoginServer
 * and poll through SecPkiLoginClient until an account appears, because the panels do their work in
 * the background; every wait is bounded polling on files, buttons or the latch.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignerPanelsTest
{
	/**
	 * JUnit supplies a new temporary folder to each test, so scanner folders and settings files
	 * never carry over between tests.
	 */
	@TempDir
	File dir;

	/**
	 * An instance field, so under JUnit's default per-method lifecycle each test gets its own
	 * one-shot latch, which the anonymous Check panels count down when shown.
	 */
	private final CountDownLatch checkEntered = new CountDownLatch(1);

	private ScannerPanel start(File scanner) throws Exception
	{
		PkiTestKeys keys = new PkiTestKeys("CN=Signer", "KeyUsage=digitalSignature");
		LoginSettings settings = new LoginSettings(new File(dir, "signer.properties"));
		settings.set("scanner.path", scanner.getPath());
		// With this set, stopAndScan alone leads to the signature files the first test checks,
		// with no further click.
		settings.set("sign.immediately", "true");
		settings.set("sign.purpose", "Akte");
		settings.set("sign.input.streams", "true"); // pages from streams, the protocol from memory
		settings.set("statistics.file", new File(dir, "statistics.csv").getPath());
		ClientContext context = new ClientContext(settings,
				new SignerDialogHost(new SecSigner(keys.privateKey, new X509Certificate[] {keys.certificate})));
		ScannerPanel panel = new ScannerPanel();
		// The step names are the keys showStep uses; the flagged-dossier test expects the flow to
		// move from Scanner to Check.
		context.addStep("Scanner", panel);
		context.addStep("Check", new BaseSignPanel()
		{
			@Override
			public void onShow()
			{
				checkEntered.countDown();
			}
		});
		context.addStep("Sign", new SignDossierPanel());
		context.showStep("Scanner");
		return panel;
	}

	private static void write(File file, String text) throws Exception
	{
		// Parent folders are created first because dossier folders such as 0001 do not exist yet.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static void assertSigned(File signature, byte[] content) throws Exception
	{
		EntryReader reader = ReaderFactory.create(Files.readAllBytes(signature.toPath()), null, false);
		// Both checks are needed: the first shows the signature covers these bytes, and the second
		// shows that verification really depends on them.
		assertTrue(reader.verifyWithData(0, content, null, false, null), signature.getName());
		assertFalse(reader.verifyWithData(0, "other".getBytes(), null, false, null));
	}

	@Test
	void scannedDossiersAreSignedWithProtocolAndDetachedSignatures() throws Exception
	{
		File scanner = new File(dir, "scanner");
		write(new File(scanner, "0001/a.tif"), "page a");
		write(new File(scanner, "0001/b.tif"), "page b");
		write(new File(scanner, "0002/c.tif"), "page c");
		start(scanner).stopAndScan();
		File statistics = new File(dir, "statistics.csv");
		// the file is created before its line is written, so wait for the whole line
		for (int i = 0; i < 300 && !(statistics.isFile() && Files.readString(statistics.toPath()).endsWith(System.lineSeparator())); i++)
			Thread.sleep(100);
		// The line is trimmed of its separator and split on semicolons. The fifth and sixth fields
		// must read 2 and 5 for this run of two dossiers holding three pages.
		String[] stats = Files.readString(statistics.toPath()).trim().split(";");
		assertEquals("2", stats[4]);
		assertEquals("5", stats[5]);

		File protocol = new File(scanner, "0001/signaturprotokoll.txt");
		String text = Files.readString(protocol.toPath());
		// Protocol lines end in CRLF on every platform. They open with the dossier number, the
		// page count and the purpose set in start.
		assertTrue(text.startsWith("vorgangsnummer=0001\r\nanzahlseiten=2\r\nsignaturzweck=Akte\r\n"), text);
		// The protocol lists each page by file name with the hex SHA-256 of its content; here that
		// content is "page a".
		String hash = HexEncoder.encode(MessageDigest.getInstance("SHA-256").digest("page a".getBytes()));
		assertTrue(text.contains("a.tif=" + hash + "\r\n"), text);
		// The protocol signature is checked against the file as it was written, so any later
		// change to the text would fail it.
		assertSigned(new File(scanner, "0001/signaturprotokoll.pkcs7"), Files.readAllBytes(protocol.toPath()));
		assertSigned(new File(scanner, "0001/a.pkcs7"), "page a".getBytes());
		assertSigned(new File(scanner, "0002/c.pkcs7"), "page c".getBytes());

		// signed dossiers count as warnings on the next scan
		ClientContext context = new ClientContext(new LoginSettings(new File(dir, "none")), null);
		// A second context, with settings from a missing file and no signer host, is enough for
		// readDossiers. Now no dossier is OK, both count as warnings, and the amount is 3.
		DossierScanResult rescan = context.readDossiers(scanner);
		assertEquals(0, rescan.getOkCount());
		assertEquals(2, rescan.getWarningCount());
		assertEquals(3, rescan.getAmount());
	}

	@Test
	void aFlaggedDossierGoesToTheCheckStepInsteadOfSigning() throws Exception
	{
		File scanner = new File(dir, "scanner");
		write(new File(scanner, "0001/a.tif"), "page a");
		// An empty page file and an empty folder are each expected to flag their dossier, which
		// leaves 0001 as the only OK one.
		write(new File(scanner, "0002/empty.tif"), "");
		new File(scanner, "0003").mkdirs();
		ScannerPanel panel = start(scanner);
		DossierScanResult scan = new ClientContext(new LoginSettings(new File(dir, "none")), null).readDossiers(scanner);
		assertEquals(1, scan.getOkCount());
		// The indexes assume the dossiers come back in folder-name order: index 1 is 0002 and
		// index 2 is 0003.
		assertTrue(scan.getDossiers()[1].isFlagged() && scan.getDossiers()[2].isFlagged());
		panel.stopAndScan();
		// If the flow went to Sign instead, the latch would not open within 30 seconds. The
		// missing a.pkcs7 shows the OK dossier was not signed either.
		assertTrue(checkEntered.await(30, TimeUnit.SECONDS));
		assertFalse(new File(scanner, "0001/a.pkcs7").exists());
	}

	@Test
	void attributeCertificateLoginChecksTheCertificateOnlineAndContinues() throws Exception
	{
		// The server is stopped in finally, so a failing assertion cannot leave it running for
		// later tests.
		SecPkiLoginServer pki = new SecPkiLoginServer(0);
		try
		{
			// This certificate is registered with the server through addUser before the login step
			// is shown.
			PkiTestKeys keys = new PkiTestKeys("CN=Login", "1.3.6.1.4.1.99999.1=0500");
			pki.addUser(keys.certificate.getEncoded());
			LoginSettings settings = new LoginSettings(new File(dir, "login.properties"));
			settings.set("secpki.url", "http://127.0.0.1:" + pki.getPort());
			// With auto continue set, the login step moves on by itself, and the Check panel's
			// latch records that it did.
			settings.set("login.auto.continue", "true");
			ClientContext context = new ClientContext(settings,
					new SignerDialogHost(new SecSigner(keys.privateKey, new X509Certificate[] {keys.certificate})));
			context.addStep("Login", new AttributeCertPanel(true));
			context.addStep("Check", new BaseSignPanel()
			{
				@Override
				public void onShow()
				{
					checkEntered.countDown();
				}
			});
			context.showStep("Login");
			assertTrue(checkEntered.await(30, TimeUnit.SECONDS));
		}
		finally
		{
			pki.stop();
		}
	}

	@Test
	void aStandardAttributeCertificateIsLoadedAndContinueCreatesTheAccount() throws Exception
	{
		SecPkiLoginServer pki = new SecPkiLoginServer(0);
		try
		{
			PkiTestKeys keys = new PkiTestKeys("CN=Login,GIVENNAME=Anna");
			CertificateParser login = new CertificateParser(keys.certificate.getEncoded());
			SecPkiLoginClient client = new SecPkiLoginClient("http://127.0.0.1:" + pki.getPort());
			// The attribute certificate is stored on the server before the login step is shown, so
			// the panel's check can find it.
			client.storeAttributeCertificate(new AttributeCertificate(new ByteArrayInputStream(attributeCertificate(login))));
			LoginSettings settings = new LoginSettings(new File(dir, "login.properties"));
			settings.set("secpki.url", "http://127.0.0.1:" + pki.getPort());
			settings.set("login.attribute.cert.mandatory", "true");
			ClientContext context = new ClientContext(settings,
					new SignerDialogHost(new SecSigner(keys.privateKey, new X509Certificate[] {keys.certificate})));
			AttributeCertPanel panel = new AttributeCertPanel(true);
			context.addStep("Login", panel);
			context.showStep("Login");
			// Continue is enabled by the background check; polling gives up after about 30
			// seconds.
			for (int i = 0; i < 300 && !panel.getContinueButton().isEnabled(); i++)
				Thread.sleep(100);
			Thread.sleep(500); // the check sets the new account flag after enabling Continue
			try
			{
				panel.onContinue(null);
			}
			catch (java.awt.HeadlessException e)
			{
				// the message box that reports the new account needs a display
			}
			// The account id is fetched fresh from the server. A non-null value shows the account
			// exists even though the message box could not open.
			assertNotNull(client.verifyCertificate(login).getCertCheckResult().getPKIUserId());
		}
		finally
		{
			pki.stop();
		}
	}

	@Test
	void autoContinueCreatesTheAccountOfAnUnknownCertificate() throws Exception
	{
		SecPkiLoginServer pki = new SecPkiLoginServer(0);
		try
		{
			// This certificate is never added to the server, so the login meets an unknown
			// certificate.
			PkiTestKeys keys = new PkiTestKeys("CN=Login", "1.3.6.1.4.1.99999.1=0500");
			CertificateParser login = new CertificateParser(keys.certificate.getEncoded());
			SecPkiLoginClient client = new SecPkiLoginClient("http://127.0.0.1:" + pki.getPort());
			LoginSettings settings = new LoginSettings(new File(dir, "login.properties"));
			settings.set("secpki.url", "http://127.0.0.1:" + pki.getPort());
			settings.set("login.auto.continue", "true");
			ClientContext context = new ClientContext(settings,
					new SignerDialogHost(new SecSigner(keys.privateKey, new X509Certificate[] {keys.certificate})));
			context.addStep("Login", new AttributeCertPanel(true));
			context.showStep("Login");
			Long account = null;
			// Polls the server every 100 ms, for at most about 10 seconds, until the new account's
			// id comes back.
			for (int i = 0; i < 100 && account == null; i++)
			{
				Thread.sleep(100);
				account = client.verifyCertificate(login).getCertCheckResult().getPKIUserId();
			}
			assertNotNull(account);
		}
		finally
		{
			pki.stop();
		}
	}

	/** An RFC 5755 attribute certificate of the login certificate's subject, its issuer in the v2Form. */
	private static byte[] attributeCertificate(CertificateParser holder) throws Exception
	{
		// The fields, in order: version 1; the holder, named by its subject as a directoryName [4]
		// inside entityName [1]; the issuer, named by the holder's issuer inside v2Form; the
		// signature algorithm; serial 7; a validity from now until 86400000 ms, one day, later;
		// and an empty attribute sequence.
		AsnSequence info = sequence(new Asn1Integer(1),
				sequence(new Asn1TaggedObject(sequence(new Asn1TaggedObject(holder.getSubject(), 4, false)), 1, true)),
				new Asn1TaggedObject(sequence(sequence(new Asn1TaggedObject(holder.getIssuer(), 4, false))), 0, true),
				sequence(Asn1ObjectId.of("1.2.840.113549.1.1.11")), new Asn1Integer(7),
				sequence(new ASNGeneralizedTime(new Date(), false), new ASNGeneralizedTime(new Date(System.currentTimeMillis() + 86400000L), false)),
				sequence());
		// The outer sequence holds the info, the algorithm again, and a one-byte bit string in the
		// signature position.
		return sequence(info, sequence(Asn1ObjectId.of("1.2.840.113549.1.1.11")), new BitStringValue(new byte[] {0})).getEncoded();
	}

	private static AsnSequence sequence(Asn1Object... elements)
	{
		// Every helper sequence is built with the true flag. Called with no elements, it gives the
		// empty attribute sequence.
		AsnSequence sequence = new AsnSequence(true);
		for (Asn1Object element : elements)
			sequence.add(element);
		return sequence;
	}

	@Test
	void massSignatureSignsEachDocumentsPagesAndItsProtocol() throws Exception
	{
		File scanner = new File(dir, "scanner");
		write(new File(scanner, "0001/a.tif"), "page a");
		write(new File(scanner, "0001/b.tif"), "page b");
		write(new File(scanner, "0002/c.tif"), "page c");
		PkiTestKeys keys = new PkiTestKeys("CN=Signer", "KeyUsage=digitalSignature");
		LoginSettings settings = new LoginSettings(new File(dir, "signer.properties"));
		settings.set("sign.purpose", "Archiv");
		ClientContext context = new ClientContext(settings,
				new SignerDialogHost(new SecSigner(keys.privateKey, new X509Certificate[] {keys.certificate})));
		// The dossiers are read and handed to the context before the page is shown, so the page
		// works on this list.
		context.setDossiers(context.readDossiers(scanner).getDossiers());
		DialogPanel.Host host = new DialogPanel.Host(null, null, null);
		host.setClientContext(context);
		SignGivenDocsPage page = new SignGivenDocsPage();
		host.addPage("Massensignatur", page);
		host.show("Massensignatur");
		// Nothing is signed before the start button is clicked.
		assertFalse(new File(scanner, "0001/a.pkcs7").exists());
		// The first ImageButton found by a depth-first search is taken as the start button.
		ImageButton start = find(page, ImageButton.class);
		start.doClick();
		// The second dossier's protocol signature is waited for as the last output; the loop gives
		// up after about 30 seconds.
		File lastProtocolSignature = new File(scanner, "0002/signatureprotocol.pkcs7");
		for (int i = 0; i < 300 && !lastProtocolSignature.isFile(); i++)
			Thread.sleep(100);

		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		// Here each page signature is checked against the SHA-256 digest of the page, not against
		// its bytes as in the scanner test.
		assertSigned(new File(scanner, "0001/a.pkcs7"), sha256.digest("page a".getBytes()));
		assertSigned(new File(scanner, "0001/b.pkcs7"), sha256.digest("page b".getBytes()));
		assertSigned(new File(scanner, "0002/c.pkcs7"), sha256.digest("page c".getBytes()));
		File protocol = new File(scanner, "0001/signatureprotocol.txt");
		String text = Files.readString(protocol.toPath());
		// This protocol has no dossier-number line and adds the hash method after the purpose.
		assertTrue(text.startsWith("anzahlseiten=2\r\nsignaturzweck=Archiv\r\nhashverfahren=SHA-256\r\n"), text);
		assertTrue(text.contains("b.tif=" + HexEncoder.encode(sha256.digest("page b".getBytes())) + "\r\n"), text);
		assertSigned(new File(scanner, "0001/signatureprotocol.pkcs7"), Files.readAllBytes(protocol.toPath()));
		assertSigned(lastProtocolSignature, Files.readAllBytes(new File(scanner, "0002/signatureprotocol.txt").toPath()));
	}

	private static <T> T find(java.awt.Container container, Class<T> type)
	{
		// Depth-first search over the AWT tree. A matching child container is searched twice, once
		// to test and once to return, and null comes back when nothing matches.
		for (java.awt.Component c : container.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof java.awt.Container && find((java.awt.Container) c, type) != null)
				return find((java.awt.Container) c, type);
		}
		return null;
	}
}
