package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the person data fields that the organisation collects.
 */
public class OrgPersonDataFieldsRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100221L;

	@Override
	public String getRequestName()
	{
		return "OrgPersonDataFieldsRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgPersonDataFieldsResponse(errorCode, errorMessage);
	}
}
