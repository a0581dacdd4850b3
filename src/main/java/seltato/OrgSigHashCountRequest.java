package seltato;

import java.sql.Connection;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the count of signed hashes of the organisation.
 */
public class OrgSigHashCountRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100235L;

	@Override
	public String getRequestName()
	{
		return "OrgSigHashCountRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgSigHashCountResponse(errorCode, errorMessage);
	}

	/** Answered with status 0 when the organisation exists. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con)
	{
		return orgId == null ? getErrorResponse(404, "The organisation does not exist.") : new OrgSigHashCountResponse();
	}
}
