package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the request for the count of signed hashes: status code 0, or the error.
 */
public class OrgSigHashCountResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100236L;

	public OrgSigHashCountResponse()
	{
	}

	public OrgSigHashCountResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
