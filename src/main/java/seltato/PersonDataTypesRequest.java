package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for all person data types.
 */
public class PersonDataTypesRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100215L;

	@Override
	public String getRequestName()
	{
		return "PersonDataTypesRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new PersonDataTypesResponse(errorCode, errorMessage);
	}
}
