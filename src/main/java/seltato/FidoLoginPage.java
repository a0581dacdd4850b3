/*
 * Runs the FIDO (WebAuthn) login step over two requests. A GET checks that no active session is
 * bound and that a login session exists and is not locked, then returns request options only when
 * the user has credentials for the request's host. A POST verifies the browser's assertion through
 * WebAuthnService against the same credential store and, on success, merges the session's login
 * response into the reply. Both first ask BaseSession whether a FIDO login is allowed and
 * otherwise return its error parameters.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class FidoLoginPage extends RestRequestHandler2 implements RequestMarker
{
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_134;
	}

	@Override
	protected void handleGet( RequestContext requestContext, Connection conn ) throws RestException
	{
		// An active bound session, a missing login session or a locked one each end the request
		// with a redirect to the root; data is cleared so only that key is sent.
		AbstractServerSession currentSession = serviceContext.getCurrentSession();
		if( (currentSession != null && currentSession.isActive()) || session == null || ((BaseSession) session).isLocked() ) 
		{
			data.clear();
			data.put("sendredirect", "/");
			return;
		}

		BaseSession pkiSession = (BaseSession) session;
		if( !BaseSession.isAllowed(session, BaseSession.Action.LOGIN, LoginMethod.FIDO) )
		{
			data.putAll( pkiSession.getLoginErrorParams(BaseSession.Action.LOGIN, LoginMethod.FIDO) );
			return;
		}
		
		String username = session.getLoginIdentifier();
		prepareFidoAuthentication( username, conn );
		Log.info("Login: FIDO Login was prepared");		
	}
	
	@Override
	protected void handlePostOrPut( RequestContext requestContext, Connection conn ) throws SQLException, ServiceException, RestException
	{   
		BaseSession pkiSession = (BaseSession) session;
		// A null session has no error parameters to return, so it fails with a RestException
		// instead.
		if( !BaseSession.isAllowed(session, BaseSession.Action.LOGIN, LoginMethod.FIDO) )
		{
			if( pkiSession == null )
				throw new RestException( "This request is not allowed! Error code: LOGIN-RTL-C1" );
			data.putAll( pkiSession.getLoginErrorParams(BaseSession.Action.LOGIN, LoginMethod.FIDO) );
			return;
		}
		
		String username = session.getSessionUsername();
		Log.info("Login: attempting FIDO Login");
		// A false result, from a type other than "authenticate" or a missing assertion field, adds
		// nothing to data; a rejected assertion throws instead.
		boolean success = verifyFidoAuthentication( username, requestContext, conn );
		if( success )
		{
			Log.info("Login: FIDO Login was successful");

			SecSignID seltaToUser = getRequiredSecSignId( pkiSession.getUsername(), requestContext, conn );
			String userId = getSecSignIdValue( seltaToUser, true, requestContext, conn );
			data.putAll( pkiSession.buildLoginResponse(BaseSession.Action.LOGIN, LoginMethod.FIDO, userId, serviceContext, requestContext, conn) );
		}
	}
	
	private final void prepareFidoAuthentication( String username, Connection conn ) throws RestException
	{
		try
		{
			RequestContext requestContext = RequestContext.getCurrent();
			FidoCredentialStore credentialStore = new FidoCredentialStore( requestContext, getDataAccess() );

			// The request's host is the relying-party ID, so credentials registered under another
			// host do not count.
			String rp_id = getRequestParams().getHost();
			SecSignID secSignID = getRequiredSecSignId( username, requestContext, conn );

			// Note: Only if the given user has FIDO credentials the request options may be created and returned.
			if( !credentialStore.findCredentials(secSignID.getUserName(), rp_id, conn).isEmpty() )
			{
				PublicKeyCredentialRequestOptions requestOptions = WebAuthnService.startAuthentication( rp_id, secSignID, null, null, credentialStore, conn );
				data.put( "type", "authenticate" );
				data.put( "requestOptions", requestOptions.toMap() ); 
			}
			
			// success is set even without credentials; the client tells the cases apart by whether
			// type and requestOptions are present.
			data.put( "success", Boolean.TRUE ); // report success
		}
		catch( Exception e )
		{
			Log.error(e, "An error occured when preparing a Fido Login for user:'" + username + "'");
		    throw serverErrorException( "An error occured when preparing the Fido login" );
		}
	}
	
	public boolean verifyFidoAuthentication( String username, RequestContext requestContext, Connection conn ) throws RestException
	{
		SecSignID seltaToUser = getRequiredSecSignId( username, requestContext, conn );
		String type = getParameter( "type" );
		
		if( "authenticate".equalsIgnoreCase( type ) )
		{
			String credentialId = getParameter( "credentialId" );
			String clientDataJSON = getParameter( "clientDataJSON" );
			String authenticatorDataBase64 = getParameter( "authenticatorDataBase64" );
			String signatureBase64 = getParameter( "signatureBase64" );
			String userHandleBase64 = getParameter( "userHandleBase64" );

			// userHandleBase64 is optional and passed on as null; the other four are required.
			if( credentialId == null || clientDataJSON == null || authenticatorDataBase64 == null || signatureBase64 == null )
				return false;
			try
			{
				FidoCredentialStore credentialStore = new FidoCredentialStore( requestContext, getDataAccess() );
				// The result of finishAuthentication is not checked; only an exception from it
				// keeps the method from returning true.
				WebAuthnService.finishAuthentication( seltaToUser, credentialId, clientDataJSON, authenticatorDataBase64, signatureBase64, userHandleBase64, credentialStore, conn );
			}
			catch( Exception e )
			{
				Log.error(e);
				throw new RestException("Could not complete FIDO authentication.");
			}

			return true;
		}
		
		return false;
	}

	@Override
	protected void handleDelete( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}
	
	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}

}
