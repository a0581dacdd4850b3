package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The outcome of storing the choices: status code 0, or the error.
 */
public class SetPersonDataChoiceResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100232L;

	public SetPersonDataChoiceResponse()
	{
	}

	public SetPersonDataChoiceResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
