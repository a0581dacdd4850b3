package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

	/** Answered with the IDs of the person data types that users of the organisation hold data of. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException
	{
		List<Integer> ids = new ArrayList<>();
		try (PreparedStatement stmt = con.prepareStatement("SELECT DISTINCT e.personDataTypeId FROM ExtPersonData e JOIN UserId u"
				+ " ON u.UserIdId = e.userIdId WHERE u.orgId = ? AND e.personDataTypeId IS NOT NULL ORDER BY 1"))
		{
			stmt.setObject(1, orgId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
					ids.add(rs.getInt(1));
			}
		}
		UsedPersonDataTypeIdResponse response = new UsedPersonDataTypeIdResponse();
		response.setUsedPersonDataTypeIds(ids.toArray(new Integer[0]));
		return response;
	}
}
