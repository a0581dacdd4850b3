package seltato;

/**
 * May be thrown if an error occurs during LDAP access.
 */
public class LdapException extends Exception
{
	private static final long serialVersionUID = -7935463238569557998L;
	
	public LdapException(String message)
	{
		super(message);
	}
	
	public LdapException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
