package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the choices of a person data type.
 */
public class PersonDataChoiceRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100229L;

	private int personDataTypeId;

	public void setPersonDataTypeId(int personDataTypeId)
	{
		this.personDataTypeId = personDataTypeId;
	}

	@Override
	public String getRequestName()
	{
		return "PersonDataChoiceRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new PersonDataChoiceResponse(errorCode, errorMessage);
	}
}
