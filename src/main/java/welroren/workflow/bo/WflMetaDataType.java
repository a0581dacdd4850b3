/*
 * Describes one metadata type of an organization. It holds a data type code, a short name, a sort
 * order, a creation date and an optional location. Flags mark whether the type is enabled and
 * whether it is used for filing, location or signing.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WflMetaDataType extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * The ten stored attributes; the row ID comes from the inherited Entity id and is not listed.
	 */
	private static final String[] attributeNames = { "orgId", "creationDate", "dataType", "enabled", "forFiling", "forLocation", "forSigning", "locationId", "shortName", "sortOrder" };

	private Long orgId;
	/**
	 * Getter and setter pass the same Date object through without copying, so changing a returned
	 * Date changes this entity.
	 */
	private Date creationDate;
	/**
	 * A plain Integer code whose meaning is not fixed in this class.
	 */
	private Integer dataType;
	/**
	 * This and the other three flags are boxed and may be null; testing one with if (getEnabled())
	 * throws NullPointerException when it is unset.
	 */
	private Boolean enabled;
	private Boolean forFiling;
	private Boolean forLocation;
	private Boolean forSigning;
	private Long locationId;
	private String shortName;
	private Integer sortOrder;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflMetaDataTypeId() {
		return getId();
	}

	public void setWflMetaDataTypeId(Long id) {
		setId(id);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getForFiling() {
		return forFiling;
	}

	public void setForFiling(Boolean forFiling) {
		this.forFiling = forFiling;
	}

	public Boolean getForLocation() {
		return forLocation;
	}

	public void setForLocation(Boolean forLocation) {
		this.forLocation = forLocation;
	}

	public Boolean getForSigning() {
		return forSigning;
	}

	public void setForSigning(Boolean forSigning) {
		this.forSigning = forSigning;
	}

	public Long getLocationId() {
		return locationId;
	}

	public void setLocationId(Long locationId) {
		this.locationId = locationId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

//-- extra
//-- end extra
}
