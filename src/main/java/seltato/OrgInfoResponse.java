package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the request for the information on the organisation: status code 0, or the error.
 */
public class OrgInfoResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100226L;

	public OrgInfoResponse()
	{
	}

	public OrgInfoResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
