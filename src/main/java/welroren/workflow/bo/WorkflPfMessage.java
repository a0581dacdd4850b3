/*
 * Stores a text message for a portfolio and one of its steps, each referenced by ID, with the
 * record ID exposed through Entity.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfMessage extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "portfolioId", "stepId", "text" };

	private Long portfolioId;
	private Long stepId;
	/**
	 * Free text; this class does no length or null check.
	 */
	private String text;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfMessageId() {
		return getId();
	}

	public void setWorkflPfMessageId(Long id) {
		setId(id);
	}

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

//-- extra
//-- end extra
}
