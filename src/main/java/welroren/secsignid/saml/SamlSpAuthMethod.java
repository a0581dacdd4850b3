/*
 * Links a SAML service provider to one allowed authentication method through their two IDs,
 * serviceProvId and authMethodId. Each instance holds a single pair, so a provider that allows
 * several methods needs several of these.
 */
package welroren.secsignid.saml;

import seltato.Entity;

/**
 * An authentication method (a login type) that a SAML service provider allows.
 */
public class SamlSpAuthMethod extends Entity {

	private static final long serialVersionUID = 20240101005L;

	private static final String[] attributeNames = { "serviceProvId", "authMethodId" };

	private Long serviceProvId;
	private Long authMethodId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getServiceProvId() {
		return serviceProvId;
	}

	public void setServiceProvId(Long serviceProvId) {
		this.serviceProvId = serviceProvId;
	}

	public Long getAuthMethodId() {
		return authMethodId;
	}

	public void setAuthMethodId(Long authMethodId) {
		this.authMethodId = authMethodId;
	}
}
