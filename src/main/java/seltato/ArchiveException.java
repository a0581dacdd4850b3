package seltato;

/**
 * The documents could not be stored back where they came from.
 */
public class ArchiveException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ArchiveException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
