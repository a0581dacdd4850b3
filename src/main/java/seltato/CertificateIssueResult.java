package seltato;

/**
 * Where a soft key prepared for a certificate to issue is kept: the key store's name, password and
 * directory.
 */
public class CertificateIssueResult {

	private final String softKeystoreName;
	private final String softKeystorePassword;
	private final String softKeystoreDir;

	public CertificateIssueResult(String softKeystoreName, String softKeystorePassword, String softKeystoreDir) {
		this.softKeystoreName = softKeystoreName;
		this.softKeystorePassword = softKeystorePassword;
		this.softKeystoreDir = softKeystoreDir;
	}

	public String getSoftKeystoreName() {
		return softKeystoreName;
	}

	public String getSoftKeystorePassword() {
		return softKeystorePassword;
	}

	public String getSoftKeystoreDir() {
		return softKeystoreDir;
	}
}
