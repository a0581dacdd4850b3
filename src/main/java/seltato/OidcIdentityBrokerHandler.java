/*
 * Runs the HTTP calls of an OpenID Connect identity broker: sending the browser to a provider's
 * authorization URL, taking back the authorization code, onboarding or logging in the matching
 * SecSign ID, the follow-up onboarding-done, enrollment and authorize-done calls, and logout.
 * handleRequest calls processBrokerRequest. That method opens one connection to the secpkidb data
 * source with auto-commit off and lets dispatchBrokerCall pick a branch by the request target. It
 * commits when the branch returns and rolls back when it throws. Each branch sends a redirect or a
 * page, returns early, or throws, and any path that leaves no response sent gets a 400 from
 * handleRequest. The interactive flows span several requests and pass state through server
 * sessions that the login call stores and the later calls read back.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Extends SecSignWebHandler and fills in its overridable methods for the login page, the
 * authenticated page, the auth service, the session parameter name and the SecSign ID existence
 * check, which sit at the end of the class.
 */
public class OidcIdentityBrokerHandler
    extends SecSignWebHandler
{

  /**
   * Passes the request context and server connection straight to SecSignWebHandler; this class
   * declares no fields of its own.
   */
  public OidcIdentityBrokerHandler( final HttpRequestContext requestContext, final WebServerConnection serverConnection )
  {
    super( requestContext, serverConnection );
  }

  /**
   * Logs the start, runs the whole broker call with its transaction, and logs the end. Exceptions
   * from the broker call are caught inside processBrokerRequest, so only the response-sent check
   * decides whether the fallback 400 is needed.
   */
  @Override
  protected void handleRequest()
      throws IOException
  {
    logRequestStart();

    processBrokerRequest();
    // A refused or failed broker call has written no answer: answer it rather than leave the client waiting
    if ( !isResponseSent() )
      sendError( 400, "The OIDC identity broker request could not be processed.", null, true );

    logRequestEnd();
  }

  /**
   * Wraps dispatchBrokerCall in one database transaction on the secpkidb data source. The writes
   * of a call, such as a new SecSign ID, a status change, group membership, a profile update or a
   * login history row, are committed together, so a throw after a redirect was already sent still
   * rolls all of them back.
   */
  private final void processBrokerRequest()
  {
    // The data source and the transaction manager both come from this request context.
    RequestContext context = RequestContext.getInstance();
    // Starts as null so that the rollback and the release below still run, with a null connection,
    // when getConnection itself fails.
    Connection connection = null;
    try
    {
      connection = context.getDataSource( "secpkidb" ).getConnection();
      // Auto-commit is off so that the several writes of one login either all commit or all roll
      // back.
      connection.setAutoCommit( false );

      dispatchBrokerCall( connection );

      // Reached whenever dispatchBrokerCall returns normally, including the early returns for a
      // disabled license, a provider error, a refused group check or an inactive user; whatever
      // those paths wrote is committed.
      connection.commit();
    }
    catch (Exception ex)
    {
      // Catches every exception type, so none reaches handleRequest; the caller learns of the
      // failure only through the missing response.
      Log.error( ex );

      Log.error(
          "Rollback SecPKI's data base during an OpenID Connect Identity Broker request due to: " + ex.getMessage() );
      try
      {
        // The rollback goes through the context's transaction manager together with the causing
        // exception; if the rollback itself fails, that is logged and the original failure is
        // still logged below, without rethrowing.
        context.getTransactionManager().rollback( connection, ex );
      }
      catch ( SQLException e )
      {
        Log.error( e );
        Log.error( "Rollback SecPKI's data base during an OpenID Connect Identity Broker request failed due to: "
                   + e.getMessage() );
      }

      Log.error( "Open ID Connect Identity Broker request failed: " + ex.getMessage() );
    }
    finally
    {
      // Runs after commit and after rollback alike, so the connection always goes back to the data
      // source it came from.
      context.getDataSource( "secpkidb" ).releaseConnection( connection );
    }

  }

  /**
   * Picks the branch from the request target. Branches that end the flow early send a 303 redirect and
   * return. Branches that fail throw an exception, which makes processBrokerRequest roll back.
   */
  protected void dispatchBrokerCall( Connection connection )
      throws ServiceException, OidcException, GraphApiException, ParseException, IOException
  {
    // Every branch below shares this context, the request parameters and the two landing targets
    // computed here.
    final RequestContext context = RequestContext.getInstance();
    final RequestParams requestParams = getRequestParams();
    // secsign-target-path is an optional request parameter naming where the user should land after
    // login; it may be absent and so null.
    final String secsignTarget = requestParams.getParameter( "secsign-target-path" );
    final String baseUrl = OrgConfigService.getBaseUrl( getOrgId() );
    // target begins as the org's base URL and may later be replaced by the requested path, the
    // provider's after-login URL or a group attribute.
    String target = baseUrl;
    // A requested path counts only if it is local and not the root. For example '/admin' gives
    // target baseUrl followed by '/admin' and redirectTarget '/admin'; '/' gives target baseUrl
    // and redirectTarget '/'; '//x' or a missing parameter gives baseUrl for both.
    final boolean hasSecsignTarget = isLocalPath( secsignTarget ) && !secsignTarget.equals( " " )
                                     && !secsignTarget.equals( "/" );
    // redirectTarget keeps the requested path relative, while target carries the base URL in
    // front. The refused-group, onboarding-done and authorize-done branches use redirectTarget;
    // the login redirects use target.
    final String redirectTarget = isLocalPath( secsignTarget ) ? secsignTarget : baseUrl;
    Log.info( "Process Open ID Identity Broker Login Call for target url '" + secsignTarget + "'" );
    if ( hasSecsignTarget )
    {
      target += secsignTarget;

    }

    // The license check comes before the branch choice, so every call type, logout included,
    // returns without any response when OIDC is not licensed, and handleRequest then answers 400.
    if ( !context.getLicense().isOidcEnabled() )
    {
      Log.error( "Using an OIDC IdP is not enabled in the license file." );

      return;
    }

    // Authorization call: the helper builds the authorization URL for the named provider in the
    // request's org, using the transaction's connection, and the browser is redirected there with
    // 303.
    if ( getTarget().isAuthorizationCall() )
    {
      Log.info( "Process Open ID Identity Broker Authorization Call" );
      final Long orgId = getOrgId();
      // The provider name is whatever follows the prefix, e.g. path
      // '/OpenIDIdentityBrokerAuthorization/corp' gives 'corp'.
      final String identityProviderName = getTarget().getPath()
                                                     .substring( "/OpenIDIdentityBrokerAuthorization/".length() );
      final OidcLoginHelper oidcLoginHelper = new OidcLoginHelper( getConnectionProvider(),
                                                                   identityProviderName,
                                                                   orgId );
      final String authorizationUrl = oidcLoginHelper.buildAuthorizationUrl( connection );
      // A null URL means the provider could not be resolved; the user goes back to the dashboard
      // login path with a localized error message instead of an exception, so the transaction
      // still commits.
      if ( authorizationUrl == null )
      {
        try
        {
          Log.error( "Can't resolve OIDC authorization URL for identityProviderName=\"" + identityProviderName
                     + "\"" );
          addError( ButtonTexts.getMessage( ButtonTexts.getBundle( getLocale() ),
                                            70000004 ) );
          sendRedirect( DashboardLoginPaths.getLoginPath(),
                        303,
                        null );
        }
        catch ( IOException ex )
        {
          // A failed redirect becomes an OidcException so that processBrokerRequest rolls back;
          // the same pattern recurs after most redirects below.
          Log.error( ex );
          throw new OidcException(
              "OpenID Connect Identity Broker Authorization encountered an unexcepted error.",
              6 );
        }
      }
      else
      {
        try
        {
          sendRedirect( authorizationUrl,
                        303,
                        null );
        }
        catch ( IOException ex )
        {
          Log.error( ex );
          throw new OidcException(
              "OpenID Connect Identity Broker Authorization encountered an unexcepted error.",
              6 );
        }
      }
    }
    else if ( getTarget().isLoginCall() )
    {
      // Login call: the provider name is the path remainder after '/OpenIDIdentityBrokerLogin/',
      // and the request carries either an error or an authorization code.
      String identityProviderName = getTarget().getPath()
                                               .substring( "/OpenIDIdentityBrokerLogin/".length() );
      Log.info( "Process Open ID Identity Broker Login Call with the Identity Provider '" + identityProviderName
                + "'" );
      // handling for error response from an idP
      if ( requestParams.getParameterValue( "error" ) != null )
      {
        Log.info( "Open ID Identity Broker Login Call encountered an error: '"
                  + requestParams.getParameterValue( "error" ) + "'. Abort Login call" );
        // The error parameter ends the flow before any token request; the message names the
        // provider and the user lands on the base URL with the handler's current response headers.
        addError( ButtonTexts.getMessage( 70000003,
                                          identityProviderName ) );
        try
        {
          sendRedirect( baseUrl,
                        303,
                        getResponseHeaders() );
          return;
        }
        catch ( IOException ex )
        {
          Log.error( ex );
          throw new OidcException( "Identity Broker Login Call encountered an problem while redirect to Dashboard. "
                                   + ex.getMessage(),
                                   6 );
        }
      }

      final Long orgId = getOrgId();
      final OidcLoginHelper oidcLoginHelper = new OidcLoginHelper( getConnectionProvider(),
                                                                   identityProviderName,
                                                                   orgId );
      // Without a code nothing can be exchanged for tokens, so the user is sent to '/' with a
      // localized message and the method returns.
      if ( requestParams.getParameterValue( "code" ) == null )
      {
        try
        {
          addError( ButtonTexts.getMessage( ButtonTexts.getBundle( getLocale() ),
                                            70000005 ) );
          sendRedirect( "/",
                        303,
                        null );
          return;
        }
        catch ( IOException ex )
        {
          Log.error( ex );
          throw new OidcException(
              "OpenID Connect Identity Broker Authorization encountered an unexcepted error.",
              6 );
        }
      }
      // The code is exchanged for tokens first; getIdentityProv is read only after fetchTokens has
      // run, and a null provider there aborts the flow with an OidcException.
      OidcTokenResponse tokenResponse = oidcLoginHelper.fetchTokens( requestParams.getParameterValue( "code" ),
                                                                     connection );
      // idP supplies the tenant id, client id, client secret, org and id that the Graph calls,
      // onboarding and auto groups use below.
      final OidcIdentityProv idP = oidcLoginHelper.getIdentityProv();
      if ( idP == null )
      {
        throw new OidcException(
            "Identity Provider has not been sent a token Request yet or failed to do so.",
            6 );

      }
      // Everything from here up to the final else runs only when isTokenExpired returns false for
      // the access token; otherwise the user gets a localized message and a redirect to the base
      // URL.
      final boolean isExpired = OidcLoginHelper.isTokenExpired( tokenResponse.getAccessToken() );
      // This setting is passed to every AzureGroupChecker built below.
      boolean useJdkUrlConnection = context.getSettings().isUseJdkUrlConnection();
      if ( !isExpired )
      {
        // The username claim drives the group check, both SecSign ID lookups, onboarding and the
        // session name. It may be null or empty, and each later step treats that case on its own.
        final String username = oidcLoginHelper.getClaim( "username" );

        // A group check runs only when the provider record names a group; without one every user
        // with a valid token proceeds to the lookup.
        if ( oidcLoginHelper.getIdentityProv().getGroupName() != null )
        {
          final String groupName = oidcLoginHelper.getIdentityProv().getGroupName();
          if ( StringUtils.isNotEmpty( username ) )
          {
            Log.debug( "Found username '" + username + "' in identitxy broker claims." );
          }
          else
          {
            Log.warn( "Did not find field 'username' in identity broker claims: " + oidcLoginHelper.getClaims() );
          }
          // Starts false, so a provider path that finds no groups claim or no matching entry
          // refuses the user.
          boolean userIsOfGroup = false;
          // Three cases: a Microsoft login flagged Azure asks the Graph API through
          // AzureGroupChecker; a Microsoft login not flagged Azure is accepted without checking;
          // any other provider is checked against its groups claim.
          if ( oidcLoginHelper.isMicrosoftLogin() )
          {
            if ( oidcLoginHelper.getIdentityProv().isAzure() )
            {
              final AzureGroupChecker groupChecker = new AzureGroupChecker( idP.getTenantId(),
                                                                            context.getNetworkConfig(),
                                                                            idP.getClientId(),
                                                                            idP.getClientSecret(),
                                                                            tokenResponse, useJdkUrlConnection);
              try
              {
                // The configured group name is first resolved to a group id, then the membership
                // of username in that id is queried. Any failure in either call becomes a
                // GraphApiException, which rolls back the transaction.
                final String groupId = groupChecker.getGroupId( groupName );
                userIsOfGroup = groupChecker.isUserInGroup( username, groupId );
              }
              catch ( Exception ex )
              {
                String errorMsg = "Could not check if the user '" + username + "' is member of the group '" + groupName
                                  + " in Azure: " + ex.getMessage();
                Log.error( errorMsg );
                throw new GraphApiException( errorMsg, 1 );
              }
            }
            else
            {
              userIsOfGroup = true;
            }
          }
          else
          {
            // The configured group name and the groups claim are both comma-separated lists, and
            // one equal pair is enough. Example: configured 'admins,ops' and claim 'users,ops'
            // match on 'ops'. The comparison is exact and case-sensitive with no trimming, so
            // configured 'admins, ops' yields the entry ' ops'.
            String userGroupsFromJwt = oidcLoginHelper.getClaim( "groups" );
            String[] groupNameFromIdp = groupName.split( "," );
            if ( userGroupsFromJwt != null )
            {
              for ( String key : groupNameFromIdp )
              {
                String[] userGroups = userGroupsFromJwt.split( "," );
                for ( String i : userGroups )
                {
                  if ( i.equals( key ) )
                  {
                    userIsOfGroup = true;
                    break;
                  }
                }
              }
            }
          }

          // A refused user is sent to redirectTarget with a localized message and the method
          // returns before any lookup or onboarding; the refusal turns into an OidcException only
          // when that redirect fails.
          if ( userIsOfGroup )
          {
            Log.notice( "The user '" + username + "' is member of the group '" + groupName
                        + " in Azure required for login." );
          }
          else
          {
            Log.error( "The user '" + username + "' is NOT member of the group '" + groupName
                       + " in Azure required for login." );
            try
            {
              addError( ButtonTexts.getMessage( ButtonTexts.getBundle( getLocale() ),
                                                70000000 ) );
              sendRedirect( redirectTarget,
                            303,
                            getResponseHeaders() );
              return;
            }
            catch ( IOException ex )
            {
              throw new OidcException( "User is not member of the group '" + groupName + "'.",
                                       5 );
            }
          }
        }
        // Finds the SecSign ID in two steps: first by an external GUID equal to username in the
        // effective org, then, if that yields nothing, by name in the request's org. A null or
        // empty username skips the GUID lookup and goes straight to the name lookup.
        final SecSignIdDao secSignIdDao = new SecSignIdDao( context, getConnectionProvider() );
        SecSignID[] users = null;
        SecSignID secSignIdUser = null;
        if ( StringUtils.isNotEmpty( username ) )
        {
          users = secSignIdDao.findByExternalGuid( username,
                                                   11,
                                                   getEffectiveOrgId(),
                                                   connection );
        }

        if ( users != null )
        {
          // A non-null result is read at index 0, so when several SecSign IDs share the external
          // GUID the first one returned is used.
          secSignIdUser = users[0];
        }
        if ( secSignIdUser == null )
        {
          Log.info( "No SecSign ID with external GUID '" + username + "' found. Will look for a SecSign ID with this name." );
          // This DAO is built with a null connection provider; the query still runs on the
          // transaction's connection passed in, and any failure becomes an OidcException.
          final SecSignIdDao nameLookupDao = new SecSignIdDao( context, null );

          try
          {
            secSignIdUser = nameLookupDao.findByName( username, orgId, false, connection );
          }
          catch ( Exception ex )
          {
            final String msg = "Could not create a identity broker session during an identity broker interactive onboarding attempt. Could not check in the database whether a SecSign ID '"
                         + username + "' exists: " + ex.getMessage();
            Log.error( ex );
            Log.error( msg );
            throw new OidcException( msg, 6 );
          }
        }

        // Assigned on each path that can reach the Azure auth-listener step after the onboarding
        // and login branches.
        OidcExternalUserResource externalUser;
        // No SecSign ID found: the provider's auto-onboarding flag chooses between interactive
        // onboarding through the onboarding page and automatic creation of the SecSign ID.
        if ( secSignIdUser == null )
        {
          Log.info( "no SecSign ID for Identity Broker Login found. Process Onboarding." );

          // Onboarding
          if ( !BooleanUtils.isTrue( oidcLoginHelper.getIdentityProv().isAutoOnboarding() ) )
          {
            // BooleanUtils.isTrue treats a null flag as false, so a provider without the flag set
            // gets interactive onboarding.
            Log.info( "Process an interactive Identity Broker OnBoarding call" );
            try
            {
              // Interactive onboarding: a session is created for the external username. It gets an
              // 8-character random string as login name and becomes the current session before
              // the onboarding page is sent. The onboarding-done call later picks it up by id.
              externalUser = (OidcExternalUserResource)getOrCreateSession( null,
                                                                           username,
                                                                           7,
                                                                           true );
              externalUser.setUserName( username );
              externalUser.setIdentityProv( oidcLoginHelper.getIdentityProv() );
              externalUser.setLoginName( OidcIdentityBrokerHandler.generateRandomString() );
              this.setSession( externalUser );
              // The onboarding page is rendered with the transaction's connection and sent as the
              // response; the method then falls through to the Azure auth-listener step with this
              // onboarding session as externalUser.
              sendResponse( new OnboardingRedirect( this, connection ).getPage() );
            }
            catch ( RestException e1 )
            {
              String msg = "Could not create a identity broker session during an identity broker interactive onboarding attempt. conflicted identity broker: '"
                           + oidcLoginHelper.getIdentityProv().getName()
                           + "' with the configured client_id " + oidcLoginHelper.getIdentityProv().getClientId()
                           + "'. Errormessage: " + e1.getMessage();

              Log.error( msg );
              throw new OidcException( msg,
                                       6 );
            }
          }
          else
          {
            Log.info( "Process an automatic Identity Broker OnBoarding call" );
            // Automatic onboarding needs a username to name the new SecSign ID, so a null username
            // throws; an empty string still passes this check.
            if ( null != username )
            {
              final String firstName;
              final String lastName;
              final String dep;
              final String mail;
              final String userPrincipalName;
              final String adObjectGUID;
              final String adObjectSid;
              // Profile values come from the Graph API profile for Azure providers and from
              // standard OIDC claims otherwise; the principal name, object GUID and object SID are
              // filled only on the Azure path and stay null for claims.
              if ( oidcLoginHelper.getIdentityProv().isAzure() )
              {
                IdProfile profile = new AzureGroupChecker( idP.getTenantId(),
                                                           context.getNetworkConfig(),
                                                           idP.getClientId(),
                                                           idP.getClientSecret(),
                                                           tokenResponse, useJdkUrlConnection).getProfile( username );
                firstName = profile.getFirstName();
                lastName = profile.getLastName();
                dep = profile.getDepartment();
                // Example: a Graph profile whose email address is null or empty gives mail =
                // username.
                mail = ( profile.getEmailAddress() == null || profile.getEmailAddress().isEmpty() ) ? username
                                                                                                    : profile.getEmailAddress();
                userPrincipalName = profile.getUserPrincipalName();
                adObjectGUID = profile.getAdObjectGUID();
                adObjectSid = profile.getAdObjectSid();
              }
              else
              {
                firstName = oidcLoginHelper.getClaim( "given_name" );
                lastName = oidcLoginHelper.getClaim( "family_name" );
                dep = oidcLoginHelper.getClaim( "department" );
                mail = oidcLoginHelper.getClaim( "email" );
                userPrincipalName = null;
                adObjectGUID = null;
                adObjectSid = null;
              }

              // The new SecSign ID is created in the provider's org, not the request's effective
              // org; the name reload uses idpOrgId, while auto groups and the user-id lookup below
              // use getEffectiveOrgId.
              Long idpOrgId = idP.getOrgId();

              // A fresh IdProfile is filled from the chosen source; the Graph profile above serves
              // only as a source of values.
              final IdProfile profile = new IdProfile();
              profile.setFirstName( firstName );
              profile.setLastName( lastName );
              // The new profile's email address is the resolved email, or the username when none
              // was supplied.
              profile.setEmailAddress( StringUtils.isEmpty( mail ) ? username : mail );
              profile.setDepartment( dep );
              profile.setUserPrincipalName( userPrincipalName );
              profile.setAdObjectGUID( adObjectGUID );
              profile.setAdObjectSid( adObjectSid );

              final SecPkiService service = context.getSecPkiService();
              try
              {
                // Creates the SecSign ID named after the username with the assembled profile
                // inside this transaction; a SeltaToException or SQLException from here on becomes
                // an OidcException and rolls back the whole onboarding.
                service.createSecSignId( username,
                                         idpOrgId,
                                         profile,
                                         true,
                                         null,
                                         false,
                                         username,
                                         true,
                                         null,
                                         connection );
                // Reloads the new SecSign ID by name in the same transaction to get the ids that
                // the status update, group assignment and login history need.
                secSignIdUser = secSignIdDao.findByName( username, idpOrgId, true, connection );
                UserStatusService userStatusService = new UserStatusService( context, getConnectionProvider() );
                try
                {
                  // Sets the new user's status type to 1, the value the existing-user login branch
                  // requires before it lets a login proceed. A failure here is only logged, so
                  // onboarding continues with the status left as created.
                  UserStatus secSignIDPkiUserStatus = userStatusService.getUserStatus( connection,
                                                                                       secSignIdUser.getUserIdId() );
                  userStatusService.updateUserStatus( connection,
                                                      secSignIDPkiUserStatus,
                                                      1L,
                                                      "SecSign ID Create/SAML Login",
                                                      secSignIdUser.getUserIdId(),
                                                      null );

                }
                catch ( SQLException | ServiceException | DatabaseException ex )
                {
                  Log.error( ex );
                  Log.error( "Can't set user to active for first OIDC login of '" + secSignIdUser + "'." );
                }
                // After succesfull creation, assign autogroups
                OidcAutoGroupService autoGroupsService = new OidcAutoGroupService( context, getConnectionProvider() );
                try
                {
                  // Each auto group configured for this provider and the effective org is looked
                  // up by name, and its stored group name is collected into g in list order.
                  List<OidcAutoGroup> autoGroups = autoGroupsService.findAutoGroups( idP.getId(),
                                                                                     getEffectiveOrgId(),
                                                                                     connection );

                  // g has one slot per auto group and i advances once per group, so on success
                  // every slot is filled; any failure leaves the loop by an exception.
                  String[] g = new String[autoGroups.size()];
                  int i = 0;
                  for ( OidcAutoGroup autoGroup : autoGroups )
                  {
                    GenericUserGroup groupForId;
                    GenericUserGroupDao groupDao = new GenericUserGroupDao( context, getConnectionProvider() );
                    try
                    {
                      groupForId = groupDao.getGroupByName( autoGroup.getGroupName(), connection );

                      // A group named Anonymous, in any letter case, is refused. Its
                      // RestException, like every failure in this block, is rewrapped and reaches
                      // the outer catch, which only logs, so one bad group skips all auto-group
                      // assignment while the new account and the login still go ahead.
                      if ( groupForId.getGroupName().equalsIgnoreCase( "Anonymous" ) )
                      {
                        throw new RestException(
                            "Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",
                            403 );

                      }
                      g[i] = groupForId.getGroupName();
                    }
                    catch ( Exception ex )
                    {
                      throw new RestException( "User groups of secsign id cannot be updated: " + ex.getMessage(),
                                               500 );

                    }
                    i++;
                  }
                  SecSignIdDao dao = new SecSignIdDao( context, getConnectionProvider() );
                  UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager( context,
                                                                                             getConnectionProvider() );
                  try
                  {
                    // The user id is looked up by the new SecSign ID's name in the effective org,
                    // and that id together with the collected names forms the
                    // UpdateUserRolesRequest.
                    long userIdId = dao.lookupUserIdIdByName( secSignIdUser.getUserName(), getEffectiveOrgId(), connection );

                    ArrayList<Long> list = new ArrayList<Long>();
                    list.add( userIdId );
                    UpdateUserRolesRequest updateUserRolesRequest = new UpdateUserRolesRequest();
                    updateUserRolesRequest.setUserId( userIdId );
                    updateUserRolesRequest.setGroupNames( g );
                    try
                    {
                      userGroupMemberManager.updateUserGroups( connection, updateUserRolesRequest );
                    }
                    catch ( Exception ex )
                    {
                      throw new RestException( "User groups of secsign id cannot be updated: " + ex.getMessage(),
                                               500 );
                    }
                  }
                  catch ( Exception ex )
                  {
                    throw new RestException( "User groups of secsign id cannot be updated: " + ex.getMessage(),
                                             500 );
                  }
                }
                catch ( Exception ex )
                {
                  // Failures while assigning auto groups are only logged
                  Log.error( "Error updating auto groups for external LDAP Directory " + idP.getId() );
                  Log.error( ex );
                }
              }
              catch ( SeltaToException | SQLException ex )
              {
                Log.error( ex );
                throw new OidcException(
                    "Could not find the authenticated SecSign ID in the database for IdP initiated OIDC Identity Broker: "
                                            + ex.getMessage(),
                    6 );
              }
              // login after automatical onboarding
              try
              {

                // Logs the new user in through a fresh external-user session named after the
                // username; the Date returned by login is handed to the history service as the
                // last login.
                externalUser = (OidcExternalUserResource)getOrCreateSession( null,
                                                                             username,
                                                                             7,
                                                                             false );
                externalUser.setIdentityProv( oidcLoginHelper.getIdentityProv() );
                externalUser.setUserName( username );
                Date lastLogin = externalUser.login( connection );

                final LoginHistoryService loginHistoryService = new LoginHistoryService( context, getConnectionProvider() );
                loginHistoryService.setLastLogin( lastLogin );
                try
                {
                  // Each OIDC login writes one SecSignIDUse entry of type 28 with the provider's
                  // display name, issuer URL, browser address and user agent; failing to write it
                  // is logged and does not stop the login.
                  final SecSignIDUse secSignIdUse = new SecSignIDUse();
                  secSignIdUse.setSecSignIdId( secSignIdUser.getId() );
                  secSignIdUse.setSecSignIdUseTypeId( Long.valueOf( 28L ) );
                  secSignIdUse.setPluginName( oidcLoginHelper.getIdentityProv().getDisplayName() );
                  secSignIdUse.setServiceType( "OIDC" );
                  secSignIdUse.setServiceStatedAddr( oidcLoginHelper.getIdentityProv().getIssuerUrl() );
                  secSignIdUse.setBrowserIpAddr( getRemoteAddress().getHostAddress() );
                  secSignIdUse.setBrowserUserAgent( getRequestParams().getUserAgent() );
                  loginHistoryService.addHistoryEntry( secSignIdUse, connection );
                }
                catch ( DatabaseException | ServiceException | SQLException ex )
                {
                  Log.error( ex );
                  Log.error( "Can't set login history for OIDC login of '" + secSignIdUser + "'." );
                }

                // The session cookie travels with the redirect, so the browser holds the new
                // session when it reaches the target.
                List<ResultItem> cookies = new LinkedList<ResultItem>();
                cookies.add( externalUser.createCookie() );
                // Without a requested path the landing page is chosen in rising priority: base
                // URL, the provider's after-login URL, then a UrlAfterLogin group attribute.
                // Example: a provider URL set and exactly one attribute '/reports' give baseUrl
                // followed by '/reports'.
                if ( !hasSecsignTarget )
                {
                  OidcIdentityProv idProv = externalUser.getIdentityProv();
                  if ( idProv != null && StringUtils.isNotEmpty( idProv.getUrlAfterLogin() ) )
                  {
                    target = idProv.getUrlAfterLogin();
                  }
                  UserGroupAttributeService userGroupAttributeService = new UserGroupAttributeService( context, getConnectionProvider() );
                  try
                  {

                    List<UserGroupAttribute> userGroupAttribute = userGroupAttributeService.findAttributes( secSignIdUser.getUserIdId(),
                                                                                                            "UrlAfterLogin",
                                                                                                            connection );
                    // Exactly one attribute must be found; zero or several leave the earlier
                    // target, and so does an empty value.
                    if ( userGroupAttribute.size() == 1 )
                    {
                      String value = userGroupAttribute.get( 0 ).getAttributeValue();
                      if ( !StringUtils.isEmpty( value ) )
                      {
                        target = baseUrl + value;
                      }
                    }
                  }
                  catch ( SQLException ex )
                  {
                    String msg = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '"
                                 + oidcLoginHelper.getIdentityProv().getName()
                                 + "' with the configured client_id " + oidcLoginHelper.getIdentityProv().getClientId()
                                 + "'. Errormessage: " + ex.getMessage();

                    Log.error( msg );
                    throw new OidcException( msg,
                                             6 );
                  }
                }

                // A session or redirect failure becomes an OidcException, which also rolls back
                // the SecSign ID created above.
                sendRedirect( target,
                              303,
                              cookies );
              }
              catch ( RestException | IOException e1 )
              {
                String msg = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '"
                             + oidcLoginHelper.getIdentityProv().getName()
                             + "' with the configured client_id " + oidcLoginHelper.getIdentityProv().getClientId()
                             + "'. Errormessage: " + e1.getMessage();

                Log.error( msg );
                throw new OidcException( msg,
                                         6 );
              }
            }
            else
            {
              throw new OidcException(
                  "The automatic identity broker onboarding cannot proceed since the username claim is null.",
                  6 );
            }
          }
        }
        else
        {
          // Login
          // check if userstatus is ACTIVE
          try
          {
            // Only status type 1 may log in; any other status shows an error page with message
            // 30000301 from the org's bundle and returns, so the transaction commits without
            // changes from this branch. Lookup failures become an OidcException.
            final UserStatusService userStatusService = new UserStatusService( context,
                                                                               getConnectionProvider() );
            final UserStatus userStatus = userStatusService.getUserStatus( connection, secSignIdUser.getUserIdId() );
            if ( userStatus.getUserStatusTypeId()
                           .longValue() != 1L )
            {
              final String msg = context.getMessageBundle( orgId )
                                        .getMessage( "30000301",
                                                     getLocale() );
              Log.warn( "Can't login user by SAML, as the internal user '" + secSignIdUser + "' is deactivated." );
              sendErrorPage( msg );
              return;
            }
          }
          catch ( SQLException | ServiceException ex )
          {
            Log.error( ex );
            final String msg = "Can't check state for OIDC Login of internal user '" + secSignIdUser.getUserName() + "'.";
            Log.error( msg );
            throw new OidcException( msg,
                                     6 );
          }
          Log.info( "User '" + secSignIdUser.getUserName() + "' found for Azure user '"
                    + oidcLoginHelper.getClaim( "username" )
                    + "'. Create normal server session." );
          // The stored profile is refreshed from the provider on every login, but only when the
          // SecSign ID has a user id.
          if ( null != secSignIdUser.getUserIdId() )
          {
            final IdProfile profile;
            if ( oidcLoginHelper.getIdentityProv().isAzure() )
            {
              // Azure profiles are fetched from the Graph API for the username claim with the same
              // tenant, client and token response as the group check.
              profile = new AzureGroupChecker( idP.getTenantId(),
                                               context.getNetworkConfig(),
                                               idP.getClientId(),
                                               idP.getClientSecret(),
                                               tokenResponse, useJdkUrlConnection).getProfile( oidcLoginHelper.getClaim( "username" ) );

              // Collects the names of the profile fields that are empty and stores them with
              // setUpdateNullAttributes before the profile goes to updateProfile.
              List<String> changeNulls = new ArrayList<String>();
              if ( StringUtils.isEmpty( profile.getEmailAddress() ) )
              {
                changeNulls.add( "emailAddress" );
              }
              if ( StringUtils.isEmpty( profile.getLastName() ) )
              {
                changeNulls.add( "lastName" );
              }
              if ( StringUtils.isEmpty( profile.getFirstName() ) )
              {
                changeNulls.add( "firstName" );
              }
              if ( StringUtils.isEmpty( profile.getCompanyName() ) )
              {
                changeNulls.add( "companyName" );
              }
              if ( StringUtils.isEmpty( profile.getDepartment() ) )
              {
                changeNulls.add( "department" );
              }
              if ( StringUtils.isEmpty( profile.getLanguage() ) )
              {
                changeNulls.add( "language" );
              }
              if ( StringUtils.isEmpty( profile.getMobilPhoneNr() ) )
              {
                changeNulls.add( "mobilPhoneNr" );
              }
              if ( StringUtils.isEmpty( profile.getCity() ) )
              {
                changeNulls.add( "city" );
              }
              if ( StringUtils.isEmpty( profile.getCountry() ) )
              {
                changeNulls.add( "country" );
              }
              if ( StringUtils.isEmpty( profile.getZipCode() ) )
              {
                changeNulls.add( "zipCode" );
              }
              if ( StringUtils.isEmpty( profile.getState() ) )
              {
                changeNulls.add( "state" );
              }
              if ( StringUtils.isEmpty( profile.getAddress1() ) )
              {
                changeNulls.add( "address1" );
              }
              profile.setUpdateNullAttributes( changeNulls.toArray( new String[] {} ) );

              // Email and mobile number are marked verified exactly when the Graph profile has a
              // non-empty value and unverified otherwise; the claims path below sets neither flag.
              if ( StringUtils.isNotEmpty( profile.getEmailAddress() ) )
              {
                profile.setEmailAddressVerifd( Boolean.TRUE );
              }else{
                profile.setEmailAddressVerifd( Boolean.FALSE );
              }
              if ( StringUtils.isNotEmpty( profile.getMobilPhoneNr() ) )
              {
                profile.setMobilPhoneNrVerifd( Boolean.TRUE );
              }else{
                profile.setMobilPhoneNrVerifd( Boolean.FALSE );
              }
            }
            else
            {
              // Claims path: the profile receives only given_name, family_name, department, email
              // and upn; the other checked fields are never set here, yet they are tested the same
              // way, and upn is checked here but not on the Azure path.
              profile = new IdProfile();
              final String firstName;
              final String lastName;
              final String dep;
              final String mail;
              final String upn;
              firstName = oidcLoginHelper.getClaim( "given_name" );
              lastName = oidcLoginHelper.getClaim( "family_name" );
              dep = oidcLoginHelper.getClaim( "department" );
              mail = oidcLoginHelper.getClaim( "email" );
              upn = oidcLoginHelper.getClaim( "upn" );
              profile.setFirstName( firstName );
              profile.setLastName( lastName );
              profile.setDepartment( dep );
              profile.setEmailAddress( mail );
              profile.setUserPrincipalName( upn );

              List<String> changeNulls = new ArrayList<String>();
              if ( StringUtils.isEmpty( profile.getEmailAddress() ) )
              {
                changeNulls.add( "emailAddress" );
              }
              if ( StringUtils.isEmpty( profile.getUserPrincipalName() ) )
              {
                changeNulls.add( "userPrincipalName" );
              }
              if ( StringUtils.isEmpty( profile.getLastName() ) )
              {
                changeNulls.add( "lastName" );
              }
              if ( StringUtils.isEmpty( profile.getFirstName() ) )
              {
                changeNulls.add( "firstName" );
              }
              if ( StringUtils.isEmpty( profile.getCompanyName() ) )
              {
                changeNulls.add( "companyName" );
              }
              if ( StringUtils.isEmpty( profile.getDepartment() ) )
              {
                changeNulls.add( "department" );
              }
              if ( StringUtils.isEmpty( profile.getLanguage() ) )
              {
                changeNulls.add( "language" );
              }
              if ( StringUtils.isEmpty( profile.getMobilPhoneNr() ) )
              {
                changeNulls.add( "mobilPhoneNr" );
              }
              if ( StringUtils.isEmpty( profile.getCity() ) )
              {
                changeNulls.add( "city" );
              }
              if ( StringUtils.isEmpty( profile.getCountry() ) )
              {
                changeNulls.add( "country" );
              }
              if ( StringUtils.isEmpty( profile.getZipCode() ) )
              {
                changeNulls.add( "zipCode" );
              }
              if ( StringUtils.isEmpty( profile.getState() ) )
              {
                changeNulls.add( "state" );
              }
              if ( StringUtils.isEmpty( profile.getAddress1() ) )
              {
                changeNulls.add( "address1" );
              }
              profile.setUpdateNullAttributes( changeNulls.toArray( new String[] {} ) );
            }

            final IdProfileDao idProfileDao = new IdProfileDao( context, getConnectionProvider() );

            // The filter selects the profile row by the SecSign ID's user id.
            final IdProfile filter = new IdProfile();
            filter.setUserIdId( secSignIdUser.getUserIdId() );

            final long updated;
            try
            {
              // The profile with its values and update-null list goes to updateProfile on the
              // transaction's connection; any exception becomes an OidcException.
              updated = idProfileDao.updateProfile( profile, filter, connection );
            }
            catch ( Exception ex )
            {
              throw new OidcException(
                  "Could not update the IdProfile of ''" + secSignIdUser.getUserName()
                                               + "' with the claims delivered by the identity provider: "
                                               + ex.getMessage(),
                  6 );
            }
            // Exactly one updated row is required; zero or several throw, and the rollback undoes
            // the update.
            if ( 1L != updated )
            {
              throw new OidcException(
                  "The update of the IdProfile of ''" + secSignIdUser.getUserName()
                                               + "' with the claims delivered by the identity provider updated "
                                               + updated + " rows instead of 1.",
                  6 );
            }
            Log.info( "Updated the profile of ''" + secSignIdUser.getUserName()
                      + "' with the claims delivered by the identity provider: "
                      + " first name = '" + profile.getFirstName()
                      + "', last name = '" + profile.getLastName() + "', department = '" + profile.getDepartment()
                      + "'."

            );
          }
          // Same landing-page rules as after automatic onboarding, except that the provider comes
          // from the helper rather than from the session.
          if ( !hasSecsignTarget )
          {
            OidcIdentityProv idProv = oidcLoginHelper.getIdentityProv();
            if ( idProv != null && StringUtils.isNotEmpty( idProv.getUrlAfterLogin() ) )
            {
              target = idProv.getUrlAfterLogin();
            }
            UserGroupAttributeService userGroupAttributeService = new UserGroupAttributeService( context, getConnectionProvider() );
            try
            {

              List<UserGroupAttribute> userGroupAttribute = userGroupAttributeService.findAttributes( secSignIdUser.getUserIdId(),
                                                                                                      "UrlAfterLogin",
                                                                                                      connection );
              if ( userGroupAttribute.size() == 1 )
              {
                String value = userGroupAttribute.get( 0 ).getAttributeValue();
                if ( !StringUtils.isEmpty( value ) )
                {
                  target = baseUrl + value;
                }
              }
            }
            catch ( SQLException ex )
            {
              String msg = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '"
                           + oidcLoginHelper.getIdentityProv().getName()
                           + "' with the configured client_id " + oidcLoginHelper.getIdentityProv().getClientId()
                           + "'. Errormessage: " + ex.getMessage();

              Log.error( msg );
              throw new OidcException( msg,
                                       6 );
            }
          }
          try
          {
            // The session of an existing user is named by the SecSign ID's user name, not by the
            // username claim.
            externalUser = (OidcExternalUserResource)getOrCreateSession( null,
                                                                         secSignIdUser.getUserName(),
                                                                         7,
                                                                         false );
            externalUser.setIdentityProv( oidcLoginHelper.getIdentityProv() );
            // login runs on the transaction's connection, so whatever it writes commits or rolls
            // back with the profile update above.
            Date lastLogin = externalUser.login( connection );

            final LoginHistoryService loginHistoryService = new LoginHistoryService( context, getConnectionProvider() );
            loginHistoryService.setLastLogin( lastLogin );
            try
            {
              final SecSignIDUse secSignIdUse = new SecSignIDUse();
              secSignIdUse.setSecSignIdId( secSignIdUser.getId() );
              secSignIdUse.setSecSignIdUseTypeId( Long.valueOf( 28L ) );
              secSignIdUse.setPluginName( oidcLoginHelper.getIdentityProv().getDisplayName() );
              secSignIdUse.setServiceType( "OIDC" );
              secSignIdUse.setServiceStatedAddr( oidcLoginHelper.getIdentityProv().getIssuerUrl() );
              secSignIdUse.setBrowserIpAddr( getRemoteAddress().getHostAddress() );
              secSignIdUse.setBrowserUserAgent( getRequestParams().getUserAgent() );
              loginHistoryService.addHistoryEntry( secSignIdUse, connection );
            }
            catch ( DatabaseException | ServiceException | SQLException ex )
            {
              Log.error( ex );
              Log.error( "Can't set login history for OIDC login of '" + secSignIdUser + "'." );
            }

            // The cookie list holds only the new session's cookie.
            List<ResultItem> cookies = new LinkedList<ResultItem>();
            cookies.add( externalUser.createCookie() );
            sendRedirect( target,
                          303,
                          cookies );
          }
          catch ( RestException | IOException e1 )
          {
            String msg = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '"
                         + oidcLoginHelper.getIdentityProv().getName()
                         + "' with the configured client_id " + oidcLoginHelper.getIdentityProv().getClientId()
                         + "'. Errormessage: " + e1.getMessage();

            Log.error( msg );
            throw new OidcException( msg,
                                     6 );
          }
        }
        // For Azure logins the session gets a Graph API checker built from the token response as auth listener.
        if ( oidcLoginHelper.isMicrosoftLogin() && oidcLoginHelper.getIdentityProv()
                                                                  .isAzure() )
        {
          // externalUser is set on every path that reaches here, the interactive onboarding
          // session included, so that session also gets the listener.
          externalUser.setAuthListener( new AzureGroupChecker( idP.getTenantId(),
                                                               context.getNetworkConfig(),
                                                               idP.getClientId(),
                                                               idP.getClientSecret(),
                                                               tokenResponse, useJdkUrlConnection ) );
        }
      }
      // handling if the token is expired
      else
      {
        // Expired token: no lookup and no session; the user returns to the base URL with a
        // localized message, and only a failed redirect turns this into an exception.
        try
        {
          addError( ButtonTexts.getMessage( ButtonTexts.getBundle( getLocale() ),
                                            70000001 ) );
          sendRedirect( baseUrl,
                        303,
                        getResponseHeaders() );
        }
        catch ( IOException ex )
        {
          throw new OidcException( "Token is expired and therefore not valid.",
                                   1 );
        }
      }

    }
    else if ( getTarget().isOnboardingDoneCall() )
    {
      Log.info( "Processing an OpenID-IdentityBroker-Onboarding-Done call." );
      // Onboarding done: the onboarding session is found by the secsign-sessionid parameter rather
      // than the current session; a missing session throws and rolls back.
      final String secsignSessionId = getFirstParameterValue( "secsign-sessionid" );
      final AbstractServerSession baseSession = getActiveSession( secsignSessionId, true );
      if ( baseSession == null )
      {
        throw new OidcException(
            "OpenID Connect Identity Broker onboarding done request did not find the session.",
            6 );
      }
      else
      {
        // The session is cast without a type check, and its stored external username names the new
        // login session.
        final OidcExternalUserResource samlUserResource = (OidcExternalUserResource)baseSession;
        final String username = samlUserResource.getUserName();
        // Create external user session for log-in
        try
        {
          final AbstractServerSession externalUser = getOrCreateSession( null, username, 7, false );
          externalUser.login( connection );
          // The onboarding session ends only after the new session has logged in, and the user
          // lands on redirectTarget with the new session's cookie.
          samlUserResource.endSession();

          sendRedirect( redirectTarget,
                        303,
                        CollectionHelpers.toMutableList( new ResultItem[] { externalUser.createCookie() } ) );
        }
        catch ( RestException | IOException | NullPointerException ex )
        {
          String errorMsg = "Open ID Identity Broker OnBoarding Done Call encountered an error: " + ex.getMessage();
          Log.error( errorMsg );
          throw new OidcException( errorMsg,
                                   2 );
        }
      }
    }
    else if ( getTarget().isEnrollmentCall() )
    {
      Log.info( "Processing an IdentityBroker-Enrollment call." );

      // Enrollment links the external user of the current session to the SecSign ID named in the
      // secsignid parameter.
      SecSignIdDao dao = new SecSignIdDao( context, null );

      AbstractServerSession oidcSession = getServerSession();

      if ( oidcSession == null )
      {
        throw new OidcException(
            "OpenID Connect Identity Broker onboarding done request did not find the session.",
            6 );
      }
      // The current session is cast to the external-user type to read the external username.
      String userName = ( (OidcExternalUserResource)oidcSession ).getUserName();
      String enrollmentSecSignId = getFirstParameterValue( new String[] { "secsignid" } );
      SecSignID secSignIdUser;
      try
      {
        secSignIdUser = dao.findByName( enrollmentSecSignId, getEffectiveOrgId(), false, connection );
      }
      catch ( SQLException | ServiceException ex )
      {
        Log.error( ex );

        // On a lookup failure the current session is ended and the cookie from
        // BaseSession.createSessionCookie is added before the throw.
        oidcSession.endSession();
        addCookie( BaseSession.createSessionCookie() );
        throw new OidcException( "Could not connect to database to find SecSign ID user.",
                                 6 );
      }

      if ( secSignIdUser != null )
      {
        Log.info( "Creating an authentication session for SecSign ID '" + enrollmentSecSignId
                  + "' in an Identity Broker authorization request call." );
        try
        {
          // A new session for the SecSign ID carries the external username, and startAuthSession
          // starts authentication for that ID with the base URL. If either call throws,
          // oidcSession still holds the original session, and that one is ended.
          OidcExternalUserResource externalUser = (OidcExternalUserResource)getOrCreateSession( null,
                                                                                                enrollmentSecSignId,
                                                                                                7,
                                                                                                true );

          externalUser.setUserName( userName );
          oidcSession = startAuthSession( externalUser,
                                          enrollmentSecSignId,
                                          "SecSign ID Server",
                                          baseUrl,
                                          "SecSign ID IdentityBroker",
                                          "SecSign ID Server",
                                          true,
                                          true,
                                          connection );
        }
        catch ( RestException ex )
        {
          Log.error( ex );
          Log.error(
              "OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
                  + enrollmentSecSignId + "': " + ex.getMessage()
          );
          oidcSession.endSession();
          addCookie( BaseSession.createSessionCookie() );
          throw new OidcException(
              "Could not link the extern user '" + userName
                                           + "' to the SecSignId '" + enrollmentSecSignId + "'.",
              6
          );
        }

        // A known SecSign ID shows the enrollment page; an unknown one shows the onboarding page
        // again with a message naming that ID.
        sendResponse( new EnrollmentRedirect( this, connection ).getPage() );
      }
      else
      {
        Log.info( "SecSign ID '" + enrollmentSecSignId + "' does not exists." );

        addError( ButtonTexts.getMessage( 70000002,
                                          enrollmentSecSignId ) );

        sendResponse( new OnboardingRedirect( this, connection ).getPage() );
      }
    }
    else if ( getTarget().isAuthorizeDoneCall() )
    {
      Log.info( "Processing an IdentityBrokerAuthorize Done call." );
      // The session here is the current server session, not one named by a parameter as in
      // onboarding done.
      final AbstractServerSession oidcSession = getServerSession();
      if ( oidcSession == null )
      {
        throw new OidcException(
            "OpenID Connect Identity Broker Authorize done request did not find the session.",
            6 );
      }
      final OidcExternalUserResource externalUser = (OidcExternalUserResource)oidcSession;
      try
      {
        externalUser.login( connection );
        sendRedirect( redirectTarget,
                      303,
                      CollectionHelpers.toMutableList( new ResultItem[] { externalUser.createCookie() } ) );
      }
      catch ( RestException | IOException ex )
      {
        Log.error( ex );
        Log.error(
            "OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
                + externalUser.getLoginIdentifier() + "': " + ex.getMessage()
        );
        throw new OidcException(
            "Could not Log in User '" + externalUser.getLoginIdentifier()
                                         + "' during OpenID Connect Identity Broker Authorize done request.",
            6
        );
      }
    }
    else if ( getTarget().isLogoutCall() )
    {
      Log.info( "Processing an IdentityBroker Logout call." );
      // Logout finds the session by the secsign-server-session-id parameter; a null or non-OIDC
      // session fails the instanceof test.
      final AbstractServerSession identityBroker = getActiveSession( getFirstParameterValue( "secsign-server-session-id" ),
                                                           false );
      if ( !( identityBroker instanceof OidcExternalUserResource ) )
      {
        try
        {
          // The browser is sent to the base URL and an OidcException still follows, so the
          // transaction rolls back; since a response was already sent, handleRequest adds no 400.
          sendRedirect( baseUrl,
                        303,
                        null );
        }
        catch ( IOException ex )
        {
          Log.error( ex );
          throw new OidcException(
              "An unexpected Error occured while redirecting the user to the Server Url while having no active Identitybrokersession",
              6 );
        }
        throw new OidcException( "Abort Logout process due to having no active Identitybroker Session.",
                                 6 );
      }
      else
      {
        final UserId uid = identityBroker.getUserId();
        // orgId stays null when the session has neither a user nor a provider.
        Long orgId = null;
        // Without an attached user the org is taken from the identity provider
        if ( uid != null )
        {
          orgId = uid.getOrgId();
        }
        else
        {
          final OidcIdentityProv idP = ( (OidcExternalUserResource)identityBroker ).getIdentityProv();
          if ( idP != null )
          {
            orgId = idP.getOrgId();
          }

        }
        Log.info( "Session in IdentityBroker Logout Call is IdentityBrokerSession" );
        final String identityProviderName = getTarget().getPath()
                                                       .substring( "/OpenIDIdentityBrokerLogout/".length() );
        // The helper is built for the provider named in the path and the org found above, which
        // may be null.
        final OidcLoginHelper oidcLoginHelper = new OidcLoginHelper( getConnectionProvider(),
                                                                     identityProviderName,
                                                                     orgId );
        // The login name and the logout URL are both read before the session is ended.
        final String username = identityBroker.getLoginIdentifier();
        final String logoutUrl = oidcLoginHelper.buildLogoutUrl( connection );
        identityBroker.endSession();
        try
        {
          sendRedirect( logoutUrl,
                        303,
                        null );
        }
        catch ( IOException ex )
        {
          Log.error( ex );
          Log.error(
              "OpenID Connect Identity Broker request failed to create a log-out session for SecSign ID='"
                  + username + "': " + ex.getMessage()
          );
          throw new OidcException(
              "Could not Log out User '" + username + "' during OpenID Connect Identity Broker Log out request.",
              6 );
        }
      }
    }

  }

  /**
   * Accepts only a path that starts with one slash not followed by another slash or a backslash;
   * null gives false. Examples: '/admin' true, 'admin' false, '//host/x' false, '/\x' false, and
   * '/' alone true.
   */
  static boolean isLocalPath( final String path )
  {
    return path != null && path.startsWith( "/" ) && !path.startsWith( "//" ) && !path.startsWith( "/\\" );
  }

  /**
   * Builds an 8-character string from the request context's Random: each character draws k from 0
   * to 31 and adds an offset chosen by k's range, so the 32 draws map to 32 distinct codes in five
   * runs: 49–57, 97–104, 106–107, 109–110 and 112–122. Example: k = 0 gives 49, k = 9 gives 97, k
   * = 17 gives 106, k = 31 gives 122.
   */
  private static String generateRandomString()
  {
    Random random = RequestContext.getRandom();

    final int len = 8;
    char[] c = new char[len];
    for ( int i = 0; i < len; i++ )
    {
      int k = random.nextInt( 32 );
      if ( k < 9 ) // 0-8
      {
        c[i] = (char)( k + 49 );
      }
      else if ( k < 17 ) // 9-16
      {
        c[i] = (char)( k + 97 - 9 );
      }
      else if ( k < 19 ) // 17-18
      {
        c[i] = (char)( k + 106 - 17 );
      }
      else if ( k < 21 ) // 19-20
      {
        c[i] = (char)( k + 109 - 19 );
      }
      else
      // 21-31
      {
        c[i] = (char)( k + 112 - 21 );
      }
    }
    return new String( c );
  }

  /**
   * Login page for the base handler, built by DashboardLoginPaths for this request and connection.
   */
  @Override
  protected TemplatePage createLoginResponse( Connection connection )
  {
    return DashboardLoginPaths.createLoginHandler( this, connection );
  }

  /**
   * Page for an authenticated request: the admin dashboard.
   */
  @Override
  protected TemplatePage createAuthenticatedResponse( Connection connection )
  {
    return new AdminDashboardPage( this, connection );
  }

  /**
   * Returns the SecPKI service from the request context, which also backs checkSecSignIdExists.
   */
  @Override
  protected SecPkiService getAuthService()
  {
    RequestContext context = RequestContext.getInstance();
    return context.getSecPkiService();
  }

  /**
   * Names the request parameter that carries the server session id; the logout branch reads the
   * same parameter.
   */
  @Override
  protected String getSecSignIdParameterName()
  {
    return "secsign-server-session-id";
  }

  /**
   * Looks up the SecSign ID in the effective org; any exception is logged and reported as false,
   * so the caller cannot tell a database failure from a missing ID.
   */
  @Override
  protected boolean checkSecSignIdExists( String secsignId, Connection connection )
  {
    SecPkiService authService = getAuthService();
    boolean exists;
    try
    {
      SecSignID user = authService.findSecSignId( secsignId, getEffectiveOrgId(), false, connection );
      if ( user != null )
      {
        exists = true;
      }
      else
      {
        exists = false;
      }
    }
    catch ( Exception ex )
    {
      exists = false;
      Log.error( "Cannot check if SecSignID '" + secsignId + "' exists in SecPKI." );
      Log.error( ex );
    }
    return exists;
  }

}
