/*
 * Carries the outcome of checking a signature and its certificate: a status code and messages, the
 * certificate bytes and issuer, the signature's place in a PDF, the signing time, a verification
 * report as text and as PDF, and a set of yes/no findings. It implements Serializable directly
 * rather than extending Entity, so it has no defAttributes list. Each is* method turns its Boolean
 * field into a primitive and reads null as false. Several fields have getters but no setters.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.DistinguishedName;

public class CertificateCheckResult implements java.io.Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private Long certStatChkTypeId;
	/**
	 * An Integer code whose values are not defined in this class; certStatusCheckMsg and
	 * certStatusErrorMsg carry text beside it.
	 */
	private Integer certStatus;
	private String certStatusCheckMsg;
	private String certStatusErrorMsg;
	/**
	 * The getter and setter pass the array reference itself, with no copy, so changing the array
	 * changes the result.
	 */
	private byte[] certificate;
	private DistinguishedName issuer;
	/**
	 * The field starts with a lowercase p, so its accessors are getPKIUserId and setPKIUserId.
	 */
	private Long pKIUserId;
	/**
	 * pageIndex, pdfDocumentVersion and signatureRect have getters but no setters here, so they
	 * stay null in an object filled only through this class's setters.
	 */
	private Integer pageIndex;
	private String pdfDocumentVersion;
	private String signatureRect;
	private String signersName;
	private Date signingTime;
	private String verificationReport;
	private byte[] verificationReportPdf;
	/**
	 * The findings are held as Boolean wrappers, but each is* getter maps both null and FALSE to
	 * false, so callers cannot tell a finding that was never set from one set to false.
	 */
	private Boolean certChainFoundInSig;
	private Boolean documentHashMatchesSignature;
	/**
	 * From eidasTrustedListUsed to visibleContentChanged, every finding except
	 * signatureContainsTimestamp has an is* getter but no setter.
	 */
	private Boolean eidasTrustedListUsed;
	private Boolean ocspRespFromSigUsed;
	private Boolean privKeyInQualifiedSignatureCreationDevice;
	private Boolean qualified;
	private Boolean refersToAllDocVersions;
	private Boolean seal;
	private Boolean signatureContainsTimestamp;
	private Boolean signingTimeBasedOnTimestamp;
	private Boolean timestampOnly;
	private Boolean visibleContentChanged;

	public Long getCertStatChkTypeId()
	{
		return certStatChkTypeId;
	}

	public Integer getCertStatus()
	{
		return certStatus;
	}

	public String getCertStatusCheckMsg()
	{
		return certStatusCheckMsg;
	}

	public String getCertStatusErrorMsg()
	{
		return certStatusErrorMsg;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public DistinguishedName getIssuer()
	{
		return issuer;
	}

	public Long getPKIUserId()
	{
		return pKIUserId;
	}

	public Integer getPageIndex()
	{
		return pageIndex;
	}

	public String getPdfDocumentVersion()
	{
		return pdfDocumentVersion;
	}

	public String getSignatureRect()
	{
		return signatureRect;
	}

	public String getSignersName()
	{
		return signersName;
	}

	public Date getSigningTime()
	{
		return signingTime;
	}

	public String getVerificationReport()
	{
		return verificationReport;
	}

	public byte[] getVerificationReportPdf()
	{
		return verificationReportPdf;
	}

	/**
	 * For example, a result whose certChainFoundInSig was never set returns false here, the same
	 * as one set to Boolean.FALSE.
	 */
	public boolean isCertChainFoundInSig()
	{
		return Boolean.TRUE.equals(certChainFoundInSig);
	}

	public boolean isDocumentHashMatchesSignature()
	{
		return Boolean.TRUE.equals(documentHashMatchesSignature);
	}

	public boolean isEidasTrustedListUsed()
	{
		return Boolean.TRUE.equals(eidasTrustedListUsed);
	}

	public boolean isOcspRespFromSigUsed()
	{
		return Boolean.TRUE.equals(ocspRespFromSigUsed);
	}

	public boolean isPrivKeyInQualifiedSignatureCreationDevice()
	{
		return Boolean.TRUE.equals(privKeyInQualifiedSignatureCreationDevice);
	}

	public boolean isQualified()
	{
		return Boolean.TRUE.equals(qualified);
	}

	public boolean isRefersToAllDocVersions()
	{
		return Boolean.TRUE.equals(refersToAllDocVersions);
	}

	public boolean isSeal()
	{
		return Boolean.TRUE.equals(seal);
	}

	public boolean isSignatureContainsTimestamp()
	{
		return Boolean.TRUE.equals(signatureContainsTimestamp);
	}

	public boolean isSigningTimeBasedOnTimestamp()
	{
		return Boolean.TRUE.equals(signingTimeBasedOnTimestamp);
	}

	public boolean isTimestampOnly()
	{
		return Boolean.TRUE.equals(timestampOnly);
	}

	public boolean isVisibleContentChanged()
	{
		return Boolean.TRUE.equals(visibleContentChanged);
	}

	public void setCertStatChkTypeId(Long certStatChkTypeId)
	{
		this.certStatChkTypeId = certStatChkTypeId;
	}

	public void setCertStatusCheckMsg(String certStatusCheckMsg)
	{
		this.certStatusCheckMsg = certStatusCheckMsg;
	}

	public void setPKIUserId(Long pKIUserId)
	{
		this.pKIUserId = pKIUserId;
	}

	public void setCertStatus(Integer certStatus)
	{
		this.certStatus = certStatus;
	}

	public void setCertStatusErrorMsg(String certStatusErrorMsg)
	{
		this.certStatusErrorMsg = certStatusErrorMsg;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	public void setIssuer(DistinguishedName issuer)
	{
		this.issuer = issuer;
	}

	public void setSignersName(String signersName)
	{
		this.signersName = signersName;
	}

	public void setSigningTime(Date signingTime)
	{
		this.signingTime = signingTime;
	}

	public void setVerificationReport(String verificationReport)
	{
		this.verificationReport = verificationReport;
	}

	/**
	 * Stores the PDF report bytes by reference; it is independent of the text report that
	 * setVerificationReport sets.
	 */
	public void setVerificationReportPdf(byte[] verificationReportPdf)
	{
		this.verificationReportPdf = verificationReportPdf;
	}

	/**
	 * Takes the wrapper, so a null passed in is stored and later read back as false by
	 * isCertChainFoundInSig.
	 */
	public void setCertChainFoundInSig(Boolean certChainFoundInSig)
	{
		this.certChainFoundInSig = certChainFoundInSig;
	}

	public void setDocumentHashMatchesSignature(Boolean documentHashMatchesSignature)
	{
		this.documentHashMatchesSignature = documentHashMatchesSignature;
	}

	public void setSignatureContainsTimestamp(Boolean signatureContainsTimestamp)
	{
		this.signatureContainsTimestamp = signatureContainsTimestamp;
	}
}
