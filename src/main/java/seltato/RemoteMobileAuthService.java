/*
 * Implements the org access service by forwarding each session operation to a remote server
 * through the SecPKI API client taken from the request context. createAccount sends an
 * authentication-session request and wraps the server's answer in a local AuthSession, loadRecord
 * asks for that session's state, and validateSession and verifyAccess cancel it on the server.
 * isRegistered asks whether a user ID exists. Each SecPKIApiException is rethrown as a
 * SeltaToException whose code comes from toErrorCode. The socket, store, log and token methods
 * return null or do nothing.
 */
package seltato;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

public class RemoteMobileAuthService implements OrgAccessService
{
	private RequestContext context;
	private SecPKIApiIntern apiClient;
	
	
	
	public RemoteMobileAuthService( RequestContext context) throws ServiceException
	{
		this.context = context;
		
		Log.info( "Will use SecPKI API to contact the remote SecSign ID Server.");
		
		this.apiClient = context.getSecPkiApi();
		// Failing here at construction means every later method can call apiClient without a null
		// check.
		if( null == this.apiClient)
		{
			throw new ServiceException( "Cannot start the remote mobile authentication service since no SecPKI API"
											+ " to contact the SecSign ID Server is available.");
		}
	}

	
	@Override
	public void reset()
	{
	}
	
	
	@Override
	public SocketSession openSession( Socket socket)
	{
		// Always returns null, so callers get no socket session from this service.
		return null;
	}


	@Override
	public AuthSession createAccount( String userId,
										Long orgId,
										String deviceId,
										InetAddress ipAddress,
										String clientName,
										String clientVersion,
										InetAddress otherAddress,
										String appName,
										String appVersion,
										boolean confirmImage,
										boolean confirmTAN,
										boolean requireAppIcon,
										AuthOptions authOptions,
										int authLevel,
										List<String> allowedTypes,
										List<TwoFactorAction> alloweTwoFactorActions,
										Connection connection) throws SeltaToException
	{
		Log.info( "Requesting an authentication session for SecSign ID '" + userId + "'.");
		
		AuthSessionRequest authRequest = new AuthSessionRequest();
		authRequest.setUserId( userId);
		authRequest.setClientName( clientName);
		authRequest.setClientVersion( clientVersion);
		authRequest.setAppName( appName);
		authRequest.setAppVersion( appVersion);
		// ipAddress must not be null, since getHostAddress is called on it directly to send its
		// textual form.
		authRequest.setIpAddress( ipAddress.getHostAddress());
		authRequest.setDeviceId( deviceId);
		authRequest.setRequireConfirmation( confirmImage);
		
		long authSessionId;
		int timeout;
		byte[] passIcons;
		try
		{
			// On success the server supplies the session ID, the timeout (logged as seconds) and
			// the pass icons used below.
			AuthResponse authResponse = this.apiClient.requestAuthSession( authRequest);
			
			authSessionId = authResponse.getAuthSessionId();
			timeout = authResponse.getTimeout();
			passIcons = authResponse.getPassIcons();

			Log.debug( "Received the authentication session with ID \"" + authSessionId
						+ "\" for SecSign ID user ID \"" + userId
						+ "\" with a timeout of " + timeout + "sec.");
		}
		catch( SecPKIApiException e)
		{
			Log.error( e);
			String statusMessage = e.getMessage();
			
			// The API status appears in the message and is also mapped by toErrorCode; for
			// example, 4208 becomes error code 11.
			throw new SeltaToException( "Error when requesting an authentication session for SecSign ID user ID \""
											+ userId + "\": " + e.getStatus() + ": " + statusMessage,
										toErrorCode( e.getStatus()));
		}
		
		// The local session record combines the server's session ID, timeout and pass icons with
		// the caller's client, app, device and address data.
		SessionData sessionData = new SessionData( orgId,
													authSessionId,
													-1,
													clientName,
													clientVersion,
													otherAddress,
													appName,
													userId,
													false,
													requireAppIcon,
													deviceId,
													ipAddress,
													passIcons,
													confirmImage,
													timeout);
		// authOptions is applied only when given, so null leaves the value SessionData already
		// holds untouched.
		if( authOptions != null)
		{
			sessionData.setAuthOptions( authOptions);
		}
		
		sessionData.setAuthLevel( authLevel);
		sessionData.setAllowedTypes( allowedTypes);
		return new AuthSession( sessionData, false, null, null);
	}
	
	
	@Override
	/**
	 * Contacts the SecSign ID Server to check the status of an authentication session.
	 */
	public SessionState loadRecord( long authSessionId, Long orgId) throws SeltaToException
	{
		SessionStateRequest requestMsg = new SessionStateRequest();
		requestMsg.setAuthSessionId( authSessionId);
		
		try
		{
			// The request carries only the session ID, and the server's state object is returned
			// as is.
			return this.apiClient.getAuthSessionState( requestMsg);
		}
		catch( SecPKIApiException e)
		{
			String statusMessage = e.getMessage();
			
			throw new SeltaToException( "Error when getting status of the authentication session with ID \""
										+ authSessionId + "\": " + e.getStatus() + ": " + statusMessage,
									toErrorCode( e.getStatus()));
		}
	}
	
	
	@Override
	/**
	 * Contacts the SecSign ID Server to cancel an authentication session.
	 */
	public boolean validateSession( long authSessionId,
									InetAddress ipAddress,
									String deviceId,
									Long orgId,
									Connection connection) throws SeltaToException
	{
		CancelRequest cancelMsg = new CancelRequest();
		cancelMsg.setAuthSessionId( authSessionId);
		
		try
		{
			// This cancels the session on the server instead of checking it. The method returns
			// true whenever the cancel call does not throw, so it never returns false.
			this.apiClient.cancelAuthSession( cancelMsg);
			Log.debug( "Authentication session with ID \"" + authSessionId + "\" canceled.");
		}
		catch( SecPKIApiException e)
		{
			String statusMessage = e.getMessage();
			
			throw new SeltaToException( "Error when canceling the authentication session with ID \""
										+ authSessionId + "\": " + e.getStatus() + ": " + statusMessage,
									toErrorCode( e.getStatus()));
		}
		
		return true;
	}

	
	@Override
	public boolean verifyAccess( long authSessionId,
								InetAddress ipAddress,
								String deviceId,
								Long orgId,
								Connection connection) throws SeltaToException
	{
		// Delegates to validateSession, so verifying access also cancels the session on the
		// server.
		return validateSession( authSessionId, ipAddress, deviceId, orgId, connection);
	}

	
	@Override
	/**
	 * Contacts the SecSign ID Server to validate the existence of a SecSign ID user ID.
	 */
	public boolean isRegistered( String userId, Long orgId, Connection connection) throws SeltaToException
	{
		ValidateRequest validateRequest = new ValidateRequest();
		validateRequest.setUserId( userId);
		FlagResponse validateResponse;
		try
		{
			validateResponse = this.apiClient.validateSecSignID( validateRequest);
		}
		catch( SecPKIApiException e)
		{
			String statusMessage = e.getMessage();
			
			throw new SeltaToException( "Error when validating the SecSign ID \""
										+ userId + "\": " + e.getStatus() + ": " + statusMessage,
									toErrorCode( e.getStatus()));
		}
		
		// The server's flag is both logged and returned, while API errors throw instead of
		// yielding false.
		boolean result = validateResponse.isValid();
			
		Log.debug( "SecSign ID user ID \"" + userId + ((result) ? "\" exists." : "\" does not exist."));
			
		return validateResponse.isValid();
	}
	
	
	@Override
	public FirebasePushQueue getStore()
	{
		// Returns null, like getLogs and getTokens, since this service keeps no local push queue.
		return null;
	}
	
	
	@Override
	public SessionLog getLogs()
	{
		return null;
	}
	
	
	@Override
	public void updateLastLogin( Long orgId, Date lastLogin, Connection sqlConnection)
	{
	}


