package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of storing the SecPKI settings: status code 0, or the error.
 */
public class SecPKIAdminUpdateResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100210L;

	public SecPKIAdminUpdateResponse()
	{
	}

	public SecPKIAdminUpdateResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
