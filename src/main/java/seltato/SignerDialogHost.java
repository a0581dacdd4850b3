package seltato;

import javax.swing.JPanel;

/**
 * Holds the signer of the desktop program and the panels that it shows in the steps: the signer
 * panel while signing and the side panel while the signer's certificates load.
 */
public class SignerDialogHost implements SignatureAssistant
{
	private final SecSigner signer;

	private final JPanel signerPanel = new JPanel();

	private final JPanel sidePanel = new JPanel();

	public SignerDialogHost(SecSigner signer)
	{
		this.signer = signer;
	}

	public SecSigner getSigner()
	{
		return signer;
	}

	public SecSigner getSecSigner()
	{
		return signer;
	}

	public JPanel getSidePanel()
	{
		return sidePanel;
	}

	public JPanel getSignerPanel()
	{
		return signerPanel;
	}

	/** Without a signer of its own, a signature service signs. */
	public boolean isServiceSignature()
	{
		return signer == null;
	}
}
