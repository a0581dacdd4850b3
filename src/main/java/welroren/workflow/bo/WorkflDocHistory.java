/*
 * Stores the state of one document in a workflow history entry. It holds the document's name,
 * status and hash, plus the signature's format, level and hash, and whether the document was
 * signed or initialed. It links back through workflowHistoryId, and the row's own ID is the
 * inherited Entity id.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflDocHistory extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Twelve stored names in alphabetical order, independent of the order of the field
	 * declarations below. Renaming a field means changing its entry here too, since the name must
	 * match the accessors.
	 */
	private static final String[] attributeNames = { "docPatternId", "documentHash", "documentId", "documentName", "documentStatus", "externalId", "initialed", "signatureFormat", "signatureHash", "signatureLevel", "signed", "workflowHistoryId" };

	private Long docPatternId;
	private String documentHash;
	private Long documentId;
	private String documentName;
	private String documentStatus;
	private String externalId;
	/**
	 * Holds the link back to the history entry; its accessors are in the extra section at the end
	 * of the class.
	 */
	private Long workflowHistoryId;
	/**
	 * This flag and signed are boxed and may be null when unset; unbox them only after a null
	 * check.
	 */
	private Boolean initialed;
	private String signatureFormat;
	private String signatureHash;
	private String signatureLevel;
	private Boolean signed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflDocHistoryId() {
		return getId();
	}

	public void setWorkflDocHistoryId(Long id) {
		setId(id);
	}

	public Long getDocPatternId() {
		return docPatternId;
	}

	public void setDocPatternId(Long docPatternId) {
		this.docPatternId = docPatternId;
	}

	public String getDocumentHash() {
		return documentHash;
	}

	public void setDocumentHash(String documentHash) {
		this.documentHash = documentHash;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentStatus() {
		return documentStatus;
	}

	public void setDocumentStatus(String documentStatus) {
		this.documentStatus = documentStatus;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public Boolean getInitialed() {
		return initialed;
	}

	public void setInitialed(Boolean initialed) {
		this.initialed = initialed;
	}

	public String getSignatureFormat() {
		return signatureFormat;
	}

	public void setSignatureFormat(String signatureFormat) {
		this.signatureFormat = signatureFormat;
	}

	public String getSignatureHash() {
		return signatureHash;
	}

	public void setSignatureHash(String signatureHash) {
		this.signatureHash = signatureHash;
	}

	public String getSignatureLevel() {
		return signatureLevel;
	}

	public void setSignatureLevel(String signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	public Boolean getSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

//-- extra
	/** The workflow history entry that this document state belongs to. */
	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	/**
	 * Sets the back link only; it does not check that the history entry exists.
	 */
	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}
//-- end extra
}
