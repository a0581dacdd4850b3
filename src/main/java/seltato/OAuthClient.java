package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth client class, acting as a OAuth resource owner password credentials grant client
 * and possibly as Open iD Connect client to resolve access token to id/email and other attributes
 * 
 */
public class OAuthClient
{
	private RequestContext serverContext;
	private String tokenEndpointUrl;
	private String clientUsername;
	private String clientPassword;
	private String userInfoEndpointUrl;

	/**
	 * The endpoints and credentials are read once here. Later config changes are not seen by this
	 * instance.
	 */
	public OAuthClient(RequestContext serverContext)
	{
		this.serverContext = serverContext;
		ConfigProperties config = serverContext.getConfig();
		tokenEndpointUrl = config.getTokenEndpointUrl();
		Log.info("External OAuth token endpoint URL: "+tokenEndpointUrl);
		clientUsername = config.getClientUsername();
		Log.info("This client's username at the OAuth token endpoint: "+clientUsername);
		clientPassword = config.getClientPassword();
		// Only whether the password is set is logged, never its value.
		Log.debug("This client's password at the OAuth token endpoint is "+((clientPassword==null)?"NOT ":"")+"set.");
		
		userInfoEndpointUrl = config.getUserInfoEndpointUrl();
		Log.info("External OAuth Userinfo endpoint URL to query the user's e-mail address: "+userInfoEndpointUrl);
	}
	
	/**
	 * Authenticate the user and let the AS generate an access_token. Returning this access_token,
	 * which will then be used to access Userinfo, if configured and sent as authorization header
	 * to an external OAuth Resource server.
	 * 
	 * @param scope		scope string to be used in the token REST request, pass null if the token service will automatically return the maximum scope
	 * @param OAuthClientId	a client_id to be used in the token REST request, pass null if none should be sent  
	 */
	public String requestAccessToken(String username, String password, String scope, String OAuthClientId) throws ServiceException
	{
		//
		// 1. Prepare API request
		//
		StringBuilder params = null;
		try
		{
			// Prepare resource owner password credentials 
			params = new StringBuilder("grant_type=password");
			params.append("&").append("username=").append(URLEncoder.encode(username, "UTF-8"));
			params.append("&").append("password=").append(URLEncoder.encode(password, "UTF-8"));
			// The scope is appended without URL encoding, so callers pass it already form-encoded.
			// In "openid+email+profile+offline_access", each '+' decodes as a space.
			if( null!=scope && !scope.isEmpty() )
				params.append("&").append("scope=").append(scope);
			// The client_id is appended unencoded, like scope.
			if( null!=OAuthClientId && !OAuthClientId.isEmpty() )
				params.append("&").append("client_id=").append(OAuthClientId);
		}
		catch( Exception e )
		{
			Log.error("Error while encoding request for "+tokenEndpointUrl);
			Log.error(e);
			throw new ServiceException("Error encoding request for user '" +username+ ": " +e.getMessage() );
		}

		// prepare for sending the request to the token endpoint
		ConnectionSettings connectionSettings = new ConnectionSettings(RequestContext.getCurrent());
		int minTlsVersion = serverContext.getConfig().getTlsMinVersionMinor();
		int maxTlsVersion = serverContext.getConfig().getTlsMaxVersionMinor();

		Map<String, String> requestHeaders = new HashMap<String, String>();
		String contentType  = 	"application/x-www-form-urlencoded";
		// The Basic header is sent only when both the client username and password are configured.
		// Otherwise the request goes without an Authorization header.
		if( null != clientUsername && null != clientPassword )
		{	
			String usernameAndPass = clientUsername + ":" + clientPassword;
			try
			{
				requestHeaders.put("Authorization", "Basic "+new String(Base64Codec.encode(usernameAndPass.getBytes(StandardCharsets.UTF_8), false))
				);
			}
			
			catch( Exception e )
			{
				Log.error("Error while encoding user:password for "+tokenEndpointUrl);
				Log.error(e);
				throw new ServiceException("Error encoding client user:password for '" +tokenEndpointUrl+ ": " +e.getMessage() );
			}
		}
		
		
		int statuscode = 0;
		HttpResponse response = null;
		String body = null;
		try
		{
			Log.debug("POST "+tokenEndpointUrl+", with http basic auth and content type '"+contentType+"'");
			HttpRequest request = new HttpRequest(
				tokenEndpointUrl, "POST", connectionSettings, minTlsVersion, maxTlsVersion, serverContext.getConfig().getTlsProtocols(), false, 20, requestHeaders, params.toString().getBytes(StandardCharsets.UTF_8), contentType, false);

			request.send();
			response = request.getResponse(false);
			// The status code is not checked. An error response is parsed like a success and fails
			// below if it has no access_token.
			statuscode = request.getStatusCode();
		}
		
		catch( Exception e )
		{
			Log.error("Error while getting response for "+tokenEndpointUrl+" and statuscode "+statuscode);
			Log.error(e);
			throw new ServiceException("Error getting response for user '" +username+ "': " +e.getMessage(), e );
		}

		JsonObject json;
		try
		{
			String charset = response.getCharset();
			// Decoded with the response charset, or UTF-8 when none is given.
			body = new String( response.getBody(), (charset == null) ? "UTF-8" : charset );
			Log.debug("Response from external OAuth Token endpoint for password credentials grant (statuscode "+
				statuscode+")");
			json = JsonParser.parse(body);
		}
		
		catch( Exception e )
		{
			Log.error("Unparseable OAuth token response for request on url "+tokenEndpointUrl+" (statuscode "+statuscode+"): "+body);
			Log.error(e);
			throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint for user '" +username+
				": " +e.getMessage());
		}

