package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the IDs of the person data types in use.
 */
public class UsedPersonDataTypeIdRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100217L;

	@Override
	public String getRequestName()
	{
		return "UsedPersonDataTypeIdRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new UsedPersonDataTypeIdResponse(errorCode, errorMessage);
	}
}
