/*
 * Checked exception that carries an integer code, returned by both getStatusCode and getErrorCode.
 * The constructor that takes no code leaves it at 0.
 */
package seltato;

public class SeltaToException extends Exception
{
	private static final long serialVersionUID = 20210429001L;
	
	private int statusCode; 
	
	public SeltaToException( String msg, int statusCode)
	{
		super( msg);
		this.statusCode = statusCode;
	}
	
	
	public SeltaToException( String msg, int statusCode, Throwable cause)
	{
		// Delegating to the message-and-cause constructor sets the cause first; the code is
		// assigned afterwards.
		this( msg, cause);
		this.statusCode = statusCode;
	}
	
	
	public SeltaToException( String msg, Throwable cause)
	{
		super( msg, cause);
	}
	
	
	public int getStatusCode()
	{
		return this.statusCode;
	}
	
	
	public int getErrorCode()
	{
		return this.statusCode;
	}
}
