/*
 * Represents one document within a workflow portfolio. It holds the current bytes alongside
 * separate original, revision and signature content, the stored file names, sizes, dates and
 * flags, and links to its pattern, type, form instance, portfolio and step. It extends PatternPart
 * and lists its 33 stored attributes in attributeNames. Many accessor pairs are aliases over the
 * same field: name, documentName and displayName all use fileName; content uses document; docType
 * uses docTypeId; index uses workflowDocIndex; storageFile uses docStoredFileName;
 * revisionStoredFileName uses revStoredFileName; and patternId uses docPatternId. A change made
 * through any alias is seen through all the others.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.PatternPart;

public class WorkflDocument extends PatternPart {

	private static final long serialVersionUID = 1L;

	/**
	 * One entry per field, in declaration order; the alias properties such as name, content and
	 * index have no entry because they have no fields of their own.
	 */
	private static final String[] attributeNames = { "docPatternId", "docStoredFileName", "document", "fileName", "formInstanceId", "portfolioId", "sigStoredFileName", "signature", "valid", "version", "active", "creationDate", "creatorId", "deleted", "description", "docTypeId", "documentSize", "mimeType", "modificationDate", "originalContent", "originalStorageFile", "progStepId", "required", "revStoredFileName", "revision", "signatureDate", "signatureSize", "signed", "workflowDocIndex", "originalFileName", "signable", "signatureName", "autoSealAnnotation" };

	private Long docPatternId;
	private String docStoredFileName;
	/**
	 * document, originalContent, revision and signature are separate arrays, and each setter
	 * changes only its own array.
	 */
	private byte[] document;
	private String fileName;
	private Long formInstanceId;
	private Long portfolioId;
	private String sigStoredFileName;
	private byte[] signature;
	private Boolean valid;
	private Long version;
	private Boolean active;
	private Date creationDate;
	private Long creatorId;
	private Boolean deleted;
	private String description;
	private Long docTypeId;
	/**
	 * documentSize and signatureSize are set on their own. setDocument and setSignature do not
	 * update them, so callers that change the bytes also set the size.
	 */
	private Long documentSize;
	private String mimeType;
	private Date modificationDate;
	private byte[] originalContent;
	private String originalStorageFile;
	private Long progStepId;
	private Boolean required;
	private String revStoredFileName;
	private byte[] revision;
	private Date signatureDate;
	private Long signatureSize;
	private Boolean signed;
	private Integer workflowDocIndex;
	/**
	 * Kept apart from fileName; none of the name aliases read or write it.
	 */
	private String originalFileName;
	private Boolean signable;
	private String signatureName;
	/** The position of the automatic seal on the document, as XML. */
	private String autoSealAnnotation;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflDocumentId() {
		return getId();
	}

	public void setWorkflDocumentId(Long id) {
		setId(id);
	}

	public Long getDocPatternId() {
		return docPatternId;
	}

	public void setDocPatternId(Long docPatternId) {
		this.docPatternId = docPatternId;
	}

	public String getDocStoredFileName() {
		return docStoredFileName;
	}

	public void setDocStoredFileName(String docStoredFileName) {
		this.docStoredFileName = docStoredFileName;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public Boolean getValid() {
		return valid;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getDocTypeId() {
		return docTypeId;
	}

	public void setDocTypeId(Long docTypeId) {
		this.docTypeId = docTypeId;
	}

	/** The document's name is its file name. */
	public String getDocumentName() {
		return fileName;
	}

	public void setDocumentName(String documentName) {
		// Writes fileName, so a following getName, getDisplayName or getFileName returns the same
		// value; for example, setDocumentName("a.pdf") makes all three return "a.pdf".
		this.fileName = documentName;
	}

	public Long getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(Long documentSize) {
		this.documentSize = documentSize;
	}

	public void setDocumentSize(long documentSize) {
		// Primitive overload: a call such as setDocumentSize(2048) with an int or long argument
		// widens to this method and boxes the value. The Long overload takes object arguments,
		// including null.
		this.documentSize = documentSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public byte[] getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(byte[] originalContent) {
		this.originalContent = originalContent;
	}

	public String getOriginalStorageFile() {
		return originalStorageFile;
	}

	public void setOriginalStorageFile(String originalStorageFile) {
		this.originalStorageFile = originalStorageFile;
	}

	public Long getProgStepId() {
		return progStepId;
	}

	public void setProgStepId(Long progStepId) {
		this.progStepId = progStepId;
	}

	/**
	 * required, valid, active, deleted, signed and signable have no is accessors here, so each
	 * getter may return null.
	 */
	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getRevStoredFileName() {
		return revStoredFileName;
	}

	public void setRevStoredFileName(String revStoredFileName) {
		this.revStoredFileName = revStoredFileName;
	}

	public byte[] getRevision() {
		return revision;
	}

	public void setRevision(byte[] revision) {
		this.revision = revision;
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	public Long getSignatureSize() {
		return signatureSize;
	}

	public void setSignatureSize(Long signatureSize) {
		this.signatureSize = signatureSize;
	}

	public Boolean getSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public Integer getWorkflowDocIndex() {
		return workflowDocIndex;
	}

	public void setWorkflowDocIndex(Integer workflowDocIndex) {
		this.workflowDocIndex = workflowDocIndex;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public Boolean getSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public String getAutoSealAnnotation() {
		return autoSealAnnotation;
	}

	public void setAutoSealAnnotation(String autoSealAnnotation) {
		this.autoSealAnnotation = autoSealAnnotation;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public Long getDocType() {
		// Reads the same field as getDocTypeId.
		return getDocTypeId();
	}

	public void setDocType(Long docType) {
		setDocTypeId(docType);
	}

	public byte[] getContent() {
		// content is document under another name: after setContent(b), getDocument() returns that
		// same array b.
		return getDocument();
	}

	public void setContent(byte[] content) {
		setDocument(content);
	}

	public String getName() {
		return getDocumentName();
	}

	public void setName(String name) {
		setDocumentName(name);
	}

	public String getDisplayName() {
		// displayName, name and documentName all resolve to fileName, so no separate display name
		// is stored.
		return getFileName();
	}

	public void setDisplayName(String displayName) {
		setFileName(displayName);
	}

	public Integer getIndex() {
		// index reads workflowDocIndex, an Integer that may be null.
		return getWorkflowDocIndex();
	}

	public void setIndex(Integer index) {
		setWorkflowDocIndex(index);
	}

	public String getStorageFile() {
		// storageFile maps to docStoredFileName, not to originalStorageFile.
		return getDocStoredFileName();
	}

	public void setStorageFile(String storageFile) {
		setDocStoredFileName(storageFile);
	}

	public String getRevisionStoredFileName() {
		return getRevStoredFileName();
	}

	public void setRevisionStoredFileName(String revisionStoredFileName) {
		setRevStoredFileName(revisionStoredFileName);
	}

	public Long getPatternId() {
		// patternId maps to docPatternId, so setPatternId(3L) makes getDocPatternId return 3.
		return getDocPatternId();
	}

	public void setPatternId(Long patternId) {
		setDocPatternId(patternId);
	}

//-- extra
//-- end extra
}
