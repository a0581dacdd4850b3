/*
 * Persisted entity with two attributes, an Integer docSignerType and a Long stepTypeId. Its
 * inherited entity id is exposed through a getter and setter pair of its own, and defAttributes
 * returns both attribute names.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WrflPfStepChange extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Order and spelling follow the two fields below.
	 */
	private static final String[] attributeNames = { "docSignerType", "stepTypeId" };

	private Integer docSignerType;
	private Long stepTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWrflPfStepChangeId() {
		return getId();
	}

	public void setWrflPfStepChangeId(Long id) {
		setId(id);
	}

	public Integer getDocSignerType() {
		return docSignerType;
	}

	public void setDocSignerType(Integer docSignerType) {
		this.docSignerType = docSignerType;
	}

	public Long getStepTypeId() {
		return stepTypeId;
	}

	public void setStepTypeId(Long stepTypeId) {
		this.stepTypeId = stepTypeId;
	}

//-- extra
//-- end extra
}
