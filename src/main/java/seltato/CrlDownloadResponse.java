package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of starting the revocation list downloads: status code 0, or the error.
 */
public class CrlDownloadResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100214L;

	public CrlDownloadResponse()
	{
	}

	public CrlDownloadResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
