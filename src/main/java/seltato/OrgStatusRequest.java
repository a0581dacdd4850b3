package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the status of the organisation.
 */
public class OrgStatusRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100201L;

	private Org org;

	public void setOrg(Org org)
	{
		this.org = org;
	}

	@Override
	public String getRequestName()
	{
		return "OrgStatusRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgStatusResponse(errorCode, errorMessage);
	}

	/** Answered with status 0 when the organisation (the given one by its short name, else the request's) exists. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		if (org != null && org.getShortName() != null)
			orgId = RequestContext.getInstance().getOrgIdByShortName(org.getShortName(), con);
		return orgId == null ? getErrorResponse(404, "The organisation does not exist.") : new OrgStatusResponse();
	}
}
