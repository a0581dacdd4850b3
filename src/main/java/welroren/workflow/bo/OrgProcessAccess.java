/*
 * Holds three nullable Long IDs, orgId, genUserGroupId and dataProcessId, each with a getter and a
 * setter.
 */
package welroren.workflow.bo;

import seltato.Entity;

/**
 * Grants a data process to a generic user group of an organisation.
 */
public class OrgProcessAccess extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names all three fields in declaration order; unlike DataItemAccess, which joins a user group
	 * and an item, this row also carries orgId, and its group field is genUserGroupId.
	 */
	private static final String[] attributeNames = { "orgId", "genUserGroupId", "dataProcessId" };

	private Long orgId;
	private Long genUserGroupId;
	private Long dataProcessId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getGenUserGroupId() {
		return genUserGroupId;
	}

	public void setGenUserGroupId(Long genUserGroupId) {
		this.genUserGroupId = genUserGroupId;
	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public void setDataProcessId(Long dataProcessId) {
		this.dataProcessId = dataProcessId;
	}
}
