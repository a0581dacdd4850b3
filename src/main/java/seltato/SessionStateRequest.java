package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/** SecPKI API request for the state of an authentication session at the SecSign ID Server. Answered with a {@link SessionState}. */
public class SessionStateRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100123L;

	private long authSessionId;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		SessionState state = new SessionState(0, null);
		state.setError(errorCode, errorMessage);
		return state;
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secsignid.getauthsessionstate";
	}

	public long getAuthSessionId() { return authSessionId; }
	public void setAuthSessionId(long authSessionId) { this.authSessionId = authSessionId; }
}
