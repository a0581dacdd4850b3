package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * Login session of type 14 (SecSignIdServer.createSession), the base of the sign-up session and
 * of session types 16 and 18. It is a ServerSession, so a login through it links and starts the
 * same post-login work; on top it keeps the state of the interactive login flow.
 */
public class BaseSession extends ServerSession
{
	/** The flow a login session is in (SignUpSession, SignUpSessionFactory). */
	public enum SessionPhase { ONBOARDING }

	/** What a login request asks for (LdapPasswordLoginStep, MailOtpLogin, PasswordResetStep). */
	public enum Action { LOGIN }

	/** A step of the login flow (FidoLoginPage). */
	public enum Step { LOGIN }

	/** The name of the browser's user cookie, which keeps the name the user logs in with. */
	public static final String USER_COOKIE = "secsign-server-usr";

	/** Set once the flow is complete; a closed session is no longer open. */
	private boolean closed;

	/** Kept alive beyond one request (SignUpSession sets it once its parameters are given). */
	private boolean sustainable;

	private String redirectTarget;
	private boolean userKnown;
	private boolean errorState;
	private boolean initialized;
	private boolean loginRejected;
	private boolean ldapAuthenticated;

	public BaseSession(final String sessionKeyPrefix, final String loginName,
			final InetAddress clientAddress, final String userAgent, final Long orgId)
	{
		super(sessionKeyPrefix, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 14;
	}

	/** The phase of the login flow, null once the account needs no onboarding. */
	private SessionPhase phase;
	private LoginMethod loginMethod = LoginMethod.PASSWORD;
	private boolean inProgress;
	/** Whether the assigned SecSign ID still has to set its password. */
	private boolean passwordMissing;

	/**
	 * Binds the SecSign ID to this session and starts its login flow: with onboarding while the ID
	 * has no password yet.
	 */
	public void assignIdentity(final SecSignID secSignId, final SecSignWebHandler webHandler, final RequestContext context,
			final Connection con)
	{
		setLoginName(secSignId.getUserName());
		passwordMissing = secSignId.getPassword() == null;
		phase = passwordMissing ? SessionPhase.ONBOARDING : null;
		inProgress = true;
	}

	/**
	 * Takes the flow one step: while a password login waits for the password to be set, the answer
	 * asks for it; else the user is logged in. The answer's data for the client.
	 */
	public Map<String, Object> processStep(final SecSignWebHandler webHandler, final RequestContext context, final Connection con)
			throws RestException
	{
		final Map<String, Object> data = new HashMap<>();
		data.put("secsignid", getLoginIdentifier());
		if (inProgress && phase == SessionPhase.ONBOARDING && loginMethod == LoginMethod.PASSWORD && passwordMissing)
		{
			data.put("onboarding", true);
			data.put("setpassword", true);
			return data;
		}
		if (inProgress)
		{
			phase = null;
			login(con);
			inProgress = false;
		}
		data.put("loggedin", isLoggedIn());
		return data;
	}

	/** Runs the client's command: the phase and login method it chose, then the next step. */
	public Map<String, Object> dispatchCommand(final SessionPhase phase, final LoginMethod method, final String param,
			final SecSignWebHandler webHandler, final RequestContext context, final Connection con) throws RestException
	{
		this.phase = phase;
		if (method != null)
		{
			this.loginMethod = method;
		}
		return processStep(webHandler, context, con);
	}

	public boolean isInProgress()
	{
		return inProgress;
	}

	public SessionPhase getPhase()
	{
		return phase;
	}

	public LoginMethod getLoginMethod()
	{
		return loginMethod;
	}

	public void setLoginMethod(final LoginMethod loginMethod)
	{
		this.loginMethod = loginMethod;
	}

	/** Marks the login flow of this session as done. */
	public void complete()
	{
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public boolean isOpen()
	{
		return !closed;
	}

	/** An open session may be taken up again by a later request of the same client. */
	public boolean isReusable()
	{
		return isOpen();
	}

	public void setSustainable(final boolean sustainable)
	{
		this.sustainable = sustainable;
	}

	/** The name the login was started with. */
	public String getLoginName()
	{
		return getLoginIdentifier();
	}

	public String getUsername()
	{
		return getLoginIdentifier();
	}

	public void setRedirectTarget(final String redirectTarget)
	{
		this.redirectTarget = redirectTarget;
	}

	/** The redirect target saved with the login request, to be sent when the login is done. */
	public String getSavedRedirect()
	{
		return redirectTarget;
	}

	/** The saved redirect target while the flow has not been completed. */
	public String getPendingRedirect()
	{
		return closed ? null : redirectTarget;
	}

	public void setUserKnown(final boolean userKnown)
	{
		this.userKnown = userKnown;
	}

	/** Whether a SecSign ID was found for the entered name. */
	public boolean userExists()
	{
		return userKnown;
	}

	public void setErrorState(final boolean errorState)
	{
		this.errorState = errorState;
	}

	public void setInitialized(final boolean initialized)
	{
		this.initialized = initialized;
	}

	public void setLoginRejected(final boolean loginRejected)
	{
		this.loginRejected = loginRejected;
	}

	public void setLdapAuthenticated(final boolean ldapAuthenticated)
	{
		this.ldapAuthenticated = ldapAuthenticated;
	}
}
