package welroren.user.bo;

import java.io.Serializable;

/**
 * A user as an Active Directory describes it: the user's profile with the directory's common
 * name, account name and user principal name.
 */
public class ActiveDirectoryUserProfile implements Serializable
{
	private static final long serialVersionUID = 20240101001L;

	private final IdProfile idProfile;
	private String cn;
	private String userAccount;
	private String userPrincipalName;

	public ActiveDirectoryUserProfile(IdProfile idProfile)
	{
		this.idProfile = idProfile;
	}

	public IdProfile getIdProfile()
	{
		return idProfile;
	}

	public String getCn()
	{
		return cn;
	}

	public void setCn(String cn)
	{
		this.cn = cn;
	}

	public String getUserAccount()
	{
		return userAccount;
	}

	public void setUserAccount(String userAccount)
	{
		this.userAccount = userAccount;
	}

	public String getUserPrincipalName()
	{
		return userPrincipalName;
	}

	public void setUserPrincipalName(String userPrincipalName)
	{
		this.userPrincipalName = userPrincipalName;
	}
}
