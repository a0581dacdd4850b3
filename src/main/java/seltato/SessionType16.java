package seltato;

import java.net.InetAddress;

/**
 * Login session of type 16: the account session that a login or sign-up flow opens for a SecSign ID
 * once it is known (LdapPasswordLoginStep, SignUpSessionFactory). It may stand in for the session
 * the flow began in, which it keeps as its parent.
 */
public class SessionType16 extends BaseSession
{
	private BaseSession parentSession;

	public SessionType16(final String sessionId, final String loginName, final InetAddress clientAddress, final String userAgent,
			final Long orgId)
	{
		super(sessionId, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 16;
	}

	/** The session of the flow that this one replaces. */
	public void setPreviousSession(final BaseSession previousSession)
	{
		this.parentSession = previousSession;
	}

	public BaseSession getParentSession()
	{
		return parentSession;
	}
}
