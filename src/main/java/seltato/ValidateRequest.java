package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/** SecPKI API request whether a SecSign ID exists at the SecSign ID Server. Answered with a {@link FlagResponse}. */
public class ValidateRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100125L;

	private String userId;

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new FlagResponse(errorCode, errorMessage);
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secsignid.validatesecsignid";
	}

	@Override
	public String getAccount()
	{
		return userId;
	}

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
}
