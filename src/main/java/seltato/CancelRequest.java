/*
 * Carries the id of an authentication session to cancel. The request is known by a fixed name, and
 * any error becomes a plain SecPKIResponse with only a code and a message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/** SecPKI API request for cancelling an authentication session at the SecSign ID Server. */
public class CancelRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100124L;

	/**
	 * Stays 0 until setAuthSessionId is called.
	 */
	private long authSessionId;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new SecPKIResponse(errorCode, errorMessage);
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secsignid.cancelauthsession";
	}

	public long getAuthSessionId() { return authSessionId; }
	public void setAuthSessionId(long authSessionId) { this.authSessionId = authSessionId; }
}
