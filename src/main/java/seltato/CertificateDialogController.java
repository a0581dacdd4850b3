package seltato;

import java.util.List;

/**
 * The data of the certificate dialogs: the signatures whose certificates are listed, and the
 * certificate chosen there, which the OCSP dialog then checks.
 */
public class CertificateDialogController extends SignatureObject
{
	public CertificateDialogController(List<EntryReader> signatures)
	{
		super(signatures, null, null, null);
	}

	/** Chooses the certificate whose details the next dialog shows and checks. */
	public void showDetails(Certificate certificate)
	{
		signerCertificate = certificate;
	}
}