	@Override
	public SessionLog getTokens()
	{
		return null;
	}

	
	/**
	 * Maps a status code of the SecPKI API to an internal error code.
	 */
	public static int toErrorCode( int httpStatus)
	{
		// Several API statuses map to 19, and so does every unlisted status such as 4205 or 500.
		// Code 19 therefore cannot be traced back to one status.
		switch( httpStatus)
		{
			case 4200:
				return 2;
				
			case 4201:
				return 5;
				
			case 4203:
				return 14;
				
			case 4204:
				return 19;
				
			case 4206:
				return 19;
				
			case 4207:
				return 19;
				
			case 4208:
				return 11;
				
			case 4209:
				return 18;
				
			case 4210:
				return 19;
				
			case 4211:
				return 22;
				
			case 4212:
				return 9;
				
			case 4214:
				return 37;
				
			default:
				return 19;
		}
	}


	/**
	 * The SecPKI API status that toErrorCode maps back to the internal error code, for the server's
	 * answer; 19 and codes it does not map stay as they are.
	 */
	public static int toApiStatus( int errorCode)
	{
		// Scans the statuses upward and returns the first that maps to errorCode: 11 yields 4208,
		// while 3 matches none and is returned unchanged. Code 19 is skipped because 4204, 4206
		// and others all map to it.
		for( int status = 4200; status <= 4214; status++)
		{
			if( errorCode != 19 && toErrorCode( status) == errorCode)
			{
				return status;
			}
		}
		return errorCode;
	}


	protected RequestContext getContext()
	{
		return this.context;
	}
}
