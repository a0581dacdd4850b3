package seltato;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Start of the signer's OCSP check: opens the check of a certificate in a dialog over a window of
 * its own. Arguments: the certificate file (DER), then the files of the trusted CA certificates;
 * the settings are read from signer.properties in the working directory.
 */
public final class SignerStart
{
	private SignerStart()
	{
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: SignerStart <certificate> [<trusted CA certificate> ...]");
			System.exit(2);
		}
		CertificateParser certificate = new CertificateParser(Files.readAllBytes(new File(args[0]).toPath()));
		Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
		for (int i = 1; i < args.length; i++)
			TrustAnchorTable.addTrustAnchor(contents, new CertificateParser(Files.readAllBytes(new File(args[i]).toPath()), true), null, null, null);
		SignerAppContext context = new SignerAppContext(new SettingsStore(new File("signer.properties")),
				new CertificateChainValidator(new KeyUsageUtils(contents, null, null)), new CertificateParser[0], new CertificateParser[0]);
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("SecSigner");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(300, 80);
			frame.setVisible(true);
			DialogPanel.Host host = new DialogPanel.Host(context, frame,
					new SignatureObject(List.of(), new CertificateParser[] {certificate}, null, null));
			host.addPage("DlgOCSP", new SignatureDialog());
			host.show("DlgOCSP");
		});
	}
}
