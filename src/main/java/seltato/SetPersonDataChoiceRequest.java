package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;

/**
 * Asks to store the choices of a person data type as given.
 */
public class SetPersonDataChoiceRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100231L;

	private int personDataTypeId;
	private PersonDataChoice[] personDataChoices;

	public void setPersonDataTypeId(int personDataTypeId)
	{
		this.personDataTypeId = personDataTypeId;
	}

	public void setPersonDataChoices(PersonDataChoice[] personDataChoices)
	{
		this.personDataChoices = personDataChoices;
	}

	@Override
	public String getRequestName()
	{
		return "SetPersonDataChoiceRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new SetPersonDataChoiceResponse(errorCode, errorMessage);
	}
}
