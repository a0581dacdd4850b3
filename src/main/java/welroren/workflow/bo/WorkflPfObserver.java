/*
 * Assigns an observer to a portfolio by user, user group or external group ID, and implements
 * PortfolioMember. Its fields, attribute list and accessors match those of WorkflPfManager field
 * for field.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.PortfolioMember;

public class WorkflPfObserver extends Entity implements PortfolioMember {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "userIdId", "portfolioId", "userGroupId", "externalGroupId" };

	/**
	 * Any of the three member IDs may be null; the class does not require exactly one of them to
	 * be set.
	 */
	private Long userIdId;
	private Long portfolioId;
	private Long userGroupId;
	private Long externalGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfObserverId() {
		return getId();
	}

	public void setWorkflPfObserverId(Long id) {
		setId(id);
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getExternalGroupId() {
		return externalGroupId;
	}

	public void setExternalGroupId(Long externalGroupId) {
		this.externalGroupId = externalGroupId;
	}

//-- extra
//-- end extra
}
