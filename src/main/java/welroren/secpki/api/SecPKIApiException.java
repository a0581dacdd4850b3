package welroren.secpki.api;

/** A failed call of the SecPKI API, with the status code the server answered. */
public class SecPKIApiException extends seltato.ServiceException
{
	private static final long serialVersionUID = 100003L;

	private final int status;

	public SecPKIApiException(int status, String message)
	{
		super(status, message);
		this.status = status;
	}

	public SecPKIApiException(int status, String message, Throwable cause)
	{
		super(status, message, cause);
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}
}
