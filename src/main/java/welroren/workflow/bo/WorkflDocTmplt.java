/*
 * Carries a document template for a workflow: its bytes, file name, MIME type, storage path and
 * form definition, plus links by numeric ID to a document pattern, document, form and workflow.
 * The eleven stored values are the fields named in attributeNames. The access object is kept apart
 * from them: it is transient and not listed. signed and used are nullable, with is accessors that
 * read null as false.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflDocTmplt extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Order matches the field declarations; access is not among them.
	 */
	private static final String[] attributeNames = { "content", "docPatternId", "documentId", "fileName", "formDefinition", "formId", "mimeType", "storagePath", "signed", "used", "workflowId" };

	private byte[] content;
	/**
	 * Only the related records' IDs are held, not the records themselves.
	 */
	private Long docPatternId;
	private Long documentId;
	private String fileName;
	private String formDefinition;
	private Long formId;
	private String mimeType;
	private String storagePath;
	private Boolean signed;
	private Boolean used;
	private Long workflowId;
	/**
	 * Not in attributeNames and marked transient; it stays null until a caller uses setAccess.
	 */
	private transient WorkflDocAccess access;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflDocTmpltId() {
		return getId();
	}

	public void setWorkflDocTmpltId(Long id) {
		setId(id);
	}

	public byte[] getContent() {
		// The array is returned as held and setContent stores the reference it is given, so a
		// caller's later changes to either array show in this object.
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public Long getDocPatternId() {
		return docPatternId;
	}

	public void setDocPatternId(Long docPatternId) {
		this.docPatternId = docPatternId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFormDefinition() {
		return formDefinition;
	}

	public void setFormDefinition(String formDefinition) {
		this.formDefinition = formDefinition;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public Boolean getSigned() {
		return signed;
	}

	public boolean isSigned() {
		// Null and FALSE both give false here, unlike getSigned, which returns null when unset.
		return Boolean.TRUE.equals(signed);
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public Boolean getUsed() {
		return used;
	}

	public boolean isUsed() {
		return Boolean.TRUE.equals(used);
	}

	public void setUsed(Boolean used) {
		this.used = used;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public WorkflDocAccess getAccess() {
		return access;
	}

	public void setAccess(WorkflDocAccess access) {
		this.access = access;
	}

//-- extra
//-- end extra
}
