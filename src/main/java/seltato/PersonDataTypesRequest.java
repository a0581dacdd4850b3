package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataType;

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

	/** Answered with the organisation's own person data types and the global ones (of no organisation). */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException
	{
		PersonDataTypesResponse response = new PersonDataTypesResponse();
		response.setPersonDataTypes(new PersonDataTypeDao(RequestContext.getInstance(), null).findAll(con).stream()
				.filter(type -> isOfOrg(type, orgId, true)).toArray(PersonDataType[]::new));
		return response;
	}

	/** Whether the type is the organisation's own, or (where global is set) one of no organisation. */
	static boolean isOfOrg(PersonDataType type, Long orgId, boolean global)
	{
		Object typeOrgId = Entity.convert(type.getAttribute("orgId"), Long.class);
		return typeOrgId == null ? global : typeOrgId.equals(orgId);
	}
}
