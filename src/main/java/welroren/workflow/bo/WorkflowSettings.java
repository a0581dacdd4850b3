/*
 * Holds one named setting as a persisted entity: a string name and value, the org it belongs to,
 * and who changed it and when. The inherited entity id doubles as the settings id, and
 * defAttributes returns the five attribute names, which match the fields declared below.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WorkflowSettings extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each entry is spelled exactly as one of the fields below, so keep the two in step when a
	 * field is added or renamed.
	 */
	private static final String[] attributeNames = { "name", "value", "changeDate", "orgId", "changedBy" };

	private String name;
	private String value;
	private Date changeDate;
	private Long orgId;
	private Long changedBy;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Reads the inherited id, and setWorkflowSettingsId writes it, so the settings id and getId
	 * always give the same value.
	 */
	public Long getWorkflowSettingsId() {
		return getId();
	}

	public void setWorkflowSettingsId(Long id) {
		setId(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(Long changedBy) {
		this.changedBy = changedBy;
	}

//-- extra
//-- end extra
}
