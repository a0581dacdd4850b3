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

	/** Keeps the target only when it is a path on this server; a URL of another site is ignored. */
	public void setRedirectTarget(final String redirectTarget)
	{
		if (redirectTarget == null || OidcIdentityBrokerHandler.isLocalPath(redirectTarget))
		{
			this.redirectTarget = redirectTarget;
		}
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

	/** The SecSign ID that the login steps check (login binds it to the session at the end). */
	private SecSignID flowSecSignId;
	/** Whether the user's password is kept by this server rather than by a directory. */
	private boolean localPassword;
	private boolean locked;

	/** Whether a login flow may send the caller on to its saved redirect target. */
	public static boolean isRedirectAllowed()
	{
		return true;
	}

	/** Whether the session's login flow takes that method for the action. */
	public static boolean isAllowed(final AbstractServerSession session, final Action action, final LoginMethod method)
	{
		return session instanceof BaseSession && ((BaseSession) session).isOpen() && ((BaseSession) session).getLoginMethod() == method;
	}

	/**
	 * Starts the login steps for the SecSign ID: the password step when it has a password, the
	 * e-mail OTP step with the password when a reset is pending. False when the ID has no way to log
	 * in yet.
	 */
	public boolean initializeSession(final SecSignID secSignId, final SecSignWebHandler webHandler, final RequestContext context,
			final Connection con)
	{
		setLoginName(secSignId.getUserName());
		flowSecSignId = secSignId;
		userKnown = true;
		passwordMissing = secSignId.getPassword() == null;
		localPassword = !passwordMissing;
		try
		{
			locked = context.getAuthService().getUserStatus(secSignId, con) != 1;
		}
		catch (final SeltaToException e)
		{
			Log.error(e);
			locked = true;
		}
		return !passwordMissing;
	}

	/** The SecSign ID of the login flow; once logged in, the session's. */
	@Override
	public SecSignID getSecSignId()
	{
		return super.getSecSignId() != null ? super.getSecSignId() : flowSecSignId;
	}

	/**
	 * The answer of a login step. Without an action: the step the client is to show next. With an
	 * action: the step of that method is done, so either the next method of the session follows
	 * (the e-mail OTP after the password) or the flow is complete: the session is logged in and the
	 * answer names the redirect target.
	 */
	public Map<String, Object> buildLoginResponse(final Action action, final LoginMethod method, final String secSignIdValue,
			final SecSignWebHandler webHandler, final RequestContext context, final Connection con) throws RestException
	{
		final Map<String, Object> data = new HashMap<>();
		data.put("secsignid", secSignIdValue != null ? secSignIdValue : getLoginIdentifier());
		if (action == null)
		{
			data.put("loginmethod", loginMethod.name().toLowerCase());
			return data;
		}
		if (method == LoginMethod.PASSWORD && loginMethod == LoginMethod.MAIL_OTP_WITH_PW)
		{
			data.put("loginmethod", loginMethod.name().toLowerCase());
			return data;
		}
		complete();
		if (!isLoggedIn())
		{
			login(con);
			webHandler.addCookie(createCookie());
		}
		data.put("sendredirect", StringUtils.hasText(redirectTarget) ? redirectTarget : "/");
		return data;
	}

	public boolean hasLocalPassword()
	{
		return localPassword;
	}

	/** Whether the user is locked (status other than active) and may not log in. */
	public boolean isLocked()
	{
		return locked;
	}

	/** Each login flow here offers the one method it assigned; the client cannot switch it. */
	public boolean isMethodChangeAllowed()
	{
		return false;
	}

	public boolean hasSingleMethod()
	{
		return true;
	}

	/** A user with a password of this server logs in here, not at a directory. */
	public boolean isLocalLoginRequired()
	{
		return localPassword;
	}

	/** The login page's title and description that the flow's caller set, or null. */
	public String getLoginTitle()
	{
		return (String) getAttribute("logintitle");
	}

	public String getLoginDescription()
	{
		return (String) getAttribute("logindescription");
	}

	/** The answer when the flow does not take that method for the action: the error and the method it takes. */
	public Map<String, Object> getLoginErrorParams(final Action action, final LoginMethod method)
	{
		final Map<String, Object> data = new HashMap<>();
		data.put("errormsg", "The login method " + method.name().toLowerCase() + " is not allowed here.");
		data.put("loginmethod", loginMethod.name().toLowerCase());
		return data;
	}

	/** The e-mail address that the user entered in this flow (to be kept once a mail OTP confirms it), or null. */
	public String getEmailAddress()
	{
		return (String) getAttribute("emailaddress");
	}

	/** Takes the request's redirect target, if it names one, as the target after the login. */
	public void applyRequestContext(final SecSignWebHandler webHandler, final RequestContext context, final Connection con)
	{
		if (webHandler.getRedirectUrl() != null)
		{
			setRedirectTarget(webHandler.getRedirectUrl());
		}
	}

	/** Whether the flow uses a method other than the password alone. */
	public boolean isMethodChanged()
	{
		return loginMethod != LoginMethod.PASSWORD;
	}

	public boolean isMethodChangeLocked()
	{
		return !isMethodChangeAllowed();
	}

	/** A password step is to start over from the user name when the flow has no user. */
	public boolean isLoginRedirectRequired()
	{
		return getLoginIdentifier() == null || isClosed();
	}

}
