package welroren.mobile.bo;

import seltato.Entity;

/**
 * Assigns a SAML response attribute to a SAML service provider: the provider receives the
 * attribute in its responses.
 */
public class SamlAttrSrvProv extends Entity {

	private static final long serialVersionUID = 20240101003L;

	private static final String[] attributeNames = { "serviceProvId", "respAttribId" };

	private Long serviceProvId;
	private Long respAttribId;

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

	public Long getRespAttribId() {
		return respAttribId;
	}

	public void setRespAttribId(Long respAttribId) {
		this.respAttribId = respAttribId;
	}
}
