package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of handing the certificate expiry warnings over: status code 0, or the error.
 */
public class ResTransferUserCertExpWrn extends SecPKIResponse
{
	private static final long serialVersionUID = 100240L;

	public ResTransferUserCertExpWrn()
	{
	}

	public ResTransferUserCertExpWrn(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
