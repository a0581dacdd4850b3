package welroren.workflow.bo;

import seltato.Entity;

public class WflProcurePttrn extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "displayName", "index", "orgId", "shortName" };

	private String displayName;
	private Long index;
	private Long orgId;
	private String shortName;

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

	public Long getIndex() {
		return index;
	}

	public void setIndex(Long index) {
		this.index = index;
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

//-- extra
//-- end extra
}
