/*
 * Names the request for the trusted CA list and answers its failures with the same response type
 * that success uses, carrying the error code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the trusted CAs.
 */
public class TrustedCaListRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100211L;

	@Override
	public String getRequestName()
	{
		return "TrustedCaListRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new TrustedCaListResponse(errorCode, errorMessage);
	}
}
