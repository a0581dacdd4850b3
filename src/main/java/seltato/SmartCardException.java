package seltato;

/**
 * Failure while talking to a smart card or its reader.
 */
public class SmartCardException extends Exception
{
	public SmartCardException(String message)
	{
		super(message);
	}
}
