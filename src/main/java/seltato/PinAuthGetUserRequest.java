package seltato;

import welroren.secpki.bo.ReqGetUser;

/**
 * A user query of the SecPKI service that the application authenticates with its id, password and PIN.
 */
public class PinAuthGetUserRequest extends ReqGetUser
{
	private String applicationId;
	private String applicationPassword;
	private String applicationPin;

	public void setApplicationPINAuthentication(String applicationId, String applicationPassword, String applicationPin)
	{
		this.applicationId = applicationId;
		this.applicationPassword = applicationPassword;
		this.applicationPin = applicationPin;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public String getApplicationPassword()
	{
		return applicationPassword;
	}

	public String getApplicationPin()
	{
		return applicationPin;
	}
}
