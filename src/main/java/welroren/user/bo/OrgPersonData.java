package welroren.user.bo;

import java.io.Serializable;

/**
 * A person data field that an organisation collects.
 */
public class OrgPersonData implements Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
