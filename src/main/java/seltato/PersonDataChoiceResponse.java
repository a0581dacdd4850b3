/*
 * Carries the PersonDataChoice array that answers a PersonDataChoiceRequest, or, through the
 * second constructor, an error code and message instead.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;

/**
 * The choices of the person data type.
 */
public class PersonDataChoiceResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100230L;

	/**
	 * Stays null in an error response.
	 */
	private PersonDataChoice[] personDataChoices;

	public PersonDataChoiceResponse()
	{
	}

	public PersonDataChoiceResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public PersonDataChoice[] getPersonDataChoices()
	{
		return personDataChoices;
	}

	public void setPersonDataChoices(PersonDataChoice[] personDataChoices)
	{
		this.personDataChoices = personDataChoices;
	}
}
