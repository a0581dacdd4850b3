/*
 * Records access flags for a workflow document at a portfolio step: visible, signable, read and
 * write, plus the document, portfolio and step IDs. Further accessor pairs are aliases:
 * portfolioStepId reads and writes stepId, and both docId and documentId read and write
 * workflDocumentId, so all three document accessors always agree. visible and signable have is
 * accessors that treat null as false; read and write do not.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfDocAccess extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the seven real fields are listed; the alias properties have no entry.
	 */
	private static final String[] attributeNames = { "visible", "workflDocumentId", "signable", "portfolioId", "read", "stepId", "write" };

	private Boolean visible;
	private Long workflDocumentId;
	private Boolean signable;
	private Long portfolioId;
	private Boolean read;
	private Long stepId;
	private Boolean write;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfDocAccessId() {
		return getId();
	}

	public void setWorkflPfDocAccessId(Long id) {
		setId(id);
	}

	public Boolean getVisible() {
		return visible;
	}

	public boolean isVisible() {
		// Null and FALSE both give false.
		return Boolean.TRUE.equals(visible);
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Long getWorkflDocumentId() {
		return workflDocumentId;
	}

	public void setWorkflDocumentId(Long workflDocumentId) {
		this.workflDocumentId = workflDocumentId;
	}

	public Boolean getSignable() {
		return signable;
	}

	public boolean isSignable() {
		return Boolean.TRUE.equals(signable);
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Boolean getRead() {
		// No is accessor exists for read or write, so the Boolean comes back as stored, possibly
		// null.
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Boolean getWrite() {
		return write;
	}

	public void setWrite(Boolean write) {
		this.write = write;
	}

	public Long getPortfolioStepId() {
		// Same field as getStepId, so either name can be used interchangeably.
		return getStepId();
	}

	public void setPortfolioStepId(Long portfolioStepId) {
		setStepId(portfolioStepId);
	}

	public Long getDocId() {
		// setDocId(7L) makes getDocumentId and getWorkflDocumentId both return 7.
		return getWorkflDocumentId();
	}

	public void setDocId(Long docId) {
		setWorkflDocumentId(docId);
	}

	public Long getDocumentId() {
		return getWorkflDocumentId();
	}

	public void setDocumentId(Long documentId) {
		setWorkflDocumentId(documentId);
	}

//-- extra
//-- end extra
}
