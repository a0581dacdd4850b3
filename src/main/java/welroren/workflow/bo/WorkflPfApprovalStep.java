/*
 * Holds only a portfolio ID as an entity. Unlike the classes around it, it has no accessor pair of
 * its own for the record ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfApprovalStep extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "portfolioId" };

	private Long portfolioId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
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
