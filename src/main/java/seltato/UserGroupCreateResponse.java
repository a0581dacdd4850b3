/*
 * Returns the group made by a user group creation request, or an error code and message in its
 * place.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

/**
 * The user group as created.
 */
public class UserGroupCreateResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100206L;

	/**
	 * Null on an error response; on success it holds the group returned by the DAO after the
	 * insert.
	 */
	private UserGroup userGroup;

	public UserGroupCreateResponse()
	{
	}

	public UserGroupCreateResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public UserGroup getUserGroup()
	{
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}
}
