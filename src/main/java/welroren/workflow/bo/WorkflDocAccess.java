/*
 * Records, for one step and one document template, whether the document is visible and whether it
 * can be signed. Each flag has a raw Boolean getter and an is-getter that treats null as false.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflDocAccess extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "stepId", "signable", "visible", "docTmpltId" };

	private Long stepId;
	private Boolean signable;
	private Boolean visible;
	private Long docTmpltId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflDocAccessId() {
		return getId();
	}

	public void setWorkflDocAccessId(Long id) {
		setId(id);
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	/**
	 * Returns the raw flag, which may be null; use isSignable for a plain yes or no.
	 */
	public Boolean getSignable() {
		return signable;
	}

	/**
	 * Example: signable null or FALSE gives false; only Boolean.TRUE gives true.
	 */
	public boolean isSignable() {
		return Boolean.TRUE.equals(signable);
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Boolean getVisible() {
		return visible;
	}

	public boolean isVisible() {
		return Boolean.TRUE.equals(visible);
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Long getDocTmpltId() {
		return docTmpltId;
	}

	public void setDocTmpltId(Long docTmpltId) {
		this.docTmpltId = docTmpltId;
	}

//-- extra
//-- end extra
}
