/*
 * One name and value pair attached to a user group through userGroupID.
 */
package welroren.user.bo;

import seltato.Entity;

public class UserGroupAttribute extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String attributeValue;
	private String attributeName;
	private Long userGroupID;

	/**
	 * Names all three fields; only attributeValue can be read back through this class, while the
	 * name and group ID have setters only.
	 */
	private static final String[] attributeNames = { "attributeValue", "attributeName", "userGroupID" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue)
	{
		this.attributeValue = attributeValue;
	}

	public void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public void setUserGroupID(Long userGroupID)
	{
		this.userGroupID = userGroupID;
	}
}
