/*
 * Replaces all stored choices of one person data type. serve looks the type up and checks through
 * PersonDataTypesRequest.isOfOrg that it belongs to the calling organisation. It then deletes the
 * choices matching a pattern on the type's ID and inserts the request's choices anew. The setters
 * must be called before serve. A null choice array leaves the type with no choices, and a failed
 * check yields a 404 error response instead.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;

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

	/** Replaces the choices of the type, which must be the organisation's own. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		// The int ID is widened to long for the lookup. A missing type and a type of another
		// organisation both give the same 404 answer.
		PersonDataType type = new PersonDataTypeDao(RequestContext.getInstance(), null).findById((long) personDataTypeId, con);
		if (type == null || !PersonDataTypesRequest.isOfOrg(type, orgId, false))
			return getErrorResponse(404, "Person data type with ID '" + personDataTypeId + "' not found in the organisation.");
		AbstractDao<PersonDataChoice> dao = PersonDataChoiceRequest.choiceDao();
		PersonDataChoice pattern = new PersonDataChoice();
		pattern.setAttribute("personDataTypeId", type.getId());
		// Deleting before inserting makes the call a full replacement: choices absent from the
		// request are gone afterwards, and sending the same list twice still leaves one copy of
		// each.
		dao.delete(pattern, con);
		for (PersonDataChoice choice : personDataChoices == null ? new PersonDataChoice[0] : personDataChoices)
		{
			// The ID is cleared so each choice is inserted as a new row even if the client sent an
			// existing ID, and the type ID is forced to the type that passed the check.
			choice.setId(null);
			choice.setAttribute("personDataTypeId", type.getId());
			dao.insert(choice, con);
		}
		return new SetPersonDataChoiceResponse();
	}
}
