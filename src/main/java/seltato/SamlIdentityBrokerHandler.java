/*
 * Serves the HTTP endpoints of a SAML identity broker. Metadata requests get the service-provider
 * metadata for one IdP. Broker requests run inside a single database transaction driven by
 * handleSamlBrokerCall, which picks one of three paths by target. The authorization path builds an
 * AuthnRequest and redirects the browser to the IdP. The login path verifies the posted
 * SAMLResponse, maps or onboards a local user, opens a session and redirects. The logout path ends
 * an existing SAML session. On every path the IdP name is the rest of the request path after a
 * fixed prefix, looked up through SamlIdpService.
 */
package seltato;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserStatus;

/**
 * Besides request handling, the class supplies the base handler's hooks: the dashboard login page,
 * the admin dashboard page, the shared auth service, the session parameter name and the SecSign ID
 * existence check.
 */
public class SamlIdentityBrokerHandler extends SecSignWebHandler {

	public SamlIdentityBrokerHandler( final HttpRequestContext reqInfo, final WebServerConnection servConn ) {
		super( reqInfo, servConn );
	}

	/**
	 * Only broker and metadata targets are handled. Any other target, and any broker call that
	 * returned without writing an answer (license flag off, unknown SAML state, logout without a
	 * SAML session, exception), reaches the generic 400 below.
	 */
	@Override
	protected void handleRequest() throws IOException {
		logRequestStart();

		if ( target.isSamlBrokerRequest() ) {
			this.processSamlBrokerRequest();
		} else if( target.isSamlMetadata() ) {
            this.sendSamlSpMetadata();
		}
		// A refused or failed broker call has written no answer: answer it rather than leave the client waiting
		if ( !isResponseSent() )
			sendError(400, "The SAML identity broker request could not be processed.", null, true);

		logRequestEnd();
	}

	/**
	 * Processes a SAML identity broker call inside a SecPKI transaction
	 * and rolls it back on failure.
	 */
	private final void processSamlBrokerRequest() {
		// Auto-commit is switched off so that every write made during the call commits together,
		// and only when handleSamlBrokerCall returns normally. This covers onboarding, external
		// username, user status, group membership and login history.
		final RequestContext app = RequestContext.getInstance();
		Connection conn = null;
		try {
			conn = app.getDataConnection( "secpkidb" ).getConnection();
			conn.setAutoCommit( false );

			// OidcException and RestException thrown on the error paths land in the catch below
			// and undo all writes made so far, including a user created during this login.
			this.handleSamlBrokerCall( conn );

			conn.commit();
		} catch ( final Exception e ) {
			Log.exception( e );
			Log.error( "Rollback SecPKI's data base during a SAML Identity Broker request due to: " + e.getMessage() );

			try {
				// The rollback is handed to the transaction manager together with the cause. If
				// the rollback itself fails, only log entries remain and the method still returns
				// normally.
				app.getTransactionManager().rollback( conn, e );
			} catch ( final SQLException e1 ) {
				Log.exception( e1 );
				Log.error( "Rollback SecPKI's data base during a SAML Identity Broker request failed due to: " + e1.getMessage() );
			}

			Log.error( "SAML Identity Broker request failed: " + e.getMessage() );
			// Returning here sends nothing; if nothing was written before the exception,
			// handleRequest answers with its generic 400.
			return;
		} finally {
			// Runs after both commit and rollback; conn is still null here when getConnection
			// itself threw.
			app.getDataConnection( "secpkidb" ).release( conn );
		}
	}

    /**
     * Answers a metadata request without opening a transaction. Unlike the broker path, every
     * handled failure is answered here directly with an error body instead of being left to
     * handleRequest.
     */
    private final void sendSamlSpMetadata() {

        final Long orgId = this.getOrgId();
        final RequestContext app = RequestContext.getInstance();

        // The IdP name is taken from the request path.
        String idpMetaName = this.getTarget().getPath();
        // For example, the path /SamlServiceProviderMeta/corp selects the IdP named corp. The
        // prefix length is cut off without checking that the path starts with it.
        idpMetaName = idpMetaName.substring( "/SamlServiceProviderMeta/".length() );

        Connection conn = null;
        try{
            conn = app.getDataConnection("secpkidb").getConnection();
            SamlIdpService idpManager = new SamlIdpService(orgId, conn, idpMetaName );
            Log.info("SAML SP Meta Request for the IDP '" + idpMetaName + "'.");
            if ( idpManager.getIdentityProvider() == null )
            {
                final String msg = "No SAML IDP '" + idpMetaName + "' found.";
                Log.warn( msg );
                // An unknown IdP is answered with a 400 error body as plain text, and the method
                // returns before any metadata is built.
                this.sendPlainText(this.buildErrorResponse(400, msg));
                return;
            }
            
            final SamlIdentityProv idp = idpManager.getIdentityProvider();
                        
            // The metadata combines the org base URL with its trailing slash removed, the IdP
            // record and the org's server configuration for the request language, and is sent as
            // XML text.
            sendPlainText(
                    SamlSpMetadataBuilder.buildMetadata( StringUtils.removeTrailing(OrgConfigService.getBaseUrl(orgId), "/"), 
                            idp, 
                            this.getAuthService().getServerConfig( orgId, getLanguage(), conn ) ).toXml() );

        }catch(SamlException | ParseException e){
            Log.error(e.getClass() + " on sending SAML SP Meta Data for IDP " + idpMetaName);
            this.sendPlainText( this.buildErrorResponse( 500,
                    e.getClass() + " for identityProvider" ) );

        }catch(NullPointerException e){
            Log.error("NullPointerException on get SAML SP Meta Data for IDP " + idpMetaName);
            this.sendPlainText( this.buildErrorResponse( 500,
                    "NullPointerException for identityProvider" ) );

        }catch(SQLException e){
            Log.error("SQLException on get SAML SP Meta Data for IDP " + idpMetaName);
            this.sendPlainText( this.buildErrorResponse( 500,
                    "SQLException for identityProvider" ) );
        } finally {
            // Released in finally, so the connection goes back on every outcome, including the
            // early return for an unknown IdP.
            app.getDataConnection("secpkidb").release( conn );
        }
        
    }

