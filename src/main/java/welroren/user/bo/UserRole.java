/*
 * Puts a user, by userIdId, into a user group, by userGroupId; both can be set here but not read
 * back through this class.
 */
package welroren.user.bo;

import seltato.Entity;

public class UserRole extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userGroupId;
	private Long userIdId;

	private static final String[] attributeNames = { "userGroupId", "userIdId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setUserGroupId(Long userGroupId)
	{
		this.userGroupId = userGroupId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}
}
