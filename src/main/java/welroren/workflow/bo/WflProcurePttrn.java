/*
 * Describes one procuration pattern of an organization: display name, short name and a numeric
 * index. Index is a second name for procurePttrnIndex, and the inherited Entity id is the
 * pattern's ID.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WflProcurePttrn extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Four stored names; Index is not listed because it reads and writes procurePttrnIndex.
	 */
	private static final String[] attributeNames = { "displayName", "orgId", "shortName", "procurePttrnIndex" };

	private String displayName;
	private Long orgId;
	private String shortName;
	private Long procurePttrnIndex;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWflProcurePttrnId() {
		return getId();
	}

	public void setWflProcurePttrnId(Long id) {
		setId(id);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getProcurePttrnIndex() {
		return procurePttrnIndex;
	}

	public void setProcurePttrnIndex(Long procurePttrnIndex) {
		this.procurePttrnIndex = procurePttrnIndex;
	}

	/**
	 * Both Index accessors go through procurePttrnIndex, so setting either changes the same value.
	 */
	public Long getIndex() {
		return getProcurePttrnIndex();
	}

	public void setIndex(Long index) {
		setProcurePttrnIndex(index);
	}

//-- extra
//-- end extra
}