	/**
	 * Works on the caller's transaction connection. An error path either sends an error page and
	 * returns, which lets the caller commit what was written so far, or throws, which makes the
	 * caller roll back.
	 */
	private final void handleSamlBrokerCall( Connection conn ) throws OidcException, RestException {
		
		final Long orgId = getOrgId();		
		final RequestContext app = RequestContext.getInstance();		
		
		final RequestParams reqParams = getRequestParams();
		// Optional post-login path sent by the client under the parameter secsign-target-path.
		final String postLoginUrl = reqParams.getParameter( "secsign-target-path" );
		
		final String baseUrl = OrgConfigService.getBaseUrl(orgId);
		// null, a single space and "/" all count as no post-login path. Any other value is
		// appended to the base URL.
		final boolean availablePostLoginUrl = postLoginUrl != null 
				&& !postLoginUrl.equals(" ")
				&& !postLoginUrl.equals("/");
        if(availablePostLoginUrl){
            Log.info("Process SAML Identity Broker Call for post login url '" + postLoginUrl + "'");
        }
        
		final String targetUrl = availablePostLoginUrl ? baseUrl + postLoginUrl : baseUrl;

		// Checked before any target branch: without the license flag the method returns with
		// nothing sent.
		if (!app.getLicense().isSamlIdpEnabled()){
			Log.error("Using a SAML IdP is not enabled in the license file.");
			return;
		}
		
		if( target.isAuthorizationRequest() ) {
			// Send SAML Authorization to IDP
            String idpMetaName = this.target.getPath();
            // For example, /SamlIdentityBrokerAuthorization/corp selects the IdP named corp.
            idpMetaName = idpMetaName.substring( "/SamlIdentityBrokerAuthorization/".length() );
            Log.info("SAML Auth Request with the IDP '" + idpMetaName + "'.");
            SamlIdpService idpManager = new SamlIdpService(orgId, conn, idpMetaName );
            if ( idpManager.getIdentityProvider() == null )
            {
                final String msg = "No SAML IDP '" + idpMetaName + "' found.";
                Log.warn( msg );
                this.sendErrorPage( msg );
                return;
            }
            
            boolean isTestLogin = false;
            // parseBoolean is true only for "true" in any letter case. A missing parameter or any
            // other value leaves this a normal login.
            if ( Boolean.parseBoolean( this.getFirstParameterValue( new String[] { "testlogin" } ) ) )
            {
                isTestLogin = true;
                Log.info("This is a SAML test login");
            }
            
            // A user name goes into the redirect only when the current session is a BaseSession
            // with a non-empty user name; otherwise null is passed.
            AbstractServerSession session = this.getSession();
            String userName = null;
            if ( session instanceof BaseSession )
            {
                final BaseSession baseSession = (BaseSession) session;
                if ( StringUtils.isNotEmpty( baseSession.getUserName() ) )
                {
                    userName = baseSession.getUserName();
                }
            }
            
            String redirectUrl = null;
            try{
                // The AuthnRequest is built first, then packed into the redirect to the IdP's SSO
                // URL together with user name, org, IdP name and test-login flag. The login branch
                // later reads idpName, orgId and testLogin back from
                // SamlIdpService.findRequestInfo under the response's InResponseTo id.
                final String samlRequest = SamlAuthnRequestBuilder.buildAuthnRequest( idpManager.getIdentityProvider(), orgId );                
                redirectUrl = SamlAuthnRequestBuilder.buildRedirectUrl( samlRequest,
                        userName, orgId, idpManager.getIdentityProvider().getSsoServiceUrl(),
                        idpManager.getIdentityProvider().getName(), isTestLogin, null );
            }catch ( final IOException | SamlException e ) {
                Log.exception( e );
                // Turning the failure into OidcException makes the caller roll back and leaves the
                // answer to handleRequest's 400.
                throw new OidcException( "SAML Identity Broker '"+ idpMetaName + "' Login Call encountered an problem while generating a SAML Request. " + e.getMessage(), 
                        6 );
            }
            
            try{
                // Status 303 makes the browser follow with a GET to the IdP's SSO URL.
                redirect( redirectUrl, 
                        303,
                        null );
            } catch(IOException e){
                Log.exception( e );
                throw new OidcException( "SAML Identity Broker Login Call encountered an problem while redirect to Dashboard. " + e.getMessage(), 
                        6 );
            }
		} else if( target.isLoginRequest() ) {
			// Process SAML Login Call
			final String samlResponse = reqParams.getRawParameter( "SAMLResponse" );

            // For example, /SamlIdentityBrokerLogin/corp selects the IdP named corp. The IdP is
            // resolved before SAMLResponse is checked, so an unknown IdP gets the error page even
            // when the response is missing.
            String idpMetaName = this.target.getPath();
            idpMetaName = idpMetaName.substring( "/SamlIdentityBrokerLogin/".length() );

			Log.info("SAML Login Request with the IDP '" + idpMetaName + "'.");
			SamlIdpService idpManager = new SamlIdpService(orgId, conn, idpMetaName );
            if ( idpManager.getIdentityProvider() == null )
            {
                final String msg = "No SAML IDP '" + idpMetaName + "' found.";
                Log.warn( msg );
                this.sendErrorPage( msg );
                return;
            }

			// A missing SAMLResponse throws instead of sending a page, so the transaction rolls
			// back and handleRequest answers 400.
			if ( samlResponse == null )
			{
				final String msg = "SAML Identity Broker Login Call encountered an error. The received SAML response is empty. Abort Login call";
				Log.error( msg );
				throw new OidcException( "SAML Response is not valid", 7 );
			}
			
			// entities stays null when the IdP has no metadata URL. The response is then parsed
			// without signer metadata, as the warning below says.
			List<MetadataEntity> entities = null;
			if ( idpManager.getIdentityProvider().getMetaDataUrl() != null && !idpManager.getIdentityProvider().getMetaDataUrl().isEmpty() ){
				try{
	                // A metadata URL that is set but cannot be loaded aborts the login, rather
	                // than falling back to parsing without metadata.
	                final SamlMetadata fmeta = SamlMetadataLoader.
	                		load( idpManager.getIdentityProvider().getMetaDataUrl() );
	                entities = fmeta.getEntities();
				} catch( Exception e){
					Log.exception( e );
					Log.error( "Can't get SAML Metadata from URL " + idpManager.getIdentityProvider().getMetaDataUrl() + " for SAML IdP " 
							+ idpManager.getIdentityProvider().getName() + " with OrgId " + idpManager.getIdentityProvider().getOrgId() 
							+ ". The signer of the signature of the SAML response can't be verified." );

					throw new OidcException( "Can't get the SAML Metadata." , 
							6);
				}
			} else {
				Log.warn("No SAML Metadata URL is set for the SAML IdP " + idpManager.getIdentityProvider().getName() + " with OrgId " 
						+ idpManager.getIdentityProvider().getOrgId() + 
						". The signer of the signature of the SAML response can't be verified. Please consider adding the metadata in the dashboard config.");
			}
		    
            // The expected entity id is derived from the org id and IdP name only, so it is the
            // same for every login through this IdP.
            final String expectedEntityId = SamlIdpService.buildServiceProviderEntityId( orgId, idpManager.getIdentityProvider().getName() );
            SamlResponse response;
			try{
				// Constructing SamlResponse is where the response is checked against the expected
				// entity id and the metadata entities; a failure comes out as OidcException.
				response = new SamlResponse( samlResponse, expectedEntityId, entities );
			} catch ( OidcException e ) {
				// Any error code other than 8 ends with an error page showing the exception
				// message. Only code 8, which the retry path logs as an unknown signer, gets one
				// retry.
				if ( e.getErrorCode() != 8 )
				{
					Log.exception( e );
					final String errorMessage = e.getMessage();
					Log.warn( errorMessage );
					this.sendErrorPage( errorMessage );
					return;
				}
				
				// Refresh the IdP meta data and try again one more time
				Log.warn("The SAML Signer of the Response is unknown. Will try to get a fresh copy of the metadata and then retry.");
				
				if ( idpManager.getIdentityProvider().getMetaDataUrl() != null && !idpManager.getIdentityProvider().getMetaDataUrl().isEmpty() ) {
					try{
		                // The second argument true asks for a fresh copy. If loading fails,
		                // entities keeps the earlier list (possibly null) and the retry below runs
		                // with it.
		                final SamlMetadata fmeta = SamlMetadataLoader.load( idpManager.getIdentityProvider().getMetaDataUrl(), true );
		                entities = fmeta.getEntities();
					} catch( Exception ex ){
						Log.exception( ex );
						Log.error( "Can't get a fresh copy of the SAML Metadata from URL " + idpManager.getIdentityProvider().getMetaDataUrl() + " for SAML IdP " 
								+ idpManager.getIdentityProvider().getName() + " with OrgId " + idpManager.getIdentityProvider().getOrgId() );
					}
				}

				// A second failure is not caught here.
				response = new SamlResponse( samlResponse, expectedEntityId, entities );
			}
			
			boolean isTestLogin = false;
		    // InResponseTo ties the response to an AuthnRequest sent by the authorization branch.
		    // A null value means the IdP started the login: the request checks below are skipped
		    // and isTestLogin stays false.
		    final String requestId = response.getInResponseTo();
		    if ( requestId != null )
		    {
		        // A null result means no stored request matches the id, so the response is refused
		        // with an error page.
		        final SamlIdpService.SamlRequestInfo requestInfo = SamlIdpService.findRequestInfo( requestId );
		        if ( requestInfo == null )
		        {
		            final String errorMessage = "The SAML Response is sent in response to the request id " + requestId +
		                    " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
		            Log.warn( errorMessage );
		            this.sendErrorPage( errorMessage );
		            return;
		        }
		        
		        // The stored request must name the same IdP as the path this response arrived on.
		        if ( !idpManager.getIdentityProvider().getName().equals( requestInfo.idpName ) )
		        {
		            final String errorMessage = "The SAML Response with the InResponseTo ID " + requestInfo.requestId + " should be for the identity provider " +
		                    requestInfo.idpName + " but is for the identity provider " + idpManager.getIdentityProvider().getName();
		            Log.warn( errorMessage );
                    this.sendErrorPage( errorMessage );
                    return;		            
		        }
		        
		        // Org ids are compared only when both are known. A null on either side passes this
		        // check.
		        if ( requestInfo.orgId != null && orgId != null && !requestInfo.orgId.equals( orgId ) )
		        {
                    final String errorMessage = "The SAML Response with the InResponseTo ID " + requestInfo.requestId + " should be for the orgid " +
                            requestInfo.orgId + " but is for the orgid " + orgId;
                    Log.warn( errorMessage );
                    this.sendErrorPage( errorMessage );
                    return;                       
		        }
		        
		        Log.info( "The SAML Response is sent in response to the request id " + requestInfo.requestId + " which was sent on " + requestInfo.sentOn );
		        isTestLogin = requestInfo.testLogin;
		    }
		    else
		    {
		        Log.info( "SAML Login is IDP initiated" );
		    }

			Log.info("Received and successfully verified SAML Reponse from idp '" + idpMetaName + "'");
			
	        // A test login stops here. The verified response is recorded under the IdP id and the
	        // browser goes back to the dashboard resource for that IdP; no user lookup, onboarding
	        // or session creation happens.
	        if ( isTestLogin )
	        {
	            SamlIdpService.recordVerifiedResponse( idpManager.getIdentityProvider().getId(), response );
                Log.info( "This is a test login. Redirecting back to dashboard, as there is already a logged-in user." );
                try
                {
                    // The trailing slash is removed so that the REST path is joined with exactly
                    // one slash.
                    final String targetUrl2 = StringUtils.removeTrailing( baseUrl, "/" );
                    redirect( targetUrl2 + "/rest/v1/SAMLIdentityProvider/" + idpManager.getIdentityProvider().getId(), 303, null );
                    return;
                }
                catch ( final IOException e1 )
                {
                    Log.exception( e1 );
                    final String msg = "Encountered a problem while redirecting to the Dashboard after test login " + e1.getMessage();
                    throw new RestException( msg, 500 );
                }
	        }
	        
			// The attribute holding the user name is chosen per IdP by its configuration.
			final String usernameSecSign = 
					response.getAttribute( idpManager.getIdentityProvider().getAttrForUsername() );
			
			// An absent or empty attribute ends the login with an error page that ButtonTexts
			// builds from the IdP name. Nothing has been written at this point.
			if ( usernameSecSign==null || usernameSecSign.isEmpty() ){
				final String msg = "SAML Identity Broker Login Call encountered an error. No username was found in the SAML response!";
				Log.warn( msg );
				this.sendErrorPage( ButtonTexts.format( 70000003, idpMetaName ) );
				return;
			}
			
			String internalSecSignId = usernameSecSign;
			boolean hasIllegalChars = false;
			// Builds a same-length copy in which every char outside ASCII letters, digits and - _
			// . @ becomes '_'. For example, "a b+c" becomes "a_b_c". A character outside the Basic
			// Multilingual Plane is two chars and becomes two underscores.
			final StringWriter tmpFixedName = new StringWriter(internalSecSignId.length());
			for(int i=0; i<internalSecSignId.length(); i++){
				final char chr = internalSecSignId.charAt(i);
				if( (chr >= '0' && chr <= '9') 
						|| (chr >= 'A' && chr <= 'Z')
						|| (chr >= 'a' && chr <= 'z') 
						|| "-_.@".indexOf(chr) > -1){
					tmpFixedName.append(chr);
				} else {
					Log.info("The user name '" + internalSecSignId + "' contains at least one illegal character (" + chr + "). Will replace it with an underscore.");
					hasIllegalChars = true;
					tmpFixedName.append('_');
				}
			}

			// Set only when a new, renamed ID must be created. It keeps the original SAML name so
			// it can be stored on that ID after onboarding.
			String idExternalSecSign = null;
            SecSignID secSignId = null;
            // A changed name is first looked up as an external username in the IdP's org. This way
            // a SecSign ID already linked to this SAML name is reused instead of a new variant
            // being created.
            if ( hasIllegalChars )
            {
                // Look for a SecSign ID already linked to the SAML username.
                final SecSignIdDao dao = new SecSignIdDao( app, null );
                try
                {
                    final SecSignID[] secSignIDs = dao.findByExternalUsername( usernameSecSign, idpManager.getIdentityProvider().getOrgId(), conn );
                    if ( secSignIDs != null && secSignIDs.length != 0 )
                    {
                        // More than one match is treated as an error. All matching user names are
                        // logged, and the exception rolls the login back.
                        if ( secSignIDs.length > 1 )
                        {
                            String secSignIdsString = "";
                            for ( final SecSignID secSignID : secSignIDs )
                            {
                                secSignIdsString += secSignID.getUserName() + " ";
                            }
                            
                            final String errorMsg = "There are " + secSignIDs.length + " SecSign IDs with the external username '" + usernameSecSign +
                                    "' but it should have only been one.";
                            Log.error( errorMsg + " SecSignIDs: " + secSignIdsString );
                            throw new OidcException( errorMsg, 6 );
                        }
                        
                        secSignId = secSignIDs[0];
                        // Continue with the existing SecSign ID.
                        Log.warn( "The SAML username \"" + usernameSecSign + "\" contains characters that are not allowed in SecSign ID usernames. Using " +
                                "the already existing SecSign ID \"" + secSignId.getUserName() + "\"." );
                    }
                    else
                    {
                        // Tries the sanitized base, then base1, base2 and so on, until
                        // findSecSignIdByUsername returns null. For example, with "a_b" and "a_b1"
                        // taken, the new name is "a_b2".
                        final String internalSecSignBase = tmpFixedName.toString();
                        int counter = 0;
                        SecSignID idTmp = null;
                        do
                        {
                            idTmp = idpManager.findSecSignIdByUsername(
                                    internalSecSignBase + ( counter > 0 ? String.valueOf( counter ) : "" ),
                                    conn );
                            if ( idTmp != null )
                            {
                                counter++;
                            }
                        }
                        while ( idTmp != null );
                        
                        final String newSecSignId = internalSecSignBase + ( counter > 0 ? String.valueOf( counter ) : "" );
                        Log.warn( "The SAML username \"" + usernameSecSign + "\" contains characters that are not allowed in SecSign ID usernames. " +
                                "Disallowed characters were replaced by underscores. The new SecSign ID username is \"" + newSecSignId + "\"." );   
                        
                        idExternalSecSign = usernameSecSign;
                        internalSecSignId = newSecSignId;
                    }
                }
                catch ( final ServiceException e )
                {
                    Log.exception( e );
                    final String errorMsg = "Can't get SecSign ID for external username '" + internalSecSignId + "'.";
                    Log.error( errorMsg );
                    throw new OidcException( errorMsg, 6 );
                }
            }
            else
            {
                // An unchanged name is looked up directly as a SecSign ID user name. Nothing is
                // recorded as an external username in this case.
                secSignId = idpManager.findSecSignIdByUsername( internalSecSignId, conn );
            }
			
			// Both lookup paths leave secSignId null when no local user exists; the user is then
			// created under internalSecSignId, which is the sanitized and de-duplicated name when
			// characters were replaced.
			if ( secSignId == null )
			{
                // User Onboarding
			    // No local user was found. Create a new user now.
                Log.info( "No local user was found for the provided username (" + internalSecSignId + ") send by the SAML Identity Provider '" + idpMetaName + "'." +
                        " Start to onboard as a new user." );
                secSignId = idpManager.createSecSignId(internalSecSignId, conn);

                // Set the external SAML Username as Attribute 21 in the SecSignID to be able to identify the user of a SAML login later.
                if ( idExternalSecSign != null )
                {
                    final SecSignIdDao secSignIdDao = new SecSignIdDao( app, null );
                    try
                    {
                        // A failure to store the external name throws, so the whole login rolls
                        // back together with the ID just created.
                        secSignIdDao.setAttribute( internalSecSignId, idpManager.getIdentityProvider().getOrgId(), 21, new
                                String[]{ idExternalSecSign }, conn );
                    }
                    catch ( DatabaseException | ServiceException | SQLException e )
                    {
                        Log.exception( e );
                        final String errorMsg = "Can't set external username '" + idExternalSecSign + "' for SecSign ID '" + internalSecSignId + "'.";
                        Log.error( errorMsg );
                        throw new OidcException( errorMsg, 6 );
                    }
                }
                // A failure to set the status is only logged. The status check after onboarding
                // then decides whether the login may continue.
                final UserStatusService uService = new UserStatusService( app, getConnectionProvider() );

                try
                {
                    // Set the state of the new user to 1 (active)
                    uService.updateUserStatus( conn,
                            uService.getUserStatus( conn, secSignId.getUserIdId() ),
                            1L,
                            "SecSign ID Create/SAML Login",
                            secSignId.getUserIdId(),
                            null );
                }
                catch ( SQLException | ServiceException | DatabaseException e )
                {
                    Log.exception( e );
                    Log.error( "Can't set user to active for first SAML login of '" + secSignId + "'." );
                }
                

                // Only new users get auto groups. The names of the groups configured for this IdP
                // and the effective org are collected in list order and passed to updateUserGroups
                // for the user's id.
                final SamlAutoGroupDao samldao = new SamlAutoGroupDao( app, this.getConnectionProvider() );
                try
                {
                    final List<SamlAutoGroup> samlAutoGroups = samldao.findAutoGroups( idpManager.getIdentityProvider().getId(), this.getEffectiveOrgId(), conn);
                    
                    // counter2 is the next free slot in the name array. It always matches the loop
                    // position, because any failure inside the loop throws before the increment.
                    int counter2 = 0;                    
                    final String[] users_samlAutoGroups= new String[samlAutoGroups.size()];
                    
                    for ( final SamlAutoGroup samlAutoGroup : samlAutoGroups )
                    {
                        final GenericUserGroupDao ugDao = new GenericUserGroupDao( app, this.getConnectionProvider() );
                        try
                        {
                            final GenericUserGroup group = ugDao.findById(samlAutoGroup.getGenericUserGroupId(), conn);
                            
                            // A group named Anonymous, in any letter case, is refused. Its
                            // RestException is rewrapped by the catch just below.
                            if(group.getGroupName().equalsIgnoreCase("Anonymous")){
                                throw new RestException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",403);
                            }
                            
                            users_samlAutoGroups[counter2] = group.getGroupName();
                        } catch ( final Exception e )
                        {
                            throw new RestException( "User groups of secsign id cannot be updated: " + e.getMessage(), 500 );
                        }
                        
                        counter2++;
                    }
                    
                    final SecSignIdDao dao = new SecSignIdDao( app, this.getConnectionProvider() );
                    final UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager( app, this.getConnectionProvider() );
                    long[] ids;
                    try
                    {
                        // The numeric user id is looked up by the new ID's user name in the
                        // effective org.
                        ids = new long[] { dao.findIdByName( secSignId.getUserName(), this.getEffectiveOrgId(), conn ) };
                        
                        final List<Long> userIds = new ArrayList<>();
                        userIds.add( Long.valueOf( ids[0] ) );
                        
                        final UpdateUserRolesRequest request = new UpdateUserRolesRequest();
                        request.setUserId( ids[0] );
                        request.setUserGroups( users_samlAutoGroups );

                        try
                        {
                            userGroupMemberManager.updateUserGroups( conn, request );
                        }
                        catch ( final Exception e )
                        {
                            throw new RestException( "User groups of secsign id cannot be updated: " + e.getMessage(), 500 );
                        }

                        
                    } catch ( final Exception e )
                    {
                        throw new RestException( "User groups of secsign id cannot be updated: " + e.getMessage(), 500 );
                    }
                    
                }
                catch ( Exception e )
                {
                    // Every failure while assigning auto groups ends here and is only logged, so
                    // onboarding and login continue without the groups.
                    Log.error( "Error updating auto groups for external LDAP Directory " + idpManager.getIdentityProvider().getId() );
                    Log.exception( e );
                }
			} else {
				Log.info("Local user '" + secSignId.getUserName() + "' found. Create normal server session.");
			}
			
			try{
				final UserStatusService us = new UserStatusService( app, getConnectionProvider() );
				// Runs for new and existing users alike. Any status type id other than 1 refuses
				// the login with the org's bundle message in the request language.
				final UserStatus userStatusType = us.getUserStatus( conn, secSignId.getUserIdId() );
				if ( 1 != userStatusType.getUserStatusTypeId().longValue() )
				{
					final String errMsg = app.getMessageBundle(orgId).getMessage( "30000300", this.getLanguage() );
					Log.warn("Can't login user by SAML, as the internal user '" + internalSecSignId + "' is deactivated.");
					this.sendErrorPage( errMsg );
					return ;
				}
			} catch ( final SQLException | ServiceException e ) {
				Log.exception( e );
				final String errMsg = "Can't check state for SAML Login of internal user '" + internalSecSignId + "'.";
				Log.error( errMsg );
				// A failed status lookup throws, so a user created during this login is rolled
				// back as well.
				throw new OidcException( errMsg, 6 );
			}
			
			// Apply the SAML attributes to the user before the session is created.
			final AbstractServerSession currentSession = getServerSession();
			try
			{
				// Attributes from the response are applied to the SecSign ID before the session
				// exists. A failure here, like any other in this block, reaches the catch at the
				// end and rolls the login back.
				idpManager.applySamlAttributes( secSignId, response, conn );
                final AbstractServerSession newSession = this.getOrCreateSession(currentSession, secSignId.getUserName(), 9, false);
                // Only a SAML broker session receives the IdP name and an LDAP directory; other
                // session types go straight to login.
                if ( newSession instanceof IdentityBrokerSamlSession )
                {
                    final IdentityBrokerSamlSession samlSession = (IdentityBrokerSamlSession)newSession;
                    samlSession.setIdpName( idpMetaName );
                    
                    // Assign the active LDAP server to the session
                    // so it can be used for later user queries against the LDAP server.
                    final ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao( app, null );
                    List<ExtLdapDir> activeLdapServers = null;
                    try {
                        // A failed directory lookup aborts the login, even though having no
                        // directory at all only causes a warning.
                        activeLdapServers = extLdapDirDao.findActive( orgId, conn );
                    } catch ( Exception e ) {
                        Log.exception( e );
                        final String errMsg = "Could not get the active LDAP server to look up user details after the SAML login.";
                        Log.error( errMsg + ": " + e.getMessage() );
                        throw new OidcException( errMsg, 6 );
                    }
                    
                    // Only assign an active LDAP server when there is exactly one.
                    final int amountActiveLdapServers = activeLdapServers.size();
                    // With zero or several active directories none is assigned, because the
                    // session cannot tell which one to use.
                    if( 1 == amountActiveLdapServers )
                    {
                        final ExtLdapDir activeLdapServer = activeLdapServers.get(0);
                        Log.debug("Will assign the active LDAP server at '" + activeLdapServer.getServerUrl() + "' to this SAML session for later user queries.");
                        newSession.setLdapDir( activeLdapServer );
                    }
                    else
                    {
                        Log.warn("Found " + amountActiveLdapServers + " active LDAP servers. It should be exactly one to assign it to this SAML session for later user queries.");
                    }
                }

	            // The login date returned by the session is handed to the login history service
	            // for the entry below.
	            final Date loginDate = newSession.login( conn );
	            final LoginHistoryService loginHistoryService = new LoginHistoryService( app, this.getConnectionProvider() );
	            loginHistoryService.setLoginDate( loginDate );

	            try
	            {
	                // The history entry records the SSO service URL of the IdP as plugin name and
	                // stated address, an empty user agent and the client IP. A failure to write it
	                // is only logged.
	                final SecSignIDUse login = new SecSignIDUse();
	                login.setSecSignIdId( secSignId.getPrimaryKey() );
                    login.setSecSignIdUseTypeId( Long.valueOf( 28L ) );
                    login.setBrowserUserAgent( "" );
                    login.setPluginName( idpManager.getIdentityProvider().getSsoServiceUrl() );
                    login.setServiceType( "SAML" );
                    login.setServiceStatedAddr( idpManager.getIdentityProvider().getSsoServiceUrl() );
                    login.setBrowserIpAddr( this.getClientAddress().getHostAddress() );

	                loginHistoryService.insertLoginEntry( login, conn );
	            }
	            catch ( final DatabaseException | ServiceException | SQLException e )
	            {
	                Log.exception( e );
	                Log.error( "Can't set login history for SAML login of '" + secSignId + "'." );
	            }
	        
	            final String redirectUrl;
	            // RelayState is used only when isLocalRedirectTarget accepts it. Otherwise the
	            // normal post-login redirect for the user and session is built.
	            final String relayState = this.hasParameter( "RelayState" )
	                    ? this.getFirstParameterValue( new String[] { "RelayState" } )
	                    : null;
	            if ( isLocalRedirectTarget( relayState, baseUrl ) )
	            {
	                // Redirect the user to the RelayState URL as it was provided by the identity broker.
	                redirectUrl = relayState;
	            }
	            else
	            {
	                redirectUrl = this.buildLoginRedirect( secSignId, true, newSession, app, conn );
	            }
	        
                // The new session's result item goes along with the 303 redirect.
                this.sendRedirect( redirectUrl, 
                        303,
                        CollectionHelpers.asList( new ResultItem[] { newSession.getResultItem() } ) );
			} catch ( final Exception e)
			{
                // Any failure from applying attributes through sending the redirect becomes
                // OidcException, so every write of this login, onboarding included, is rolled
                // back.
                final String msg = "Could not create a SAML identity broker session during an identity broker login attempt. " +
                        "conflicted identity broker: '" + idpManager.getIdentityProvider().getName() + "' with the configured Service Url " + 
                        idpManager.getIdentityProvider().getSsoServiceUrl() + "'. Errormessage: " + e.getMessage();
                Log.error( msg );
                throw new OidcException( msg, 6 );
			}
            
		} else if( target.isLogoutRequest() ) {
			Log.info("Processing an SAML IdentityBroker Logout call.");		
			
			// The session is found through the token sent under secsign-server-session-id.
			final AbstractServerSession session = this.getActiveSession( getSessionToken( "secsign-server-session-id" ), false );
			// Only a SAML broker session is logged out. For any other session, or none, nothing is
			// sent and handleRequest answers 400.
			if( session instanceof IdentityBrokerSamlSession )
			{
				
	            String idpMetaName = this.target.getPath();
	            // For example, /SamlIdentityBrokerLogout/corp selects the IdP named corp.
	            idpMetaName = idpMetaName.substring( "/SamlIdentityBrokerLogout/".length() );
	            Log.info("SAML Logout Request with the IDP '" + idpMetaName + "'.");
	            SamlIdpService idpManager = new SamlIdpService(orgId, conn, idpMetaName );
	            if ( idpManager.getIdentityProvider() == null )
	            {
	                final String msg = "No SAML IDP '" + idpMetaName + "' found.";
	                Log.info( msg );
	                // An unknown IdP gets an error page with no message, and the session is left
	                // logged in.
	                this.sendErrorPage( (String) null );
	                return;
	            }
			    
				Log.info("Session in IdentityBroker Logout Call is SamlIdentityBrokerSession");
				
	            // The default target is the dashboard login path. An IdP with a logout URI
	            // overrides it.
	            String redirectUrl2 = DashboardLoginPaths.getLoginPath();
	            if ( StringUtils.isNotEmpty( idpManager.getIdentityProvider().getLogoutUri() ) )
	            {
	                // Use the redirect after a logout as it was defined in the SAML IdP config.
	                // This URL might not be on the same domain as this identity broker.
	                redirectUrl2 = idpManager.getIdentityProvider().getLogoutUri();
	            }
	            
				// The SecSign ID name is read before logout so that it is still available for the
				// error message.
				final String secSignId = session.getSecSignIdName();
				session.logout();									

                try{
                    this.redirect( redirectUrl2,
                            303,
                            null );
                }catch(IOException e){
                    Log.exception( e );
                    Log.error( "SAML Identity Broker request failed to create a log-out session for SecSign ID='" + secSignId + "': " + e.getMessage() );
                    throw new OidcException( "Could not Log out User '" + secSignId + "' during SAML Identity Broker Log out request.", 6 );
                }
			}
			else
			{
				Log.warn("There is no SAMLIdentityBrokerSession to do a Logout.");
			}
		}
	}
	
