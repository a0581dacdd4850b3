package seltato;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the status of the organisation.
 */
public class OrgStatusRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100201L;

	private Org org;

	public void setOrg(Org org)
	{
		this.org = org;
	}

	@Override
	public String getRequestName()
	{
		return "OrgStatusRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new OrgStatusResponse(errorCode, errorMessage);
	}
}
