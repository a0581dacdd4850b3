/*
 * Holds a PIN account: a display name, an account name, the user it belongs to, a user name, and a
 * PIN value, purpose and value. accountName and userIdId are written only through setName and
 * setUserId. pinValue, purpose and value have setters but no getters here, and userName has a
 * getter but no setter.
 */
package welroren.pintan.bo;

import seltato.Entity;

public class Pin extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String displayName;
	private String accountName;
	private Long userIdId;
	private String userName;
	private String pinValue;
	private String purpose;
	private String value;

	/**
	 * Seven names; displayName comes last although it is declared first.
	 */
	private static final String[] attributeNames = { "accountName", "userIdId", "userName", "pinValue", "purpose", "value", "displayName" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setPinValue(String pinValue)
	{
		this.pinValue = pinValue;
	}

	public void setPurpose(String purpose)
	{
		this.purpose = purpose;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/** Sets the user (UserIdId) of the PIN account. */
	public void setUserId(Long userId)
	{
		this.userIdId = userId;
	}

	/** Names the PIN account. */
	public void setName(String name)
	{
		this.accountName = name;
	}
}
