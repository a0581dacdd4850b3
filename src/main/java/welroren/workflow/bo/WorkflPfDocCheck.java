/*
 * Holds one document check: its confirmations as a single string plus the document, portfolio and
 * step IDs. The portfolio and step accessors sit in the extra section. No field has a default, so
 * each starts as null.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfDocCheck extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "confirmations", "documentId", "portfolioId", "stepId" };

	/**
	 * Kept as one unparsed string; this class does not split or count what it holds.
	 */
	private String confirmations;
	private Long documentId;
	private Long portfolioId;
	private Long stepId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfDocCheckId() {
		return getId();
	}

	public void setWorkflPfDocCheckId(Long id) {
		setId(id);
	}

	public String getConfirmations() {
		return confirmations;
	}

	public void setConfirmations(String confirmations) {
		this.confirmations = confirmations;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

//-- extra
	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}
//-- end extra
}
