package seltato;

/** Something that a request or a setting names does not exist. */
public class NotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotFoundException(String message)
	{
		super(message);
	}
}
