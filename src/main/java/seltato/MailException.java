package seltato;

/**
 * An error reported by the mail transport, with the error code that the caller hands on.
 */
public class MailException extends Exception
{
	private final int errorCode;

	public MailException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public MailException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
