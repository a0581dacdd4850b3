/*
 * Links one organisation to one trusted CA as an Entity holding the two IDs, trustedCaId and
 * orgId, listed under those names in defAttributes; either ID may be null until it is set.
 */
package welroren.secpki.bo;

import seltato.Entity;

/**
 * Access of an org to a trusted CA.
 */
public class TrustedCAAccess extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "trustedCaId", "orgId" };

	private Long trustedCaId;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
