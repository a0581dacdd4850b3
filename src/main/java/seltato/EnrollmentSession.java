package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Login session of type 16: the account session that a login or sign-up flow opens for a SecSign ID
 * once it is known (LdapPasswordLoginStep, SignUpSessionFactory). It may stand in for the session
 * the flow began in, which it keeps as its parent.
 */
public class EnrollmentSession extends BaseSession
{
	private BaseSession parentSession;

	public EnrollmentSession(final String sessionId, final String loginName, final InetAddress clientAddress, final String userAgent,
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

	/** Takes over the flow of the session it replaces: its redirect target and login method. */
	public void copyFrom(final BaseSession previousSession)
	{
		setRedirectTarget(previousSession.getSavedRedirect());
		setLoginMethod(previousSession.getLoginMethod());
		setPreviousSession(previousSession);
	}

	/** Whether an e-mail OTP that was sent to the user waits to be entered. */
	public boolean hasPendingOtp()
	{
		return getSecSignId() != null && RequestContext.getInstance().getAuthService().hasMailOtp(getSecSignId(), null, getOrgId(), null);
	}

	public void clearOtp()
	{
		if (getSecSignId() != null)
		{
			RequestContext.getInstance().getAuthService().clearMailOtp(getSecSignId());
		}
	}

	/** Keeps the changed flow: the session is in use again from now. */
	public void commitChanges()
	{
		refreshActivity();
	}

	/** The login type ID (LoginMethod.fromId) that the user stored as their own, else that of the method the flow uses. */
	public Long getPreferredMethodId(final RequestContext context, final Connection con)
	{
		final Long stored = getSecSignId() == null ? null : getSecSignId().getLoginTypeId();
		return stored != null ? stored : getLoginMethod().getId();
	}
}
