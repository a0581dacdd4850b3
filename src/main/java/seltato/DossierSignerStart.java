package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the dossier signer: the scanner step, then the sign step, in a window of its own. The
 * signature key is the first key of a PKCS#12 soft key; the settings are read from
 * ./signer.properties (scanner.path, statistics.file, sign.* and scanner.* keys). With --mass it
 * opens the mass signature wizard on the dossiers of the scanner folder instead.
 */
public final class DossierSignerStart
{
	private DossierSignerStart()
	{
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2 && !(args.length == 3 && args[2].equals("--mass")))
		{
			System.err.println("Usage: DossierSignerStart <soft key .p12> <password> [--mass]");
			System.exit(2);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0]))
		{
			store.load(in, args[1].toCharArray());
		}
		String alias = store.aliases().nextElement();
		PrivateKey key = (PrivateKey) store.getKey(alias, args[1].toCharArray());
		Certificate[] chain = store.getCertificateChain(alias);
		LoginSettings settings = new LoginSettings(new File("signer.properties"));
		ClientContext context = new ClientContext(settings, new SignerDialogHost(
				new SecSigner(key, Arrays.copyOf(chain, chain.length, X509Certificate[].class))));
		if (args.length == 3)
		{
			context.prepareScan();
			context.setDossiers(context.readDossiers(context.getDirectory()).getDossiers());
			SwingUtilities.invokeLater(() -> {
				DialogPanel.Host host = new DialogPanel.Host(null, null, null);
				host.setClientContext(context);
				host.addPage("Massensignatur", new SignGivenDocsPage());
				host.show("Massensignatur");
			});
			return;
		}
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Dossier signer");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(850, 780);
			frame.setContentPane(context.getStepPanel());
			frame.setVisible(true);
			context.addStep("Scanner", new ScannerPanel());
			context.addStep("Sign", new SignDossierPanel());
			context.showStep("Scanner");
		});
	}
}
