package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the request for the trusted CAs: status code 0, or the error.
 */
public class TrustedCaListResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100212L;

	public TrustedCaListResponse()
	{
	}

	public TrustedCaListResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
