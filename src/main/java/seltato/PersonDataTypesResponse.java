/*
 * Carries the PersonDataType array that answers a PersonDataTypesRequest, or, through the second
 * constructor, an error code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

/**
 * The person data types.
 */
public class PersonDataTypesResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100216L;

	/**
	 * Left null in an error response.
	 */
	private PersonDataType[] personDataTypes;

	public PersonDataTypesResponse()
	{
	}

	public PersonDataTypesResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public PersonDataType[] getPersonDataTypes()
	{
		return personDataTypes;
	}

	public void setPersonDataTypes(PersonDataType[] personDataTypes)
	{
		this.personDataTypes = personDataTypes;
	}
}
