/*
 * Drives an OpenID Connect login against one identity provider, chosen by name and id. It builds
 * the authorization URL the browser is sent to, exchanges the returned authorization code for
 * tokens and keeps selected claims, and builds the provider's logout URL. Each of these three
 * operations loads the provider from the database afresh through OidcProviderLookup. Only
 * fetchTokens stores the provider and fills the claims map, so getIdentityProv, getClaim and
 * isMicrosoftLogin depend on an earlier successful fetchTokens call. isTokenExpired is a static
 * check on a token's exp claim.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcIdentityProv;

public class OidcLoginHelper{
    private OidcProviderLookup oidcClient;
    /**
     * The RequestContext created here supplies configuration and is passed to the provider lookup.
     */
    private RequestContext settings = RequestContext.create();
    private Long providerId;
    private String providerName;
    private OidcIdentityProv identityProv;
    /**
     * Filled by storeClaims, so one helper instance holds the claims of its last token fetch.
     */
    private final Map<String, String> tokenClaims;

    public OidcLoginHelper(DaoSettings daoSettings, final String providerName, final Long providerId) {
        this.oidcClient = new OidcProviderLookup(settings, daoSettings);
        this.providerName = providerName;
        this.tokenClaims = new HashMap<>();
        this.providerId = providerId;
    }


    public OidcTokenResponse fetchTokens(final String code, final Connection connection) throws ParseException, IOException {
        try {
            // A failure to load the provider is logged and, like a missing provider, turns into a
            // null return.
            identityProv = loadIdentityProv(connection);
        } catch (Exception e) {
            Log.error(e);
            identityProv = null;
        }

        if (identityProv == null) {
            return null;
        }
        
        // Configuration selects the HTTP transport used for the token request.
        boolean useJdkUrlConnection = settings.getConfig().isUseJdkUrlConnection();

        // The token endpoint, client credentials, scope and redirect URI all come from the stored
        // provider, and the redirect URI is sent again together with the code.
        OidcTokenResponse tokenResponse = new OAuthTokenRequest(identityProv.getTokenEndpoint(), RequestContext.getDefaultConnectionSettings(),
        		identityProv.getClientId(), identityProv.getClientSecret(),
                identityProv.getScope(), null, useJdkUrlConnection)
        		.exchangeAuthorizationCode(code, identityProv.getRedirectUri());

        // The claims are read from the access token of the token response.
        IdToken idToken = new IdToken(tokenResponse.getAccessToken());

        Log.info("Access token and refresh token have been received.");

        storeClaims(idToken);
        return tokenResponse;
    }

    /**
     * reads the token claims from the idToken and stores it in the <b>tokenClaims</b> map.
     * @param idToken - the idToken object (including the token claims)
     */
    private final void storeClaims(IdToken idToken) {
        final String usernameClaim = "username";
        // The name of the username claim is configured per provider, and its value is stored under
        // the fixed key "username"; the other claims keep their own names.
        String username = idToken.getClaim(identityProv.getUsernameClaim());
        tokenClaims.put(usernameClaim, username);
        tokenClaims.put("given_name", idToken.getClaim("given_name"));
        tokenClaims.put("upn", idToken.getClaim("upn"));
        tokenClaims.put("name", idToken.getClaim("name"));
        tokenClaims.put("family_name", idToken.getClaim("family_name"));
        tokenClaims.put("groups", idToken.getClaim("groups"));

    }

    public static boolean isTokenExpired(final String token) throws ParseException {
        IdToken idToken;
        try {
            idToken = new IdToken(token);
        } catch (ParseException e) {
        	String message = "Cannot parse token: " + e.getMessage();
        	Log.error(e);
            // The parse failure is rethrown as a new ParseException whose message carries the
            // cause and whose error offset is 1.
            throw new ParseException(message, 1);
        }
        final String exp_name = "exp";
        String exp = idToken.getClaim(exp_name);

        // A token without an exp claim counts as expired.
        if (exp == null) {
            return true;
        }
        // exp is in seconds since the epoch, so it is multiplied by 1000 to get the milliseconds
        // Date expects; a non-numeric value throws NumberFormatException.
        long exp_time = Long.parseLong(exp);
        Date expires = new Date(exp_time * 1000L);
        final Date curretDate = new Date(System.currentTimeMillis());

        // A token whose expiry equals the current millisecond is not before it, so it still counts
        // as valid.
        if (expires.before(curretDate)) {
            Log.error("token expired: The expiration time (" +expires+") is before the current time ("+curretDate+")."); 
            return true;
        }
        Log.info("token not expired: The expiration time (" +expires+") is after the current time ("+curretDate+")."); 
        return false;
    }

    public String buildAuthorizationUrl(final Connection connection) throws OidcException {
        ConfigProperties config = settings.getConfig();
        // The provider is loaded into a local variable, so the identityProv field and the claims
        // stay as they are.
        OidcIdentityProv identityProv = null;
        try {
            identityProv = loadIdentityProv(connection);
        } catch (Exception e) {
        	Log.error(e);
        	Log.error("Cannot compose the ServerURL since the identity provider with name '"+providerName+"' cannot be found in the database: "+e.getMessage());
        }
        // A provider that cannot be loaded gives a null URL rather than an exception.
        if(identityProv == null){
            return null;
        }
        
        Map<String, String> queryParameters = new HashMap<>();
        String serverUrl = null;
        try {
            // The server URL for the provider's organisation is sent as resource_id; a malformed
            // configured base URL becomes OidcException code 6.
            serverUrl = config.buildServerUrl(identityProv.getOrgId()).toString();
        } catch (MalformedURLException e) {
            throw new OidcException("Cannot compose the ServerURL since the SecSign ID Server base URL specified in the properties file is malformed: "+e.getMessage(), 6);
        }
        queryParameters.put("resource_id", serverUrl);
        queryParameters.put("client_id",identityProv.getClientId());
        // Requests the authorization code flow with the code returned in the query string, which
        // fetchTokens later exchanges.
        queryParameters.put("response_type","code");
        queryParameters.put("response_mode","query");

        if(identityProv.getPrompt() != null) {
            queryParameters.put("prompt", identityProv.getPrompt());
        }
        if(identityProv.getScope() != null) {
            queryParameters.put("scope", identityProv.getScope());
        }
        // prompt and scope are optional, but redirect_uri is required, and its absence fails with
        // code 6.
        if(identityProv.getRedirectUri() != null) {
            queryParameters.put("redirect_uri", identityProv.getRedirectUri());
        }
        else {
        	String message = "Cannot resolve the authorization url. The mandatory parameter 'redirect_uri' is null.";
        	Log.error(message);
        	throw new OidcException(message, 6);
        }

        final String queryString = StringUtils.toQueryString(queryParameters, true);
        
        //append the queryString to the authorization endpoint:
        return identityProv.getAuthorizationEndpoint().concat( "?"+queryString );
    }

    /**
     * A plain alias for buildAuthorizationUrl.
     */
    public String getAuthorizationUrl(final Connection connection) throws OidcException {
        return buildAuthorizationUrl(connection);
    }

    /**
     * returns the logout url with the log out from uri of this SecSignID-Server-Instance.
     * @param connection Database connection
     * @return logOut url
     * @throws OidcException
     */
    public String buildLogoutUrl(final Connection connection) throws OidcException {
        // Unlike buildAuthorizationUrl, this reports a provider that cannot be loaded or found as
        // OidcException code 6 rather than returning null.
        OidcIdentityProv identityProv = null;
        try {
            identityProv = loadIdentityProv(connection);
        } catch (Exception e) {
        	Log.error(e);
        	throw new OidcException("Cannot compose the ServerURL since the identity provider with name '"+providerName+"' cannot be found in the database: "+e.getMessage(), 6);
        }
        if (identityProv == null) {
            throw new OidcException("Cannot compose the logout url since the identity provider with name '"+providerName+"' cannot be loaded from the database.", 6);
        }
        //remove the '/token' part from the tokenEndpoint and append /logout instead:
        String logoutUri = identityProv.getTokenEndpoint().replaceAll("token", "logout");
        // The organisation's base URL is URL-encoded so it can travel as the
        // post_logout_redirect_uri query value.
        String redirectUri = StringUtils.urlEncode(OrgConfigService.getBaseUrl(identityProv.getOrgId()));

        logoutUri = logoutUri + "?post_logout_redirect_uri="+redirectUri;
        Log.info("resolved Logout Uri: '"+logoutUri+"'.");
        return logoutUri;
    }


    private final OidcIdentityProv loadIdentityProv(final Connection connection){
        List<OidcIdentityProv> providers = null;
        try {
            // Looks up the provider by name and id together; lookup errors are logged and give
            // null.
            providers = oidcClient.findProviders(providerName, null, null, providerId, connection);
        } catch (final Exception e) {
            Log.error("Could not get OIDC identity provider from datase: "+e.getMessage());
            Log.error(e);
            return null;
        }
        // The first match is used. An empty list makes get(0) throw, and each caller catches that.
        return providers.get(0);
    }


    public OidcIdentityProv getIdentityProv() {
        return identityProv;
    }

    /**
     * Returns the live map held by this helper.
     */
    public Map<String, String> getClaims(){
        return tokenClaims;
    }

    public String getClaim(String claimName) {
        return tokenClaims.get(claimName);
    }

    
    public boolean isMicrosoftLogin() {
    	// Valid only after fetchTokens has set the provider; before that, getIdentityProv returns
    	// null.
    	return getIdentityProv().getAuthorizationEndpoint().contains("login.microsoftonline.com/");
    }
}
