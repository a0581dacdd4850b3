package seltato;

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
}