		String accessToken = null;
		// A null parse result is treated the same as a missing access_token.
		if( null != json)
			accessToken = json.getString("access_token");
		if( null==accessToken )
		{
			Log.error("Unexpected Result From Token Endpoint. Response: "+body);
			throw new ServiceException(
				"Did not find an access_token in the JSON response of the OAuth token endpoint for resource owner user '" +username+
				"'. URL: "+tokenEndpointUrl +
				" Response: "+body);
		}
		
		return accessToken;
	}

	/**
	 * Generic OAuth REST endpoint call, sending an optional requestBody and receiving the response body 
	 * in JSON format. This method authenticates using a Bearer access_token header.   
	 * 
	 * @param contentType contentType on the request, set null for default content type 
	 */
	public JsonObject callRestEndpoint(String url, String requestBody, String accessToken, String contentType) throws ServiceException
	{
		// The request is a GET when requestBody is null and a POST otherwise. The content type
		// defaults to form-encoded.
		ConnectionSettings connectionSettings = new ConnectionSettings(RequestContext.getCurrent());
		int minTlsVersion = serverContext.getConfig().getTlsMinVersionMinor();
		int maxTlsVersion = serverContext.getConfig().getTlsMaxVersionMinor();
		String content_type = "application/x-www-form-urlencoded";
		if( null!=contentType )
			content_type = contentType;

		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Authorization", "Bearer "+accessToken);
		requestHeaders.put("Accept", "application/json");
		
		int statuscode = 0;
		HttpResponse response = null;
		String body = null;
		try
		{
			String method = (requestBody == null) ? "GET" : "POST";
			Log.debug(method+" "+url+", with bearer token and content type '"+content_type+"'");
			HttpRequest request = new HttpRequest(
				url, method, connectionSettings, minTlsVersion, maxTlsVersion, serverContext.getConfig().getTlsProtocols(), false, 20, requestHeaders, 
					(requestBody != null) ? requestBody.getBytes(StandardCharsets.UTF_8) : null, content_type, false);

			request.send();
			response = request.getResponse(false);
			statuscode = request.getStatusCode();
		}
		
		catch( Exception e )
		{
			Log.error("Error while getting response for url "+url+" and request "+
					((requestBody != null) ? "[request]" : "[not set]")+" (statuscode "+statuscode+")");
			Log.error(e);
			// A ServiceException is rethrown unchanged. Anything else is wrapped with statuscode,
			// which is still 0 if the failure came before a status was read.
			if ( e instanceof ServiceException)
				throw (ServiceException)e;
			else
				throw new ServiceException(statuscode, "Error getting response for url "+url+" and request "+
					((requestBody != null) ? "[request]" : "[not set]")+": " +e.getMessage() );
		}

		try
		{
			String charset = response.getCharset();
			JsonObject json = null;
			// An empty body returns null instead of throwing, so callers must handle a null
			// result.
			if( response.getBody() != null )
			{
				body = new String( response.getBody(), (charset == null) ? "UTF-8" : charset );
				json = JsonParser.parse(body);
			}
			Log.debug("Response from REST request for url "+url+" (statuscode "+statuscode+"): "+body);
			return json;
		}
		
		catch( Exception e )
		{
			Log.error("Unparseable REST response for url "+url+" (statuscode "+statuscode+"): "+body);
			Log.error(e);
			if ( e instanceof ServiceException)
				throw (ServiceException)e;
			else
				throw new ServiceException("Could not parse the JSON response of the REST response: " +e.getMessage());
		}
		
	}

    /**
     * Fetch the User's e-mail address over the external OAuth Token and Userinfo endpoint using the "Resource Owner
	 * Password Credentials" grant flow and a "scope" of "openid+email+profile+offline_access". In the OAuth system, the bearer
	 * token returned by the Token endpoint will be used to access the Userinfo endpoint and pick up the user's
	 * id and attributes (claims). In OpenID Connect terms, we ask for an access and id token (by scope of "openid").
	 * 
	 */
    public String fetchEmailAddress(String username, String password) throws ServiceException, UnsupportedEncodingException, IOException {

		//
		// 1. Retrieve access token (OAuth)
		//
		// Prepare the token request as grant type "password"
		String accessToken = requestAccessToken(username, password, "openid+email+profile+offline_access", null);
		
		//
		// 2. Access API (OAuth/OpenID Connect)
		//
		Map<String, String> userInfoRequestHeaders = new HashMap<String, String>();
		userInfoRequestHeaders.put("Authorization", "Bearer "+accessToken);
		
		// Uses HttpClient with the server SSL context rather than HttpRequest. The status code is
		// not checked, only whether the body holds an "email" claim.
		HttpResponse response = HttpClient.sendRequest(
			userInfoEndpointUrl, "GET", userInfoRequestHeaders, null, null, false,
			serverContext.getConfig().isUseJdkUrlConnection(), serverContext.getSslContext(),
			serverContext.getConfig().getTlsMinVersionMinor(), serverContext.getConfig().getTlsMaxVersionMinor(), serverContext.getConfig().getTlsProtocols(), false);

		String body = null;
		JsonObject json;
		try
		{
			String charset = response.getCharset();
			body = new String( response.getBody(), (charset == null) ? "UTF-8" : charset );
			Log.trace("Response from external OAuth Userinfo endpoint: "+body);
			json = JsonParser.parse(body);
		}
		
		catch( Exception e )
		{
			Log.error("Unparseable OpenID Connect UserInfo response: "+body);
			Log.error(e);
			throw new ServiceException("Could not parse the JSON response of the OpenID Connect UserInfo endpoint to query the identity of user '" +username+
				": " +e.getMessage());
		}

		// 
		// 3. Extract Identity Assertion (OpenID Connect)
		//
		String email = null;
		// The "email" claim is required. A missing claim or a null parse result throws.
		if( null != json)
			email = json.getString("email");
		if( null==email )
		{
			Log.error("OpenID Connect UserInfo response doesn't include 'email' claim: "+body);
			throw new ServiceException(
				"Did not find the claim 'email' in the JSON response of the OpenID Connect UserInfo endpoint "+
				"to query the identity of user '" +username);
		}

		return email;
	}
}
