/*
 * Carries the SecPKI settings that are to be stored. Its name identifies it to the server, and its
 * errors come back as SecPKIAdminUpdateResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;

/**
 * Asks to store the SecPKI settings of the organisation.
 */
public class SecPKIAdminUpdateRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100209L;

	/**
	 * Null until setSecPKIAdmin is called.
	 */
	private SecPKIAdmin secPKIAdmin;

	public void setSecPKIAdmin(SecPKIAdmin secPKIAdmin)
	{
		this.secPKIAdmin = secPKIAdmin;
	}

	@Override
	public String getRequestName()
	{
		return "SecPKIAdminUpdateRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		// An error answer carries only the code and the message.
		return new SecPKIAdminUpdateResponse(errorCode, errorMessage);
	}
}
