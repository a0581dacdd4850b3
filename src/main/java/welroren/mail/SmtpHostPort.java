package welroren.mail;

import welroren.http.TCPHostPort;

/**
 * An SMTP server: its endpoint, the login, the transport security ("none", "starttls", "ssl"), the
 * authentication mechanism and the timeout in milliseconds, and whether mail goes out as plain text
 * only.
 */
public class SmtpHostPort extends TCPHostPort
{
	private final String user;
	private final String password;
	private final String security;
	private final String authMechanism;
	private final int timeout;
	private Boolean sendPlainTextOnly;

	public SmtpHostPort(String hostName, int port, String user, String password, String security, String authMechanism, int timeout)
	{
		super(hostName, port);
		this.user = user;
		this.password = password;
		this.security = security;
		this.authMechanism = authMechanism;
		this.timeout = timeout;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSecurity()
	{
		return security;
	}

	public String getAuthMechanism()
	{
		return authMechanism;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public Boolean isSendPlainTextOnly()
	{
		return sendPlainTextOnly;
	}

	public void setSendPlainTextOnly(Boolean sendPlainTextOnly)
	{
		this.sendPlainTextOnly = sendPlainTextOnly;
	}
}
