/*
 * Supplies the data for the login start page. A normal GET first deals with a caller that already
 * has an identity. It may then open a sign-up session from a one-time password, store a requested
 * redirect on the login session, list the organisation's OIDC and SAML identity providers with
 * their broker URLs, and flag when no admin exists yet. A GET whose first path parameter is "info"
 * returns the settings from putPageSettings instead. POST, PUT and DELETE are rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserIdOtp;

public class LoginInitPage extends RestRequestHandler2 implements RequestMarker
{
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_1;
	}

	@Override
	protected void handleGet( RequestContext requestContext, Connection conn ) throws SQLException, ServiceException, RestException
	{
		String redirect = serviceContext.getRedirectUrl();

		AbstractServerSession currentSession = serviceContext.getCurrentSession();
		// An identified caller without a BaseSession login flow is redirected: to the saved
		// redirect only if it is a local path, otherwise to the root. With a flow and redirects
		// allowed, the flow's login response is returned; otherwise the normal page data follows.
		if( currentSession != null && currentSession.hasIdentity() )
		{
			if( session == null || (!(session instanceof BaseSession)) )
			{
				data.clear();
				if( StringUtils.hasText( redirect ) && OidcIdentityBrokerHandler.isLocalPath( redirect ) )
					data.put("sendredirect", redirect);
				else
					data.put("sendredirect", "/");
				return;
			}

			BaseSession pkiSession = (BaseSession) session;
			if( BaseSession.isRedirectAllowed() ) 
			{
				String userId = getSecSignIdValue( currentSession.getSecSignId(), true, requestContext, conn );
				data.putAll( pkiSession.buildLoginResponse( BaseSession.Action.LOGIN, null, userId, serviceContext, requestContext, conn ) );
				return;
			}
		}
		
		// No path parameters, or a first one other than "info" in any case, leads to the login
		// data.
		if( getPathParamCount() == 0 || !getPathParam(0).equalsIgnoreCase("info") )
		{
			Long orgId = getEffectiveOrgId();
			
			if( hasParameter("otp") )
			{
				String otp = getParameter("otp");
				UserOtpLookup lookup = new UserOtpLookup(requestContext, getDataAccess());
				List<UserIdOtp> all_otp = lookup.findByOtp(otp, conn);
				// A sign-up session is only opened when exactly one OTP record matches; zero or
				// several matches are skipped without an error, and the new session's token is
				// bound for later requests.
				if( all_otp.size() == 1 )
				{
					BaseSession signUpSession = (BaseSession) SignUpSessionFactory.createFromOtp( all_otp.get(0), serviceContext, requestContext, conn );
					serviceContext.bindSessionToken( signUpSession.getSessionToken() );
					data.putAll( signUpSession.buildLoginResponse( null, null, null, serviceContext, requestContext, conn ) );
				}
			}
				
			if( StringUtils.hasText( redirect ) )
			{
				// Without a session one is created and bound here, so the redirect target has
				// somewhere to be stored.
				if( session == null )
				{
					session = serviceContext.createSession( null, null, 14, true );
					serviceContext.bindSessionToken( session.getSessionToken() );
				}
				((BaseSession) session).setRedirectTarget( redirect );
			}
			
			if( orgId != null ) // add light-weight identity provider info
			{
				String baseUrl = OrgConfigService.getBaseUrl(orgId);
				// An empty base URL falls back to "/" with a warning; otherwise a missing trailing
				// slash is added, so the broker paths below join cleanly.
				if( StringUtils.isEmpty(baseUrl) )
				{
					Log.warn("No base url configured for org '" + orgId + "'. Check org config or properties.");
					baseUrl = "/";
				}
				else if( !baseUrl.endsWith("/") )
					baseUrl += "/";
					
				List<OidcIdentityProv> all_oidc_provider = loadOidcProviders(orgId, requestContext, conn);
				if( !all_oidc_provider.isEmpty() )
				{
					// The provider names go to the client as one comma-separated string in lookup
					// order.
					List<String> names = new ArrayList<String>();
					for( OidcIdentityProv provider : all_oidc_provider )
						names.add( provider.getName() );
					
					// baseUrl ends with a slash, so "/app" gives "/app/OpenIDIdentityBrokerAuthorization/".
					String oidcauthurl = baseUrl + "OpenIDIdentityBrokerAuthorization/";
					data.put( "oidcauthurl", oidcauthurl );
					data.put( "activeoidcprovider", StringUtils.join( names, "," ) );
				}

				List<SamlIdentityProv> all_saml_provider = loadSamlProviders(orgId, requestContext, conn);
				if( !all_saml_provider.isEmpty() )
				{
					List<String> names = new ArrayList<String>();
					for( SamlIdentityProv provider : all_saml_provider )
						names.add( provider.getName() );
					
					String samlauthurl = baseUrl + "SamlIdentityBrokerAuthorization/";
					data.put( "samlauthurl", samlauthurl );
					data.put( "activesamlprovider", StringUtils.join( names, "," ) );

				}
			}

			long superAdminCount = serviceContext.countSuperAdmins(conn);
			long adminCount = serviceContext.countAdmins(conn);
			// createsuperadim is set only when neither count reaches one, meaning no super admin
			// and no admin exist.
			if( superAdminCount < 1 && adminCount < 1 )
			{
				data.put( "createsuperadim", Boolean.TRUE );
			}
		}
		else
			putPageSettings( requestContext, conn );
		
	}
	
	/**
	 * Sends the settings for the info request. pubSignUpPage is false when no sign-up config
	 * exists, and pubSigVerificationPageUrl is sent as null when public verification is off.
	 * globalmethodchange is left out when the user config fails to load, since that error is only
	 * logged. Title, description, username, logo and nomethodchange are added only for a
	 * BaseSession.
	 */
	private final void putPageSettings( RequestContext requestContext, Connection conn ) throws SQLException, ServiceException
	{
		// add if sign-up page is present
		SignUpConfigService configService = new SignUpConfigService( requestContext, getDataAccess() );
		SignUpConf config = configService.loadConfig( getEffectiveOrgId(), conn );
		boolean signUpPage = false;
		if( config != null )
		{
			signUpPage = BooleanUtils.isTrue( config.getPubSignUpPage() );
		 }
	    data.put("pubSignUpPage", signUpPage);
	    // add global url for SignatureValidatorPublic if public signature verification is enabled
	    boolean pubSigVerificationEnabled = requestContext.getSystemConfig().isPubSigVerificationEnabled();
	    data.put("pubSigVerificationPage", pubSigVerificationEnabled);
	    if (pubSigVerificationEnabled)
	    {
	    	data.put("pubSigVerificationPageUrl", "/rest/signatureportal/v1/ui/SignatureValidatorPublic");
	    }
	    else
	    	data.put("pubSigVerificationPageUrl", null);
	    
		OrgContext orgContext = requestContext.getOrgTheme( getEffectiveOrgId() );
		CustomLayout customLayout = orgContext.getCustomLayout();
		if( customLayout != null )
			data.put( "custlayout", customLayout.getThemeName() );
		
		boolean activateTrustedDevices = true;
		SignUpUserContingentUtils utils = new SignUpUserContingentUtils(requestContext, null);
		try
		{
			UserConfig userConfig = utils.loadUserConfig( getEffectiveOrgId(), conn );
			// globalmethodchange is the inverse of the setting, so requiring trusted devices for
			// login sends false.
			activateTrustedDevices = userConfig.getTrustDvcNeedForLgn();
			data.put( "globalmethodchange", !activateTrustedDevices );
		}
		catch( ServiceException | SQLException e1 )
		{
			Log.error("Failed to load the setting for active trusted devices from the database!");
			Log.error(e1);
		}
		
		if( session != null && session instanceof BaseSession )
		{
			BaseSession seltatoSession = (BaseSession) session;
			data.put( "logintitle", seltatoSession.getLoginTitle() );
			data.put( "logindescription", seltatoSession.getLoginDescription() );
			data.put( "username", seltatoSession.getUsername() );
		
			byte [] loginLogo = requestContext.getOrgTheme( getEffectiveOrgId() ).getLoginLogoBytes( conn );
			// An empty logo is treated as no logo, so loginlogo is left out.
			if( loginLogo != null && loginLogo.length > 0 ) 
			{
				String base64Logo = Base64Codec.encode( loginLogo );
				data.put( "loginlogo", base64Logo );
			}
			
			if( seltatoSession.isMethodChangeAllowed() && !seltatoSession.hasSingleMethod() )
				data.put("nomethodchange", Boolean.TRUE);
		}			
	}
	
	
	@Override
	protected void handlePostOrPut( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete( RequestContext requestContext, Connection conn ) throws RestException
	{
		throw methodNotAllowedException();
	}

	/**
	 * Returns the providers found for the organisation, or an empty list when OIDC is disabled
	 * system-wide, when the lookup throws (the error is only logged) or when it returns null;
	 * callers never get null.
	 */
	private static List<OidcIdentityProv> loadOidcProviders( Long orgId, RequestContext requestContext, Connection conn ) 
	{
		if( !requestContext.getSystemConfig().isOidcEnabled() )
			return Collections.emptyList();
		
		OidcProviderLookup lookup = new OidcProviderLookup(requestContext, null);
		List<OidcIdentityProv> identityProviders = null;
		try
		{
			identityProviders = lookup.findProviders( Boolean.TRUE, orgId, conn );
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		
		if( identityProviders == null ) 
			identityProviders = Collections.emptyList();
		
		return identityProviders;
	}
	
	/**
	 * Follows the same rules for SAML: an empty list when disabled, failing or null.
	 */
	private static List<SamlIdentityProv> loadSamlProviders( Long orgId, RequestContext requestContext, Connection conn ) 
	{
		if( !requestContext.getSystemConfig().isSamlEnabled() )
			return Collections.emptyList();
		
		SamlProviderLookup lookup = new SamlProviderLookup(requestContext, null);
		List<SamlIdentityProv> identityProviders = null;
		try
		{
			identityProviders = lookup.findProviders( null, Boolean.TRUE, orgId, conn );
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		
		if( identityProviders == null ) 
			identityProviders = Collections.emptyList();
		
		return identityProviders;
	}

	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}
}
