/*
 * Pairs a registration authority ID with a generic user group ID, each with its own getter and
 * setter. Both names go to the base entity through defAttributes.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * Generic user group served by a registration authority.
 */
public class RegAuthForUsrGrp extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each name matches one of the two fields below exactly.
	 */
	private static final String[] attributeNames = { "registrationAuthorityId", "genericUserGroupId" };

	private Long registrationAuthorityId;
	private Long genericUserGroupId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getRegistrationAuthorityId() {
		return registrationAuthorityId;
	}

	public void setRegistrationAuthorityId(Long registrationAuthorityId) {
		this.registrationAuthorityId = registrationAuthorityId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
