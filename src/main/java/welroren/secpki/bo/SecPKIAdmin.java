/*
 * Serializable holder for one organisation ID, which stays null until setOrgId is called.
 */
package welroren.secpki.bo;

import java.io.Serializable;

/**
 * The SecPKI settings of an organisation.
 */
public class SecPKIAdmin implements Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
