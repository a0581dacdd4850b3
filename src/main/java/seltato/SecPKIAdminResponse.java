/*
 * Holds the SecPKI settings that answer an admin request, or the error code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;

/**
 * The SecPKI settings of the organisation.
 */
public class SecPKIAdminResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100208L;

	/**
	 * Stays null in an error response.
	 */
	private SecPKIAdmin secPKIAdmin;

	public SecPKIAdminResponse()
	{
	}

	public SecPKIAdminResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public SecPKIAdmin getSecPKIAdmin()
	{
		return secPKIAdmin;
	}
}
