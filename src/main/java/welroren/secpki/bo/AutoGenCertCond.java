package welroren.secpki.bo;

import java.util.Objects;

import seltato.Entity;

/**
 * Certificate profile that certificates are generated with automatically for the users of an org whose e-mail domain matches; a blank domain is the org's default. Two conditions are equal when org, profile and domain are.
 */
public class AutoGenCertCond extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "certProfileId", "eMailDomain" };

	private Long orgId;
	private Long certProfileId;
	private String eMailDomain;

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

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getEMailDomain() {
		return eMailDomain;
	}

	public void setEMailDomain(String eMailDomain) {
		this.eMailDomain = eMailDomain;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AutoGenCertCond)) {
			return false;
		}
		AutoGenCertCond that = (AutoGenCertCond) obj;
		return Objects.equals(orgId, that.orgId) && Objects.equals(certProfileId, that.certProfileId)
				&& Objects.equals(eMailDomain, that.eMailDomain);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orgId, certProfileId, eMailDomain);
	}
}
