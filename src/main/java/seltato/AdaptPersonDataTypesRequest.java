package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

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

	/**
	 * Stores the organisation's person data types as given: a type without ID is added, the others
	 * get their descriptions; the organisation's types not given are removed. Global types stay.
	 */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException, ServiceException
	{
		PersonDataTypeDao dao = new PersonDataTypeDao(RequestContext.getInstance(), null);
		Set<Long> given = new HashSet<>();
		for (PersonDataType type : personDataTypes == null ? new PersonDataType[0] : personDataTypes)
		{
			PersonDataType own = new PersonDataType();
			own.setAttribute("orgId", orgId);
			if (type.getId() == null)
			{
				own.setDescription(type.getDescription());
				dao.insert(own, con);
				given.add(own.getId());
			}
			else
			{
				PersonDataType values = new PersonDataType();
				values.setDescription(type.getDescription());
				own.setId(type.getId());
				dao.update(values, own, con);
				given.add(type.getId());
			}
		}
		PersonDataType pattern = new PersonDataType();
		pattern.setAttribute("orgId", orgId);
		for (PersonDataType stored : dao.findByExample(pattern, con))
		{
			if (!given.contains(stored.getId()))
				dao.deleteById(stored.getId(), con);
		}
		return new AdaptPersonDataTypesResponse();
	}
}
