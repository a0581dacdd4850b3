package welroren.secpki.api;

import java.io.Serializable;

/** A response of the SecPKI API: error code 0 when the request succeeded, else the code and its message. */
public class SecPKIResponse implements Serializable
{
	private static final long serialVersionUID = 100002L;

	private int errorCode;
	private String errorMessage;

	public SecPKIResponse()
	{
	}

	public SecPKIResponse(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public boolean isError()
	{
		return errorCode != 0;
	}

	public void setError(int errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/** The error code and message under the names the web handlers use; 0 is success. */
	public int getStatusCode()
	{
		return errorCode;
	}

	public String getStatusMsg()
	{
		return errorMessage;
	}

	public boolean isSuccess()
	{
		return errorCode == 0;
	}
}
