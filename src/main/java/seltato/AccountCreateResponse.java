package seltato;

/**
 * The SecPKI server's answer to an account creation: status code (0 = created) and message.
 */
public class AccountCreateResponse
{
	private final int statusCode;

	private final String statusMsg;

	public AccountCreateResponse(int statusCode, String statusMsg)
	{
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMsg;
	}
}
