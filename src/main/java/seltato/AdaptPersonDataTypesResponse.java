package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of storing the person data types: status code 0, or the error.
 */
public class AdaptPersonDataTypesResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100220L;

	public AdaptPersonDataTypesResponse()
	{
	}

	public AdaptPersonDataTypesResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
