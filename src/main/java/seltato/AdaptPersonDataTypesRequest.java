package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

/**
 * Asks to store the person data types as given.
 */
public class AdaptPersonDataTypesRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100219L;

	private PersonDataType[] personDataTypes;

	public void setPersonDataTypes(PersonDataType[] personDataTypes)
	{
		this.personDataTypes = personDataTypes;
	}

	@Override
	public String getRequestName()
	{
		return "AdaptPersonDataTypesRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new AdaptPersonDataTypesResponse(errorCode, errorMessage);
	}
}
