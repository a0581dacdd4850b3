package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of handing the user group agents over: status code 0, or the error.
 */
public class ResTransferUserGroupAgent extends SecPKIResponse
{
	private static final long serialVersionUID = 100238L;

	public ResTransferUserGroupAgent()
	{
	}

	public ResTransferUserGroupAgent(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
