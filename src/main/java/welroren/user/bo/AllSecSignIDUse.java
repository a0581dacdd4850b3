/*
 * An Entity row of SecSign ID use: the e-mail address, userIdId and user name can only be read
 * here, while orgId and userStatusTypeId can only be set.
 */
package welroren.user.bo;

import seltato.Entity;

public class AllSecSignIDUse extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String emailAddress;
	private Long userIdId;
	private String userName;
	private Long orgId;
	private Long userStatusTypeId;

	/**
	 * Five names, one per field, in the order the fields are declared.
	 */
	private static final String[] attributeNames = { "emailAddress", "userIdId", "userName", "orgId", "userStatusTypeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId)
	{
		this.userStatusTypeId = userStatusTypeId;
	}
}
