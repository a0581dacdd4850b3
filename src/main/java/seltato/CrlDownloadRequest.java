package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks to start the downloads of the CAs' revocation lists.
 */
public class CrlDownloadRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100213L;

	@Override
	public String getRequestName()
	{
		return "CrlDownloadRequest";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage)
	{
		return new CrlDownloadResponse(errorCode, errorMessage);
	}
}
