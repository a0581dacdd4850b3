/*
 * Pairs a registration authority ID with a smartcard profile ID as one entity, each with a getter
 * and setter. Both names go to the base entity through defAttributes.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

/**
 * Smartcard profile assigned to a registration authority.
 */
public class RegASmartCrdProf extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each name matches one of the two fields below exactly.
	 */
	private static final String[] attributeNames = { "registrationAuthorityId", "smartcardProfileId" };

	private Long registrationAuthorityId;
	private Long smartcardProfileId;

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

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}
}
