/*
 * A request type with a fixed name and a fixed error reply: an error becomes a
 * ResTransferUserGroupAgent carrying the error code and message.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks to hand the user group agents over.
 */
public class ReqTransferUserGroupAgent extends SecPKIRequest
{
	private static final long serialVersionUID = 100237L;

	@Override
	public String getRequestName()
	{
		// The same text as the class name.
		return "ReqTransferUserGroupAgent";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new ResTransferUserGroupAgent(errorCode, errorMessage);
	}
}
