/*
 * Collects the options of one signature verification request and the DocumentSig entries to
 * verify, as a Serializable value with no behaviour of its own. Every option is boxed, so each can
 * stay null, meaning not set, apart from true or false; setters store values as given and the few
 * getters return them unchanged, null included. The options cover which certificate and CA
 * requirements apply, which reports and PDFs to produce and in what language, what to store and
 * return, and the signed data type.
 */
package welroren.secpki.bo;

public class ReqVerifySignature implements java.io.Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean allowPseudonym;
	private Boolean checkPermissionToSign;
	/**
	 * The documents and signatures to verify; the array is kept as passed, so a caller that
	 * changes it afterwards changes the request.
	 */
	private DocumentSig[] documentSig;
	private Boolean enableSignatureEvidencePreservation;
	private Boolean enforceAlgSuitability;
	private Boolean generateOverallVerifyReportPDF;
	private Boolean generateVerifyReports;
	private Boolean generateVerifyReportsPDF;
	private Boolean requireKnownCA;
	private Boolean requireNonRepudiationFlag;
	private Boolean requirePrivKeyInQualifiedSignatureCreationDevice;
	private Boolean requireQualifiedCert;
	private Boolean requireTrustedCA;
	private Boolean returnSignersCert;
	private Boolean returnSignersUserId;
	private Integer signDataTypeId;
	/**
	 * The one numeric option besides signDataTypeId; this class applies no range or unit to it.
	 */
	private Integer signatureFutureAgeTolerance;
	private Boolean storeDocuments;
	private Boolean storeSignatures;
	private Boolean verifyAll;
	/**
	 * Held as given; no format or default is applied here.
	 */
	private String verifyReportLanguage;

	public void setAllowPseudonym(Boolean allowPseudonym)
	{
		this.allowPseudonym = allowPseudonym;
	}

	public void setCheckPermissionToSign(Boolean checkPermissionToSign)
	{
		this.checkPermissionToSign = checkPermissionToSign;
	}

	public void setDocumentSig(DocumentSig[] documentSig)
	{
		this.documentSig = documentSig;
	}

	public void setEnableSignatureEvidencePreservation(Boolean enableSignatureEvidencePreservation)
	{
		this.enableSignatureEvidencePreservation = enableSignatureEvidencePreservation;
	}

	public void setEnforceAlgSuitability(Boolean enforceAlgSuitability)
	{
		this.enforceAlgSuitability = enforceAlgSuitability;
	}

	public void setGenerateOverallVerifyReportPDF(Boolean generateOverallVerifyReportPDF)
	{
		this.generateOverallVerifyReportPDF = generateOverallVerifyReportPDF;
	}

	public void setGenerateVerifyReports(Boolean generateVerifyReports)
	{
		this.generateVerifyReports = generateVerifyReports;
	}

	public void setGenerateVerifyReportsPDF(Boolean generateVerifyReportsPDF)
	{
		this.generateVerifyReportsPDF = generateVerifyReportsPDF;
	}

	public void setRequireKnownCA(Boolean requireKnownCA)
	{
		this.requireKnownCA = requireKnownCA;
	}

	public void setRequireNonRepudiationFlag(Boolean requireNonRepudiationFlag)
	{
		this.requireNonRepudiationFlag = requireNonRepudiationFlag;
	}

	public void setRequirePrivKeyInQualifiedSignatureCreationDevice(Boolean requirePrivKeyInQualifiedSignatureCreationDevice)
	{
		this.requirePrivKeyInQualifiedSignatureCreationDevice = requirePrivKeyInQualifiedSignatureCreationDevice;
	}

	public void setRequireQualifiedCert(Boolean requireQualifiedCert)
	{
		this.requireQualifiedCert = requireQualifiedCert;
	}

	public void setRequireTrustedCA(Boolean requireTrustedCA)
	{
		this.requireTrustedCA = requireTrustedCA;
	}

	public void setReturnSignersCert(Boolean returnSignersCert)
	{
		this.returnSignersCert = returnSignersCert;
	}

	public void setReturnSignersUserId(Boolean returnSignersUserId)
	{
		this.returnSignersUserId = returnSignersUserId;
	}

	public void setSignDataTypeId(Integer signDataTypeId)
	{
		this.signDataTypeId = signDataTypeId;
	}

	public void setSignatureFutureAgeTolerance(Integer signatureFutureAgeTolerance)
	{
		this.signatureFutureAgeTolerance = signatureFutureAgeTolerance;
	}

	public void setStoreDocuments(Boolean storeDocuments)
	{
		this.storeDocuments = storeDocuments;
	}

	public void setStoreSignatures(Boolean storeSignatures)
	{
		this.storeSignatures = storeSignatures;
	}

	public void setVerifyAll(Boolean verifyAll)
	{
		this.verifyAll = verifyAll;
	}

	public void setVerifyReportLanguage(String verifyReportLanguage)
	{
		this.verifyReportLanguage = verifyReportLanguage;
	}

	public DocumentSig[] getDocumentSig()
	{
		return documentSig;
	}

	/**
	 * May return null when setGenerateVerifyReports was never called; compare with
	 * Boolean.TRUE.equals to treat that as false, as isValid does in DocumentSigCheckResult.
	 */
	public Boolean getGenerateVerifyReports()
	{
		return generateVerifyReports;
	}

	public Boolean getGenerateVerifyReportsPDF()
	{
		return generateVerifyReportsPDF;
	}

	public Boolean getGenerateOverallVerifyReportPDF()
	{
		return generateOverallVerifyReportPDF;
	}

	/**
	 * Null when no language was set; this class supplies no default.
	 */
	public String getVerifyReportLanguage()
	{
		return verifyReportLanguage;
	}
}
