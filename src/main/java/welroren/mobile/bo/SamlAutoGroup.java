/*
 * Holds a link between a SAML provider, a generic user group and an org as three Long ids, which
 * together form its key; isExportable returning false keeps it out of export.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class SamlAutoGroup extends Entity {
	
	private static final long serialVersionUID = 20230711001L;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isExportable() {
		return false;
	}
	
	@Override
	public String keyAttributeList() {
		// The key repeats all three entries of attributeNames, so a record is identified by the
		// full combination of ids rather than by any one of them.
		return "samlProviderID,genericUserGroupID,orgID";
	}
	
	public void setSamlProviderId(Long samlProviderId) {
		this.samlProviderId = samlProviderId;
	}
	
	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	private static final String[] attributeNames = {
		"samlProviderID",
		"genericUserGroupID",
		"orgID"
	};
	
	private Long samlProviderId;
	private Long genericUserGroupId;
	private Long orgId;
}
