/*
 * Names the request for the server and ties it to SecPKIAdminResponse, the type its error answers
 * take.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks for the SecPKI settings of the organisation.
 */
public class SecPKIAdminRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100207L;

	@Override
	public String getRequestName()
	{
		return "SecPKIAdminRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		// An error answer keeps this request's own response type.
		return new SecPKIAdminResponse(errorCode, errorMessage);
	}
}
