/*
 * Looks up a person data type by ID and checks that it is the calling org's own or a global one.
 * It then answers with that type's PersonDataChoice rows, found by example. A missing or foreign
 * type gets a 404 error response built by getErrorResponse.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;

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

	/** Answered with the choices of the type, which must be the organisation's own or a global one. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		// The int ID is widened to long for findById, and the DAO gets no settings.
		PersonDataType type = new PersonDataTypeDao(RequestContext.getInstance(), null).findById((long) personDataTypeId, con);
		if (type == null || !PersonDataTypesRequest.isOfOrg(type, orgId, true))
			return getErrorResponse(404, "Person data type with ID '" + personDataTypeId + "' not found.");
		PersonDataChoice pattern = new PersonDataChoice();
		// The example sets only personDataTypeId, so every choice of this type matches.
		pattern.setAttribute("personDataTypeId", type.getId());
		PersonDataChoiceResponse response = new PersonDataChoiceResponse();
		response.setPersonDataChoices(PersonDataChoiceRequest.choiceDao().findByExample(pattern, con).toArray(new PersonDataChoice[0]));
		return response;
	}

	/** The rows of the choices, PersonDataChoice. */
	static AbstractDao<PersonDataChoice> choiceDao()
	{
		// A fresh anonymous DAO on each call, whose create supplies PersonDataChoice instances.
		return new AbstractDao<PersonDataChoice>(RequestContext.getInstance(), null)
		{
			@Override
			protected PersonDataChoice create()
			{
				return new PersonDataChoice();
			}
		};
	}
}
