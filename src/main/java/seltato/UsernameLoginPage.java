/*
 * Handles the username step of a login on POST or PUT. It resolves the name against active LDAP
 * directories and local user records and records an error state for unknown or locked users. A
 * flow that belonged to another username is ended, and a login session is created, switching to
 * enrollment when a local account is not fully set up. The token is bound and a login response, or
 * a fake sign-in response after errors, is returned. DELETE cancels the session; GET is rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserConfig;

public class UsernameLoginPage extends RestRequestHandler2 implements RequestMarker
{
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_345;
	}

	@Override
	protected void handleGet( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	protected void handlePostOrPut( RequestContext requestContext, Connection conn ) throws SQLException, ServiceException, RestException
	{
		String username = getParameter( "username" );		
		Log.debug("Login: Start login for: " + username);
		SecSignID secSignId = null;
		
		boolean errorOccured = false;
		// If the user config cannot be loaded, the failure is only logged and these defaults
		// apply: fake login on, clearer errors off.
		boolean activateFakePwLoginForUnknownUserSetting = true;
		boolean showClearerErrors = false;
		Long orgId = getEffectiveOrgId();
		String redirect = serviceContext.getRedirectUrl();
		BaseSession currentFlowSession = null;
		boolean isLdapLogin = false;
		
		// A redirect saved on the ongoing flow session overrides the one from the service context.
		if( session instanceof BaseSession )
		{
			currentFlowSession = (BaseSession) session;
			String pendingRedirect = currentFlowSession.getSavedRedirect();
			if( StringUtils.hasText(pendingRedirect) )
				redirect = pendingRedirect;
		}

		if( StringUtils.hasText(redirect) )
			Log.debug("Login: Redirect is: " + redirect);
		
		AbstractServerSession currentSession = serviceContext.getCurrentSession();
		// An identified caller is not logged in again. Without a flow session, or when BaseSession
		// forbids redirects, the reply is cut to a redirect to the saved target or the dashboard
		// login path. Otherwise the flow's login response for the posted username is returned.
		if( currentSession != null && currentSession.hasIdentity() )
		{
			if( currentFlowSession == null || (!BaseSession.isRedirectAllowed()) )
			{
				data.clear();
				if( StringUtils.hasText(redirect) )
					data.put("sendredirect", redirect);
				else
					data.put("sendredirect", DashboardLoginPaths.getLoginPath());
				return;
			}
			
			SecSignID seltatoUser = getRequiredSecSignId( username, requestContext, conn );
			String userId = getSecSignIdValue( seltatoUser, true, requestContext, conn );
			data.putAll( currentFlowSession.buildLoginResponse( BaseSession.Action.LOGIN, null, userId, serviceContext, requestContext, conn ) );
			return;
		}

		SignUpUserContingentUtils utils = new SignUpUserContingentUtils(requestContext, null);
		try
		{
			UserConfig config = utils.loadUserConfig( getEffectiveOrgId(), conn );
			activateFakePwLoginForUnknownUserSetting = config.getFakePwLoginActive();
			showClearerErrors = config.getShowClearerErrors();
		}
		catch( ServiceException | SQLException e1 )
		{
			Log.error("Login: Failed to load the setting for active trusted devices from the database!");
			Log.error(e1);
		}
	
		ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao( requestContext, getDataAccess() );
		// The directories found here are both listed to the client as adList and probed for the
		// username below.
		List<LdapConnector> activeUserDirectories = extLdapDirDao.findActiveDirectories(3, orgId, conn);
		if( activeUserDirectories != null && !activeUserDirectories.isEmpty() )
		{
			data.put( "adPresent", Boolean.TRUE );
			Map<String, Map<String, Object>> adList = new HashMap<String, Map<String,Object>>();
			for( LdapConnector ldapConn : activeUserDirectories )
			{
				// Entries are keyed by the directory ID as a string, and a directory without a
				// name shows its LDAP URL; e.g. directory 7 with an empty name becomes key "7"
				// labelled with its URL.
				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("id", ldapConn.getExtLdapDirId());
				String dirName = ldapConn.getLdapDir().getName();
				if( StringUtils.isEmpty(dirName) )
					dirName = ldapConn.getLdapUrl();
				entry.put("name", dirName);
				adList.put( ldapConn.getExtLdapDirId().toString(), entry);
			}
			
			data.put( "adList", adList );			
		}
		
		String errorMessage = null;
		try 
		{
			LdapConnector ldapConn = null;
			
			// 1st check LDAP login
			if( activeUserDirectories != null && !activeUserDirectories.isEmpty() )
			{
				// The first directory that reports the user wins and later ones are not asked;
				// with no match, isLdapLogin stays false.
				for( LdapConnector activeLDAPConn : activeUserDirectories )
				{
					isLdapLogin = activeLDAPConn.userExists(username);
					if( isLdapLogin )
					{
						ldapConn = activeLDAPConn;
						Log.debug("Login: The user '" + username + "'was found in at least one of the active user directories. This login could be an ldap login.");
						break;
					}
				}
			}
				
			// 2nd check local user (regardless of the state 'isLDAPLogin')
			secSignId = getSecSignId( username, orgId, false, requestContext, conn );
			// Without a local record, a user found in LDAP continues under the directory's form of
			// the username; anyone else gets "User doesn't exist.". When directories are active,
			// that case also clears data, dropping adList and adPresent.
			if( secSignId == null )
			{
				Log.debug("User '" + username + "' does not exist locally in the SecSign ID Server.");
				if( activeUserDirectories != null && !activeUserDirectories.isEmpty() )
				{
					if( isLdapLogin )
						username = ldapConn.findUsername( username );
					else
					{
						Log.debug("User doesn't exist locally or in any active LDAPs for dashboard logins. Username: " + username);
						errorMessage = "User doesn't exist.";
						data.clear();
					}
				}
				else
				{
					Log.debug("User doesn't exist locally and there is no active LDAP for dashboard logins. Username: " + username);
					errorMessage = "User doesn't exist.";
				}
			}
			else // does exist locally
			{
				//check if the account is locked
				int lockState = getSignMeService().getUserStatus(secSignId, conn);
				//check if the account is irrecoverably locked
				if(lockState == 2)
				{
					errorMessage = "SecSign ID is locked!";
				}
				else if (lockState == 3)
				{
					errorMessage = "SecSign ID is irrecoverably locked!";
				}

				if( StringUtils.hasText(errorMessage) )
					Log.debug( "Login: The user '" + username + "' is locked and thus won't be able to log in.");
			}
			
		}
		catch( Exception e ) 
		{
			// Any exception in the checks above turns its message into the error and sets
			// errorOccured; an exception without a message still sets the flag but adds no
			// errormsg.
			Log.error(e);
			errorMessage = e.getMessage();
			Log.debug("Login: Won't be able to login '" + username + "' as an error occured: " + errorMessage);
			errorOccured = true;
		}

		if( StringUtils.hasText(errorMessage) )
		{
			// The specific reason is shown only when a flow session existed before this request
			// and clearer errors are enabled; otherwise every failure shows the same generic
			// message.
			if( currentFlowSession != null && showClearerErrors )
				data.put( "errormsg", errorMessage );
			else
				data.put( "errormsg", "An error occured!" );
			
			errorOccured = true;
		}
		
		String previousUsername = null;
		if( currentFlowSession != null )
			previousUsername = currentFlowSession.getLoginIdentifier();

		if( previousUsername != null )
		{
			// A different username ends the old flow. An EnrollmentSession falls back to its parent
			// session, and the flow is dropped if it is no longer active.
			if( !username.equals(previousUsername) )
			{
				Log.debug( "Login: Found an old login session that belongs to a different username ' " + previousUsername + "'. The old session will be ended and a new will be started for " + username);
				currentFlowSession.endSession();
				if( currentFlowSession instanceof EnrollmentSession )
				{
					BaseSession pSession = ((EnrollmentSession) currentFlowSession).getParentSession();
					if( pSession != null )
						currentFlowSession = pSession;
				}
				if( !currentFlowSession.isActive() )
					currentFlowSession = null;
			}
			else if( currentFlowSession.isMethodChangeAllowed() && StringUtils.hasText(currentFlowSession.getPendingRedirect()) )
			{
				// Same username, method change allowed and a pending redirect: the client is sent
				// there again and no new session is made.
				Log.info("Login: User entered their username in a 2nd tab while the login session was already in progress. Will forward again: " + currentFlowSession.getPendingRedirect() );
				data.put( "sendredirect", currentFlowSession.getPendingRedirect() );
				return;
			}
		}
		
		// Known users get a session built from the current flow under their stored user name.
		// Unknown users only get a new session when none exists or it is not the flow session, and
		// after an error that session carries no username.
		if( secSignId != null ) // this username is known to the server
		{
			session = serviceContext.createSession( currentFlowSession, secSignId.getUserName(), 14, false );
			currentFlowSession = (BaseSession) session;
			
			// A false result moves a non-LDAP user into an enrollment session; an LDAP user only
			// gets a debug entry and keeps this session.
			boolean isFullySetUp = currentFlowSession.initializeSession( secSignId, serviceContext, requestContext, conn );
			if( !isFullySetUp && !isLdapLogin )
			{
				session = serviceContext.createSession( null, secSignId.getUserName(), 16, false );
				EnrollmentSession enrollmentSession = (EnrollmentSession) session;
				
				enrollmentSession.initializeSession( secSignId, serviceContext, requestContext, conn );
				
				// State is copied from subclass sessions other than BaseSession and EnrollmentSession,
				// and the enrollment token is bound. A plain session is ended instead.
				if( !currentFlowSession.getClass().equals(BaseSession.class) && !(currentFlowSession instanceof EnrollmentSession) )
				{
					enrollmentSession.copyFrom( currentFlowSession );
					serviceContext.bindSessionToken( enrollmentSession.getSessionToken() );
				}
				else
					currentFlowSession.endSession();

				currentFlowSession = enrollmentSession;

				// When no alternative login can be set up, the enrollment session is ended and a
				// notification mail is attempted. errormsg is set whether or not the mail went
				// out, and enrollment is flagged true either way.
				boolean setUpAlternative = tryAlternativeLogins( enrollmentSession, secSignId, requestContext, conn );
				if( !setUpAlternative )
				{
					enrollmentSession.endSession();
					try
					{
						sendPasswordResetMail( secSignId, requestContext, conn );
					}
					catch(RestException | ServiceException | SeltaToException e)
					{
						Log.error(e, "Login: An error occured when trying to notify the admin, that the user '" + secSignId.getUserName() + "' cannot login due to the current set up of permissions.");
					}
					finally
					{
						data.put("errormsg", "An error occured. Please try again later or contact your admin.");
					}
				}
				
				data.put( "enrollment", Boolean.TRUE );
			}
			else if( !isFullySetUp && isLdapLogin )
				Log.debug( "Login: The user's '" + username + "' session isn't fully functional in that none of the allowed login methods are set up. But they also exist in a connected LDAP. This is likely a password-only login as in that case the password will be stored in the LDAP and not locally.");

		}
		else if( session == null || session != currentFlowSession )
			session = serviceContext.createSession( null, errorOccured ? null : username, 14, true ); // session not pre-loaded
		
		// From here on, session and currentFlowSession are the same object, whichever branch made
		// it, and its token is bound for the client's next requests.
		currentFlowSession = (BaseSession) session;
		currentFlowSession.setUserKnown( secSignId != null );
		
		serviceContext.bindSessionToken( currentFlowSession.getSessionToken() );
		currentFlowSession.setErrorState( errorOccured );
		
		if( StringUtils.hasText(redirect) )
			currentFlowSession.setRedirectTarget( redirect );

		if( currentFlowSession.hasLocalPassword() )
			data.put( "localpw", Boolean.TRUE );

		if( currentFlowSession.isMethodChangeAllowed() && !currentFlowSession.hasSingleMethod() )
			data.put("nomethodchange", Boolean.TRUE);

		// The login response is built when local login is asked for, no directories are active, or
		// the session requires local login, and never after an error.
		if( hasParameter("localLogin") || activeUserDirectories == null || activeUserDirectories.isEmpty() || currentFlowSession.isLocalLoginRequired() )
		{
			if( !errorOccured )
			{
				if( activeUserDirectories != null && !activeUserDirectories.isEmpty() )
				{
					if( currentFlowSession.isLocalLoginRequired() )
						Log.debug( "Login: Force a local login, i.e. username and password will be checked by the SecPKI Server itself, not by an LDAP server.");
				}
				
				data.putAll( currentFlowSession.buildLoginResponse( null, null, null, serviceContext, requestContext, conn ) );
			}
		}
		
		//create a fake sign-in page (ghost-authentication)
		if( errorOccured && activateFakePwLoginForUnknownUserSetting )
		{
			// With an error and fake login enabled, session is replaced by one made from the flow
			// and the username, and the flow session's login response is merged in.
			session = serviceContext.createSession( currentFlowSession, username, 18, true );
			data.putAll( currentFlowSession.buildLoginResponse( null, null, null, serviceContext, requestContext, conn ) );
		}
		
	}
	
	//tries to find an alternative for a login method
	private static boolean tryAlternativeLogins( EnrollmentSession enrollmentSession, SecSignID secSignId, RequestContext requestContext, Connection conn ) throws RestException, SQLException
	{
		// Checks run in order and the first match wins: a pending password reset on a password
		// login, a pending OTP, the preferred method if the user supports it, then mail OTP with
		// password when mail OTP is allowed and an OTP is set up. The last three clear the OTP and
		// commit; false means none applies.
		if( BooleanUtils.isTrue( secSignId.getResetPassword() ) && enrollmentSession.getLoginMethod() == LoginMethod.PASSWORD )
			return true;

		if( enrollmentSession.hasPendingOtp() )
		{
			enrollmentSession.clearOtp();
			enrollmentSession.commitChanges();
			return true;
		}
		
		Long methodId = enrollmentSession.getPreferredMethodId( requestContext, conn );
		
		if( methodId != null && getSignMeService().isMethodSupported( secSignId, methodId.intValue(), conn) )
		{	
			enrollmentSession.clearOtp();
			enrollmentSession.setLoginMethod(LoginMethod.fromId(methodId));
			enrollmentSession.commitChanges();
			return true;
		}
		
		boolean isMailOtpPresent = SecPkiService.isMailOtpAllowed(secSignId);
		boolean hasOtpSetup = getSignMeService().hasOtpSetup( secSignId, conn );
		if( isMailOtpPresent && hasOtpSetup )
		{
			enrollmentSession.clearOtp();
			enrollmentSession.setLoginMethod( LoginMethod.MAIL_OTP_WITH_PW );
			enrollmentSession.commitChanges();
			return true;
		}
		
		return false;
	}
	
	private final void sendPasswordResetMail( SecSignID seltaToUser, RequestContext requestContext, Connection conn ) throws RestException, ServiceException, SeltaToException
	{
		// Fills the mail template with the user name under SECSIGNID, always in English, and sends
		// it from the configured default sender. A false result from sendMail becomes a
		// RestException with status 500, which the only caller catches and logs.
		String secsignid = seltaToUser.getUserName();
		var systemMailSettings = requestContext.getServerConfig();

		String sender = systemMailSettings.getDefaultSenderAddress();
		String receiver = null;

		Map<String, String> variables = new HashMap<String, String>();
		variables.put( "SECSIGNID", secsignid );
		
		int langId = LanguageHandler.getId( "en" );

		SecPkiService secpki = getSignMeService();
		EMailPattern pattern = secpki.createMailPattern( 60, langId, variables, null, getEffectiveOrgId(), conn );
		boolean success = secpki.sendMail( sender, receiver, pattern.getSubject(), pattern.getBody(), true );
		if( !success )
			throw new RestException( "Can't reset password because the email can't be sent", 500 );
	}
	
	@Override
	protected void handleDelete( RequestContext requestContext, Connection conn ) 
	{
		// Nothing happens without a session. A BaseSession with no organisation is cancelled and
		// ended; any other is cancelled and ended only when BooleanUtils.areEqual finds its
		// organisation equal to the default one.
		if( session != null )
		{
			Long defaultOrgId = getDefaultOrgId();
			Long login_orgid = session.getOrgId();
			
			if( login_orgid == null && session instanceof BaseSession ) 
			{
				session.cancelAuthSession(requestContext, conn);
				session.endSession();
			}
			else 
			{
				if( BooleanUtils.areEqual(defaultOrgId, login_orgid) )
				{
					session.cancelAuthSession(requestContext, conn);
					session.endSession();
				}
			}
		}
	}

	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}
}
