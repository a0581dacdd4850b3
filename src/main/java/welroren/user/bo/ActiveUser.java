/*
 * Pairs a userIdId with an organisation; through this class the user ID can only be read and orgId
 * can only be set.
 */
package welroren.user.bo;

import seltato.Entity;

public class ActiveUser extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userIdId;
	private Long orgId;

	private static final String[] attributeNames = { "userIdId", "orgId", "statusChangeDate" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
