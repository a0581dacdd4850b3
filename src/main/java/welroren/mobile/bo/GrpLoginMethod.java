package welroren.mobile.bo;

import seltato.Entity;

/**
 * A login method that members of a user group may use.
 */
public class GrpLoginMethod extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userGroupId;
	private Long loginMethodTypeId;

	private static final String[] attributeNames = { "userGroupId", "loginMethodTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getLoginMethodTypeId() { return loginMethodTypeId; }
}
