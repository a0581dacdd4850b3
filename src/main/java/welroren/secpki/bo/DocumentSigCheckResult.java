/*
 * Serializable result of checking document signatures: an overall verdict, a PDF report over all
 * of them and a CertificateCheckResult array for the signers.
 */
package welroren.secpki.bo;

public class DocumentSigCheckResult implements java.io.Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private byte[] augmentedSignature;
	private byte[] overAllVverificationReportPdf;
	private CertificateCheckResult[] signerCertCheckResults;
	/**
	 * Boxed so that an unset verdict stays null; isValid reads null as false, so a result never
	 * marked valid counts as invalid.
	 */
	private Boolean valid;

	public byte[] getAugmentedSignature()
	{
		return augmentedSignature;
	}

	public byte[] getOverAllVverificationReportPdf()
	{
		return overAllVverificationReportPdf;
	}

	public CertificateCheckResult[] getSignerCertCheckResults()
	{
		return signerCertCheckResults;
	}

	public boolean isValid()
	{
		return Boolean.TRUE.equals(valid);
	}

	public void setSignerCertCheckResults(CertificateCheckResult[] signerCertCheckResults)
	{
		this.signerCertCheckResults = signerCertCheckResults;
	}

	public void setValid(Boolean valid)
	{
		this.valid = valid;
	}

	public void setOverAllVverificationReportPdf(byte[] overAllVverificationReportPdf)
	{
		this.overAllVverificationReportPdf = overAllVverificationReportPdf;
	}
}