    /**
     * Accepts a path such as "/x", but not "//x", which browsers read as a host. Also accepts the
     * trimmed base URL itself, or anything below it. For example, with base "B/" trimmed to "B",
     * "B" and "B/x" pass while "Bx" fails. null, empty and any value containing a backslash always
     * fail.
     */
    private static boolean isLocalRedirectTarget( final String url, final String baseUrl )
    {
        if ( url == null || url.isEmpty() || url.indexOf( '\\' ) > -1 )
        {
            return false;
        }
        if ( url.startsWith( "/" ) && !url.startsWith( "//" ) )
        {
            return true;
        }
        if ( baseUrl == null || baseUrl.isEmpty() )
        {
            return false;
        }
        final String base = StringUtils.removeTrailing( baseUrl, "/" );
        return url.equals( base ) || url.startsWith( base + "/" );
    }

    @Override
    protected TemplatePage createLoginResponse( final Connection conn )
    {
        return DashboardLoginPaths.createLoginHandler( this, conn );
    }
    
    @Override
    protected TemplatePage createAuthenticatedResponse( final Connection conn )
    {
        return new AdminDashboardPage( this, conn );
    }

    @Override
    protected SecPkiService getAuthService()
    {
        return RequestContext.getInstance().getAuthService();
    }

    @Override
    protected String getSecSignIdParameterName()
    {
        return "secsign-server-session-id";
    }
    
    /**
     * Any exception from the lookup counts as "does not exist" after being logged.
     */
    @Override
    protected boolean checkSecSignIdExists( final String secSignId, final Connection conn )
    {
        final SecPkiService service = this.getAuthService();
        try
        {
            return service.findSecSignId( secSignId, this.getEffectiveOrgId(), false, conn) != null;
        }
        catch ( Exception e )
        {
            Log.error( "Cannot check if SecSignID '" + secSignId + "' exists in SecPKI." );
            Log.exception( e );
            return false;
        }
    }
}
