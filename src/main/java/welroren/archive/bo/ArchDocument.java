/*
 * Holds one archived document as an auditable entity: its bytes and name, the archive portfolio it
 * belongs to, the workflDocumentId it was taken from, a download count, and signature data with a
 * validation report. The attribute list is returned by defAttributes. validate reports the first
 * missing or oversized required value as a FieldValidationException tagged REQUIRED or TOO_LONG.
 */
package welroren.archive.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class ArchDocument extends Entity {

	private static final long serialVersionUID = 20220502001L;
	
	private Long archPortfolioId;
	
	private Long workflDocumentId;
	
	private String documentName;
	
	private byte[] document;
	
	private Long docDownloadCount;
	
	/**
	 * Both signature flags start as false rather than null, so a new document counts as unsigned
	 * until a setter changes them.
	 */
	private Boolean hasSignature = false;
	
	private Boolean signaturesValid = false;
	
	private byte[] signatures;
	
	private byte[] validationRepDoc;

	/**
	 * Names follow the field order in capitalized form, and validate reports its errors under
	 * these same names.
	 */
	private static final String[] attributeNames = { "ArchPortfolioId", "WorkflDocumentId", "DocumentName", "Document", "DocDownloadCount", "HasSignature", "SignaturesValid", "Signatures", "ValidationRepDoc" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isAuditable() {
		return true;
	}
	
	@Override
	public void validate() throws FieldValidationException {
		if(getArchPortfolioId()==null) throw new FieldValidationException(this, "ArchPortfolioId", BoErrorType.REQUIRED);
		if(getWorkflDocumentId()==null) throw new FieldValidationException(this, "WorkflDocumentId", BoErrorType.REQUIRED);
		String v = getDocumentName();
		if(v==null) throw new FieldValidationException(this, "DocumentName", BoErrorType.REQUIRED);
		if(v.length()>255) throw new FieldValidationException(this, "DocumentName", BoErrorType.TOO_LONG);
		// An empty array passes; only null counts as missing.
		if(getDocument()==null) throw new FieldValidationException(this, "Document", BoErrorType.REQUIRED);
	}

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public Long getDocDownloadCount() {
		return docDownloadCount;
	}

	public void setDocDownloadCount(Long docDownloadCount) {
		this.docDownloadCount = docDownloadCount;
	}

	public Boolean getHasSignature() {
		return hasSignature;
	}

	public void setHasSignature(Boolean hasSignatures) {
		this.hasSignature = hasSignatures;
	}

	public void setSignaturesValid(Boolean signaturesValid) {
		this.signaturesValid = signaturesValid;
	}

	public byte[] getSignatures() {
		return signatures;
	}

	public void setSignatures(byte[] signatures) {
		this.signatures = signatures;
	}

	public byte[] getValidationRepDoc() {
		return validationRepDoc;
	}

	public void setValidationRepDoc(byte[] validationRepDoc) {
		this.validationRepDoc = validationRepDoc;
	}
	
}
