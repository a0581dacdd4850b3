/*
 * Holds one metadata entry of a portfolio as a name and a string value, with IDs for its metadata
 * type, portfolio and organization. Values of every type are stored as String, and any conversion
 * is left to callers.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfMetaData extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "wflMetaDataTypeId", "portfolioId", "name", "value", "orgId" };

	private Long wflMetaDataTypeId;
	private Long portfolioId;
	private String name;
	/**
	 * Stored as text whatever type wflMetaDataTypeId refers to.
	 */
	private String value;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflPfMetaDataId() {
		return getId();
	}

	public void setWorkflPfMetaDataId(Long id) {
		setId(id);
	}

	public Long getWflMetaDataTypeId() {
		return wflMetaDataTypeId;
	}

	public void setWflMetaDataTypeId(Long wflMetaDataTypeId) {
		this.wflMetaDataTypeId = wflMetaDataTypeId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

//-- extra
//-- end extra
}
