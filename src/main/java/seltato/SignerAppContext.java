package seltato;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.swing.JFileChooser;

/**
 * The context of the signer's dialogs: their settings, layout and the factory of their message
 * boxes, and what the OCSP checks use: the chain validator, the network settings, the answers had
 * before and the responder certificates known here.
 */
public class SignerAppContext
{
	private final Settings settings;
	private final LayoutMetrics layoutSettings = new Skin().getLayoutMetrics();
	private final CertificateChainValidator chainValidator;
	private final CertificateParser[] responderCertificates;
	private final CertificateParser[] trustedResponders;
	private final ConnectionSettings networkConfig = new ConnectionSettings(new SecureRandom());
	private final OcspResponseCache revocationStore = new OcspResponseCache();

	/**
	 * @param chainValidator validates the certificate chains, with the CA certificates known here
	 * @param responderCertificates certificates of delegated OCSP responders beside those in the answers
	 * @param trustedResponders OCSP responders whose answers are trusted as they are
	 */
	public SignerAppContext(Settings settings, CertificateChainValidator chainValidator, CertificateParser[] responderCertificates,
			CertificateParser[] trustedResponders)
	{
		this.settings = settings;
		this.chainValidator = chainValidator;
		this.responderCertificates = responderCertificates;
		this.trustedResponders = trustedResponders;
	}

	public CertificateChainValidator getChainValidator()
	{
		return chainValidator;
	}

	/** Whether a timestamp's chain is validated leniently. */
	public boolean isLenientValidation()
	{
		return Boolean.parseBoolean(settings.get("validation.lenient", "false"));
	}

	public ConnectionSettings getNetworkConfig()
	{
		return networkConfig;
	}

	public CertificateParser[] getCertStore()
	{
		return responderCertificates;
	}

	public OcspResponseCache getRevocationStore()
	{
		return revocationStore;
	}

	public CertificateParser[] getTrustAnchors()
	{
		return trustedResponders;
	}

	/** The seconds to wait for a server. */
	public int getTimeout()
	{
		return Integer.parseInt(settings.get("network.timeout", "30"));
	}

	/** Asks for a file, the preset name proposed, and writes the data to it. */
	public void saveFile(byte[] data, Component parent, String presetFilename) throws IOException
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(presetFilename));
		if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			Files.write(chooser.getSelectedFile().toPath(), data);
	}

	public Settings getSettings()
	{
		return settings;
	}

	public LayoutMetrics getLayoutSettings()
	{
		return layoutSettings;
	}

	/** Creates the message boxes of the dialogs. */
	public static class Dialogs
	{
		public MessageDialog createErrorDialog(Window owner, String text)
		{
			MessageDialog dialog = new MessageDialog(owner, text);
			dialog.setTitle(Messages.message(90000013));
			return dialog;
		}
	}

	private final Dialogs dialogs = new Dialogs();

	public Dialogs getDialogs()
	{
		return dialogs;
	}
}
