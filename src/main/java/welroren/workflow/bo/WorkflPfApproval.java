/*
 * Holds an approval record whose only stored value is a portfolio's numeric ID. The record's own
 * ID is Entity's, read and written through getWorkflPfApprovalId and setWorkflPfApprovalId.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfApproval extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "portfolioId" };

	private Long portfolioId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfApprovalId() {
		return getId();
	}

	public void setWorkflPfApprovalId(Long id) {
		setId(id);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

//-- extra
//-- end extra
}
