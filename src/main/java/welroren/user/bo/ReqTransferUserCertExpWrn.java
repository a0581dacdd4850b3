package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks to hand the warnings of expiring user certificates over.
 */
public class ReqTransferUserCertExpWrn extends SecPKIRequest
{
	private static final long serialVersionUID = 100239L;

	@Override
	public String getRequestName()
	{
		return "ReqTransferUserCertExpWrn";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new ResTransferUserCertExpWrn(errorCode, errorMessage);
	}
}
