package seltato;

/**
 * A signing that failed, with its code; 602 means that the signer could not be started.
 */
public class SignException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int code;

	public SignException(int code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
