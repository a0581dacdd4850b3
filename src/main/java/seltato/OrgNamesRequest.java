package seltato;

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
}
