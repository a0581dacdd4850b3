/*
 * Carries the UserId that UserIdRequest.serve found; when it is built with an error code and
 * message, userId stays null.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * The user ID asked for.
 */
public class UserIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100228L;

	private UserId userId;

	public UserIdResponse()
	{
	}

	public UserIdResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public UserId getUserId()
	{
		return userId;
	}

	public void setUserId(UserId userId)
	{
		this.userId = userId;
	}
}
