/*
 * A SecPKI request for one user ID. serve loads the UserId by its int key and returns it in a
 * UserIdResponse only when it belongs to the given org; otherwise it returns a 404 error response
 * built by getErrorResponse.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

/**
 * Asks for a user ID with the parts named.
 */
public class UserIdRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100227L;

	private int userId;
	private boolean withCertificates;
	private boolean withGroups;
	private boolean withPersonData;
	private boolean withAttributes;
	private boolean withStatus;

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public void setWithCertificates(boolean withCertificates)
	{
		this.withCertificates = withCertificates;
	}

	public void setWithGroups(boolean withGroups)
	{
		this.withGroups = withGroups;
	}

	public void setWithPersonData(boolean withPersonData)
	{
		this.withPersonData = withPersonData;
	}

	public void setWithAttributes(boolean withAttributes)
	{
		this.withAttributes = withAttributes;
	}

	public void setWithStatus(boolean withStatus)
	{
		this.withStatus = withStatus;
	}

	@Override
	public String getRequestName()
	{
		return "UserIdRequest";
	}

	/**
	 * Error answers use UserIdResponse too, so callers read one response class for success and
	 * failure.
	 */
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new UserIdResponse(errorCode, errorMessage);
	}

	/** Answered with the user ID of the organisation. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		// The int key is widened to long for findById.
		UserId user = new UserIdDao(RequestContext.getInstance(), null).findById((long) userId, con);
		// A missing user, a null orgId and a user of another org all give the same 404. Example:
		// user 7 of org 3, asked for with orgId 4, yields "User with ID '7' not found.".
		if (user == null || orgId == null || !orgId.equals(user.getOrgId()))
			return getErrorResponse(404, "User with ID '" + userId + "' not found.");
		UserIdResponse response = new UserIdResponse();
		response.setUserId(user);
		return response;
	}
}
