package welroren.secpki.api;

/** A failed call of the SecPKI API, with the status code the server answered. */
public class SecPKIApiException extends Exception
{
	private static final long serialVersionUID = 100003L;

	private final int status;

	public SecPKIApiException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	public SecPKIApiException(int status, String message, Throwable cause)
	{
		super(message, cause);
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
