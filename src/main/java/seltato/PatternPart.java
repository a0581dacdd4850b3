package seltato;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * A document of a workflow portfolio as stored: a current document (WorkflDocument) or one of its
 * revisions (WorkflRevsnDoc). Content and signature sit in the row or in a file whose path is
 * stored; the byte getters read either. The access entry of a portfolio step and the document
 * pattern are attached after loading.
 */
public abstract class PatternPart extends Entity {

	private static final long serialVersionUID = 1L;

	private transient WorkflPfDocAccess docAccess;
	private transient Long patternId;

	public abstract Long getWorkflDocumentId();

	public abstract String getName();

	public abstract String getDocStoredFileName();

	public abstract byte[] getDocument();

	public abstract Long getDocumentSize();

	public abstract String getSigStoredFileName();

	public abstract byte[] getSignature();

	public abstract Long getSignatureSize();

	public abstract String getSignatureName();

	/** The ID of the document, the same for a document and its revisions. */
	public Long getDocId() {
		return getWorkflDocumentId();
	}

	public String getDisplayName() {
		return getName();
	}

	public String getRevisionStoredFileName() {
		return null;
	}

	public byte[] getRevision() {
		return null;
	}

	public byte[] getOriginalContent() {
		return null;
	}

	public String getOriginalName() {
		return null;
	}

	public Boolean getValid() {
		return null;
	}

	public boolean isSignable() {
		return this.docAccess == null || this.docAccess.isSignable();
	}

	public Long getPatternId() {
		return this.patternId;
	}

	public void setPatternId(Long patternId) {
		this.patternId = patternId;
	}

	public void setDocAccess(WorkflPfDocAccess docAccess) {
		this.docAccess = docAccess;
	}

	/**
	 * The attached access entry when it belongs to the step (any step when stepId is null), else
	 * null.
	 */
	public WorkflPfDocAccess getAccess(Long stepId) {
		if (this.docAccess == null || (stepId != null && !stepId.equals(this.docAccess.getStepId()))) {
			return null;
		}
		return this.docAccess;
	}

	public byte[] getDocBytes() throws ServiceException {
		return WorkflDocumentDao.readDocumentBytes(this);
	}

	public byte[] getSignatureBytes() throws ServiceException {
		return WorkflDocumentDao.readSignatureBytes(this);
	}

	/** The content as first uploaded, before any change by signing; null when not kept. */
	public byte[] getOriginalBytes() {
		return getOriginalContent();
	}
}
