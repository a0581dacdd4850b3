package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The status of the organisation: status code 0, or the error.
 */
public class OrgStatusResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100202L;

	public OrgStatusResponse()
	{
	}

	public OrgStatusResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
