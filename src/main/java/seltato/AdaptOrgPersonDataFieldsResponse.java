package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of storing the person data fields: status code 0, or the error.
 */
public class AdaptOrgPersonDataFieldsResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100224L;

	public AdaptOrgPersonDataFieldsResponse()
	{
	}

	public AdaptOrgPersonDataFieldsResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
