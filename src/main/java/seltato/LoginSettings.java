package seltato;

import java.io.File;
import java.io.IOException;

/**
 * The settings of the dossier signer and its login, read from a properties file.
 */
public class LoginSettings extends SettingsStore
{
	public LoginSettings(File file) throws IOException
	{
		super(file);
	}

	/** Whether file pages are signed from streams instead of memory. */
	public boolean isUseInputStreams()
	{
		return getBoolean("sign.input.streams", false);
	}

	/** Whether the session is inactive while signing. */
	public boolean isLockSession()
	{
		return getBoolean("sign.lock.session", true);
	}

	public boolean isShowDetails()
	{
		return getBoolean("show.details", false);
	}

	/** The time that signing one page takes, for the estimate. */
	public int getMillisPerPage()
	{
		return getInt("sign.millis.per.page", 1000);
	}

	/** Whether the lines of the signature protocol end in LF instead of CR LF. */
	public boolean isUnixNewline()
	{
		return getBoolean("protocol.unix.newline", false);
	}

	public String getPurpose()
	{
		return get("sign.purpose", "");
	}

	public boolean isCreateMultipleSignatures()
	{
		return getBoolean("sign.multiple", false);
	}

	/** Whether signing starts as soon as the dossiers are loaded. */
	public boolean isSignImmediately()
	{
		return getBoolean("sign.immediately", false);
	}

	/** Whether a signature file is written under a temporary name and then moved. */
	public boolean isWriteTemp()
	{
		return getBoolean("sign.write.temp", true);
	}

	/** Whether the login needs an attribute certificate beside the signer's certificate. */
	public boolean isAttributeCertMandatory()
	{
		return getBoolean("login.attribute.cert.mandatory", false);
	}

	/** Whether the login step continues by itself once it may. */
	public boolean isAutoContinue()
	{
		return getBoolean("login.auto.continue", false);
	}

	/** Whether the login certificate is checked online at the SecPKI server. */
	public boolean isCertCheckEnabled()
	{
		return getBoolean("login.cert.check", true);
	}

	/** The dossier count chosen last. */
	public int getDossierCount()
	{
		return getInt("scanner.dossier.count", 25);
	}

	public String getDossierCountOptions()
	{
		return get("scanner.dossier.count.options", "10,25,50,100");
	}

	public int getRefreshSeconds()
	{
		return getInt("scanner.refresh.seconds", 10);
	}

	/** The time that signing one page takes, for the estimate of the mass signature. */
	public int getSignTimePerPage()
	{
		return getMillisPerPage();
	}

	/** Whether the mass signature's signer is a smart card, whose connection checks pause while it signs. */
	public boolean isSmartCardUsed()
	{
		return getBoolean("sign.smartcard", false);
	}

	/** Whether each document of the mass signature gets a signed signature protocol. */
	public boolean isSignatureProtocolEnabled()
	{
		return getBoolean("sign.protocol", true);
	}

	public String getHashAlgorithm()
	{
		return get("sign.hash.algorithm", "SHA-256");
	}

	public boolean isSignerCertIncluded()
	{
		return getBoolean("sign.include.certificate", true);
	}

	/** Whether the document's hash is written instead of its signature (.sha256 files). */
	public boolean isReturnDocHashInsteadOfSig()
	{
		return getBoolean("sign.return.hash", false);
	}

	public boolean isWriteOrsFile()
	{
		return getBoolean("sign.write.ors", false);
	}

	/** Whether a PDF page gets its signature included into it. */
	public boolean isSigIncludedIntoPdf()
	{
		return getBoolean("sign.pdf.included", false);
	}

	public boolean isCloseOnError()
	{
		return getBoolean("sign.close.on.error", false);
	}

	/** The seconds to wait before the mass signature may start. */
	public int getWaitTime()
	{
		return getInt("sign.wait.seconds", 0);
	}

	/** Whether the mass signature starts as soon as its documents are loaded. */
	public boolean isAutoStart()
	{
		return getBoolean("sign.auto.start", false);
	}

	/** The status shown when a signature service fails; unset, its error is shown. */
	public String getSignatureStatus()
	{
		return get("sign.error.status", null);
	}

	/** Whether the signed documents are stored back where they came from. */
	public boolean isStoreInArchive()
	{
		return getBoolean("sign.store.documents", false);
	}

	public String getDocumentFileExtension()
	{
		return get("sign.document.extension", ".sig");
	}

	public String getOrsFileExtension()
	{
		return get("sign.ors.extension", ".ors");
	}

	/** The directory that gets a copy of the signed pages and the hash check; unset, none. */
	public String getOutputDirectory()
	{
		return get("sign.output.directory", null);
	}

	public boolean isCloseWhenFinished()
	{
		return getBoolean("sign.close.when.finished", false);
	}
}
