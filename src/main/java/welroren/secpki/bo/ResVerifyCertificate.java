/*
 * Carries the result of a certificate check as three values fixed at construction: an int status
 * code, a message and a CertificateCheckResult, each readable only through its getter.
 */
package welroren.secpki.bo;

/**
 * The SecPKI server's answer to a certificate check: status code (0 = done), message and result.
 */
public class ResVerifyCertificate implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	private final String statusMsg;

	private final CertificateCheckResult certCheckResult;

	/**
	 * Stores each argument as given with no checks, so the message and result may be null; the
	 * fields are final, so changing any value takes a new instance.
	 */
	public ResVerifyCertificate(int statusCode, String statusMsg, CertificateCheckResult certCheckResult)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
		this.certCheckResult = certCheckResult;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}

	public CertificateCheckResult getCertCheckResult()
	{
		return certCheckResult;
	}
}
