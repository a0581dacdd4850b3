package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

/**
 * Asks to create the user group in the organisation.
 */
public class UserGroupCreateRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100205L;

	private UserGroup userGroup;

	public void setUserGroup(UserGroup userGroup)
	{
		this.userGroup = userGroup;
	}

	@Override
	public String getRequestName()
	{
		return "UserGroupCreateRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new UserGroupCreateResponse(errorCode, errorMessage);
	}

	/** Creates the group, by its name, in the request's organisation; a blank name is refused. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		if (userGroup == null || userGroup.getName() == null || userGroup.getName().trim().isEmpty())
			return getErrorResponse(400, "The user group needs a name.");
		UserGroupCreateResponse response = new UserGroupCreateResponse();
		response.setUserGroup(new UserGroupDao(RequestContext.getInstance(), null).createGroup(userGroup.getName().trim(), orgId, con));
		return response;
	}
}
