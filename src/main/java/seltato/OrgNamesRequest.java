/*
 * Answers a request for the organisations with two parallel arrays built from one listing of all
 * orgs: their short names and their IDs, in ascending ID order.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the names of the organisations that the admin may choose.
 */
public class OrgNamesRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100203L;

	private Org org;

	public void setOrg(Org org)
	{
		this.org = org;
	}

	@Override
	public String getRequestName()
	{
		return "OrgNamesRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgNamesResponse(errorCode, errorMessage);
	}

	/** Answered with the short names of all organisations. */
	@Override
	public SecPKIResponse serve(Long orgId, Connection con) throws SQLException
	{
		OrgNamesResponse response = new OrgNamesResponse();
		// One listing feeds both arrays, so names[i] and ids[i] belong to the same org; getAllOrgs
		// also records the lowest ID as OrgDao's first org.
		java.util.Collection<Org> orgs = new OrgDao(RequestContext.getInstance(), null).getAllOrgs(con).values();
		response.setOrgNames(orgs.stream().map(Org::getShortName).toArray(String[]::new));
		response.setOrgIds(orgs.stream().map(Org::getId).toArray(Long[]::new));
		return response;
	}
}
