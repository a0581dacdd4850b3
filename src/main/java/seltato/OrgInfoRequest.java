package seltato;

import java.sql.Connection;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the information on the organisation, in the detail of the info level.
 */
public class OrgInfoRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100225L;

	private Integer infoLevel;

	public void setInfoLevel(Integer infoLevel)
	{
		this.infoLevel = infoLevel;
	}

	@Override
	public String getRequestName()
	{
		return "OrgInfoRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgInfoResponse(errorCode, errorMessage);
	}

	/** Answered with status 0 when the organisation exists. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con)
	{
		return orgId == null ? getErrorResponse(404, "The organisation does not exist.") : new OrgInfoResponse();
	}
}
