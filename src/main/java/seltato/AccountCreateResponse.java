package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The SecPKI server's answer to an account creation: status code (0 = created) and message.
 */
public class AccountCreateResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100240L;

	public AccountCreateResponse(int statusCode, String statusMsg)
	{
		super(statusCode, statusMsg);
	}
}
