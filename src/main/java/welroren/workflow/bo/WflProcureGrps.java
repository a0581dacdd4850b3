/*
 * Links a generic user group to a procuration pattern, with a procuration type. All three values
 * are numeric IDs, and the row's own ID is the inherited Entity id.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflProcureGrps extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Three stored names; wflProcurePttrnId here is a plain link field, not this row's ID.
	 */
	private static final String[] attributeNames = { "genericUserGroupId", "procurationType", "wflProcurePttrnId" };

	private Long genericUserGroupId;
	/**
	 * A Long code, not a reference to another entity in this class; its values are not defined
	 * here.
	 */
	private Long procurationType;
	private Long wflProcurePttrnId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflProcureGrpsId() {
		return getId();
	}

	public void setWflProcureGrpsId(Long id) {
		setId(id);
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getProcurationType() {
		return procurationType;
	}

	public void setProcurationType(Long procurationType) {
		this.procurationType = procurationType;
	}

	public Long getWflProcurePttrnId() {
		return wflProcurePttrnId;
	}

	public void setWflProcurePttrnId(Long wflProcurePttrnId) {
		this.wflProcurePttrnId = wflProcurePttrnId;
	}

//-- extra
//-- end extra
}
