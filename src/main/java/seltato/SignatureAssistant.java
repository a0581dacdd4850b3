package seltato;

import javax.swing.JPanel;

/**
 * What a signing page asks of the signer: the signer itself, the panel that it shows while signing,
 * and whether a signature service signs in its place.
 */
public interface SignatureAssistant
{
	SecSigner getSigner();

	JPanel getSignerPanel();

	boolean isServiceSignature();
}
