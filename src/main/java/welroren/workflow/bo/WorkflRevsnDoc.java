/*
 * Holds one document record with an optional signature: names, raw content bytes, sizes, flags and
 * the link ids workflDocumentId, workflPortfolioId and signerId. It builds on the inherited
 * PatternPart type and reports its stored fields through defAttributes. Several accessor pairs are
 * second names for the same field, so the document, fileName, name, signature and docIndex
 * accessors all read and write fields listed in attributeNames.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.PatternPart;

public class WorkflRevsnDoc extends PatternPart {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists each declared field; the alias accessors further down add no names.
	 */
	private static final String[] attributeNames = { "documentName", "signatureName", "workflDocumentId", "comment", "created", "documentContent", "documentSize", "isEditable", "isProtocol", "isSignature", "mimeType", "signatureContent", "signatureSize", "signerId", "title", "transactionId", "workflPortfolioId", "docStoredFileName", "sigStoredFileName", "workflowDocIndex" };

	private String documentName;
	private String signatureName;
	private Long workflDocumentId;
	private String comment;
	private Date created;
	private byte[] documentContent;
	/**
	 * Sizes are separate fields: setting documentContent or signatureContent leaves documentSize
	 * and signatureSize as they were, so callers keep them in step.
	 */
	private Long documentSize;
	private Boolean isEditable;
	private Boolean isProtocol;
	private Boolean isSignature;
	private String mimeType;
	private byte[] signatureContent;
	private Long signatureSize;
	private Long signerId;
	private String title;
	private String transactionId;
	private Long workflPortfolioId;
	private String docStoredFileName;
	private String sigStoredFileName;
	private Integer workflowDocIndex;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reads and writes the inherited id through getId and setId.
	 */
	public Long getWorkflRevsnDocId() {
		return getId();
	}

	public void setWorkflRevsnDocId(Long id) {
		setId(id);
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Returns the stored array itself, so writes into it change this object's content.
	 */
	public byte[] getDocumentContent() {
		return documentContent;
	}

	/**
	 * Keeps the caller's array rather than a copy, so later writes by the caller show up here.
	 */
	public void setDocumentContent(byte[] documentContent) {
		this.documentContent = documentContent;
	}

	public Long getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(Long documentSize) {
		this.documentSize = documentSize;
	}

	/**
	 * Primitive overload: an int or long argument such as setDocumentSize(42) widens to this one,
	 * while a Long or null argument picks the Long overload above; both store the same field.
	 */
	public void setDocumentSize(long documentSize) {
		this.documentSize = documentSize;
	}

	public Boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}

	public Boolean getIsProtocol() {
		return isProtocol;
	}

	public void setIsProtocol(Boolean isProtocol) {
		this.isProtocol = isProtocol;
	}

	public Boolean getIsSignature() {
		return isSignature;
	}

	public void setIsSignature(Boolean isSignature) {
		this.isSignature = isSignature;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public byte[] getSignatureContent() {
		return signatureContent;
	}

	public void setSignatureContent(byte[] signatureContent) {
		this.signatureContent = signatureContent;
	}

	public Long getSignatureSize() {
		return signatureSize;
	}

	public void setSignatureSize(Long signatureSize) {
		this.signatureSize = signatureSize;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public String getDocStoredFileName() {
		return docStoredFileName;
	}

	public void setDocStoredFileName(String docStoredFileName) {
		this.docStoredFileName = docStoredFileName;
	}

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	public Integer getWorkflowDocIndex() {
		return workflowDocIndex;
	}

	public void setWorkflowDocIndex(Integer workflowDocIndex) {
		this.workflowDocIndex = workflowDocIndex;
	}

	public byte[] getDocument() {
		return getDocumentContent();
	}

	public void setDocument(byte[] document) {
		setDocumentContent(document);
	}

	/**
	 * getSignature and getSignatureData are two names for signatureContent, so either setter
	 * overwrites what both getters return.
	 */
	public byte[] getSignature() {
		return getSignatureContent();
	}

	public void setSignature(byte[] signature) {
		setSignatureContent(signature);
	}

	public byte[] getSignatureData() {
		return getSignatureContent();
	}

	public void setSignatureData(byte[] signatureData) {
		setSignatureContent(signatureData);
	}

	/**
	 * signatureFileId is held in sigStoredFileName, not in signatureName.
	 */
	public String getSignatureFileId() {
		return getSigStoredFileName();
	}

	public void setSignatureFileId(String signatureFileId) {
		setSigStoredFileName(signatureFileId);
	}

	public String getFileName() {
		return getDocumentName();
	}

	public void setFileName(String fileName) {
		setDocumentName(fileName);
	}

	/**
	 * signatureFileName maps to signatureName while signatureFileId maps to sigStoredFileName, and
	 * the two are not linked.
	 */
	public String getSignatureFileName() {
		return getSignatureName();
	}

	public void setSignatureFileName(String signatureFileName) {
		setSignatureName(signatureFileName);
	}

	/**
	 * A second alias for documentName beside fileName, so setName and setFileName overwrite each
	 * other.
	 */
	public String getName() {
		return getDocumentName();
	}

	public void setName(String name) {
		setDocumentName(name);
	}

	/**
	 * docIndex is workflowDocIndex under another name, and null passes through.
	 */
	public Integer getDocIndex() {
		return getWorkflowDocIndex();
	}

	public void setDocIndex(Integer docIndex) {
		setWorkflowDocIndex(docIndex);
	}

//-- extra
//-- end extra
}
