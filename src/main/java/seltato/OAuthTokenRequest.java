package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A class offering the creation of OAuth Token and HTTP requests authenticated
 * with an OAuth Bearer Token.<br/>
 * This may be application token from client credential grant <br/>
 * or a delegated user access token from authorization code grant or any grant
 * which needs user authentication.
 * 
 * Configuration settings for a HTTP connection to an Oauth 2.0 resource server.<br/>
 * Above and beyond the REST endpoint URL these are the OAuth client credentials
 * (client ID, client secret), the requested scope value and the OAuth tokens.<br/>
 * The class offers to create HTTP requests with the access token of the
 * application, i.e. of this client<br/>
 * or with the delegated access token of the authenticated user.<br/>
 */

public class OAuthTokenRequest {

  /**
   * OAuth token endpoint of the resource server.
   */
  protected String tokenEndpointUrl;

  /**
   * Timeout for connections with the resource server (application services).
   */
  protected int connectTimeout;

  /**
   * Timeout for connection reads with the resource server (application
   * services).
   */
  protected int readTimeout = 2147483647;

  /**
   * use URL Connection instead of Http Client.
   */
  boolean useUrlConnection;

  /**
   * HTTP proxy settings if this class shall not connect directly to the
   * resource server but via HTTP proxy tunnel. Can be null for direct
   * connections.
   */
  protected ConnectionSettings proxyConfig;

  /**
   * Client credentials: this client's ID given by the resource server.
   */
  protected String clientId;

  /**
   * Client credentials: the secret password of this client.
   */
  protected String clientSecret;

  /**
   * Current access token to be used in REST API requests if delegation from a
   * user authentication shall be used.
   */
  private String delegatedAccessToken;

  /**
   * Lastly requested access token for this client and usage-independent REST
   * API requests.
   */
  private String appAccessToken = "no-access-token-yet";

  /**
   * Tells whether we prefer to try the delegated token first. <br/>
   * This is false if no delegated tokens were given and is updated after each
   * request sent with a bearer token.
   */
  private boolean preferDelegatedToken = true;

  /**
   * Refresh token for getting new delegated access tokens in
   * OAuth-Authorization-Code and OIDC-Authorization-Code-Flow.
   */
  protected String refreshToken;

  /**
   * Redirect URI without parameters as sent in previous OAuth authrozation
   * requests.
   */
  private String redirectUriDelegated;

  /**
   * Requested scope as to be sent with refresh_token token requests (OAuth 2.0
   * code grant flow or OIDC authroization code flow) as contained in the initial
   * authorization response.
   */
  private String requestedScopeDelegated;

  /**
   * The scope sent in an OAuth client credentials token request gets the
   * access-token used for authorised API requests of this client.
   */
  private String scopeApp;

  /**
   * Constructs a new object with the specified parameters.
   * 
   * @param tokenUrl
   *          The URL of the resource server's REST API login endpoint, e.g.
   *          http://.../token
   * @param proxyConfig
   *          Configuration settings for an HTTP proxy if a tunnel connection
   *          server or proxy performing a required HTTP CONNECT method shall be
   *          used, maybe null for direct HTTP connections.
   * @param oauthClientCredentialsClientId
   *          Client credentails: This client's ID
   * @param oauthClientCredentialsClientSecret
   *          Client credentials: Secret password of this client as required by
   *          the resource server for requesting OAuth access tokens for API
   *          calls.
   * @param scopeApp
   *          The scope set in an OAuth token request with OAuth client
   *          credentials flow if only this app shall be authorised for API
   *          requests, not a specific user.
   * @param tokens
   *          If the client shall be initialized with token information from a
   *          user authentication and that a delegated user token can then be
   *          used, instead of this client's own app access token, this optional
   *          parameter shall be set, ortherwise null.
   * @param useUrlConn
   *          true if the plain URL-Connection shall be used for outgoing HTTP
   *          requests, false for using Apache HttpClient
   */
  public OAuthTokenRequest(final String tokenUrl, final ConnectionSettings proxyConfig, final String oauthClientCredentialsClientId, final String oauthClientCredentialsClientSecret,
          final String scopeApp, final OidcTokenResponse tokens, final boolean useUrlConn) {
    // Delegated token fields are filled only from the given tokens. Without tokens they stay null
    // and the app token is preferred from the first request on.
    this.tokenEndpointUrl = tokenUrl;
    this.proxyConfig = proxyConfig;
    this.clientId = oauthClientCredentialsClientId;
    this.clientSecret = oauthClientCredentialsClientSecret;
    if (null != tokens) {
      this.delegatedAccessToken = tokens.getAccessToken();
      this.refreshToken = tokens.getRefreshToken();
      this.redirectUriDelegated = tokens.getRedirectUri();
      this.requestedScopeDelegated = tokens.getRequestedScope();
    } else {
      // appAccessToken starts as a placeholder. If the server rejects it with 401,
      // sendWithBearerToken runs a client credentials grant and resends.
      this.preferDelegatedToken = false;
    }
    this.scopeApp = scopeApp;
    this.useUrlConnection = useUrlConn;
    // tokens are secrets, only their presence is logged
    Log.debug("OAuth client created for tokenEndpointUrl='" + tokenUrl + "' with clientId='" + oauthClientCredentialsClientId + "', accessTokenDelegated='"
            + (null != this.delegatedAccessToken ? "<set>" : "<null>") + "', refreshToken='" + (null != this.refreshToken ? "<set>" : "<null>") + "', redirectUriDelegated='"
            + this.redirectUriDelegated + "', requestedScopeDelegated='" + this.requestedScopeDelegated
            + "', preferDelegatedToken=" + this.preferDelegatedToken + ", scopeApp='" + scopeApp + "', useUrlConn=" + useUrlConn);
  }

  /**
   * OAuth client credentails flow: Request an access token for this client from
   * the resource server.<br/>
   * In Case of a non-exeptional return the app access token of this client is
   * set.
   * 
   * @return The access token as String
   * @throws ParseException
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  public String requestClientCredentialsToken() throws ParseException, IOException, UnsupportedEncodingException {
    // Both credentials are required by this grant, and the check runs before any network traffic.
    if (null == this.clientSecret || null == this.clientId) {
      throw new IOException("Cannot request a new access token from " + this.tokenEndpointUrl + " since client_id and client_secret have not been specified.");
    }
    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Accept", "application/json");
    // For this token host the configured app scope is replaced. The replacement stays in scopeApp,
    // so exchangeAuthorizationCode sends it too.
    if (this.tokenEndpointUrl.contains("login.microsoftonline.com")) {
      this.scopeApp = ".default";
    }
    final String responseContent = "client_id=" + StringUtils.encodeFormValue(this.clientId) + "&client_secret=" + StringUtils.encodeFormValue(this.clientSecret)
            + "&grant_type=client_credentials" + "&scope=" + StringUtils.encodeFormValue(this.scopeApp);

    final byte[] content = responseContent.getBytes(StandardCharsets.UTF_8);
    final HttpResponse response;
    try {
      // Every exception from sending becomes an IOException, so callers see one failure type. The
      // cause is logged but not chained.
      response = HttpRequest.sendRequest(this.tokenEndpointUrl, "POST", headers, content, "application/x-www-form-urlencoded", false, this.useUrlConnection, this.proxyConfig, this.connectTimeout,
              this.readTimeout, null, false);
    } catch (final Exception e) {
      Log.exception(e);
      throw new IOException("Could not send an OAuth client credentials grant to " + this.tokenEndpointUrl + " due to : " + e.getMessage());
    }
    final String contentType = response.getContentType();
    final boolean doesContentTypeMatch;
    // The comparison ignores case and allows parameters, so "application/json; charset=utf-8"
    // matches. A missing Content-Type counts as no match.
    if (null != contentType) {
      doesContentTypeMatch = contentType.toLowerCase().startsWith("application/json");
    } else {
      doesContentTypeMatch = false;
    }
    if (!doesContentTypeMatch) {
      throw new ParseException("The OAuth client credentials grant response from " + this.tokenEndpointUrl + " is no JSON but " + contentType, 0);
    }
    String tokenContentAsString = null;
    try {
      final String contentCharset = response.getCharset();
      // A response without a charset is decoded as UTF-8.
      final String charset = null == contentCharset ? "UTF-8" : contentCharset;
      tokenContentAsString = new String(response.getContent(), charset);
      final JsonObject jsonObject = JsonParser.parse(tokenContentAsString);
      // The field is overwritten before the null check, so a response without access_token leaves
      // appAccessToken null when the exception is thrown.
      this.appAccessToken = jsonObject.getString("access_token");
      if (null == this.appAccessToken) {
        throw new ParseException("access_token missing in the OAuth client credentials grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
      }
      // expires_in is only checked for presence and integer form, and its value is not kept.
      // Expiry is therefore noticed only through 401 responses in sendWithBearerToken.
      final String expiresInString = jsonObject.getString("expires_in");
      if (null == expiresInString) {
        throw new ParseException("expires_in missing in the OAuth client credentials grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
      } else {
        try {
          Integer.parseInt(expiresInString);
        } catch (final Exception e) {
          throw new ParseException("expires_in is no number in the OAuth client credentials grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString + ", "
                  + e.getMessage(), 0);
        }
      }
    } catch (final JsonException eJson) {
      // Parser errors are turned into ParseException with offset 0, like the other failure paths.
      final String message = "Unparseable OAuth client credentials grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString;
      Log.error(message);
      Log.exception(eJson);
      throw new ParseException(message + ": " + eJson.getMessage(), 0);
    }
    return this.appAccessToken;
  }

  /**
   * Request a new access token from the resource server using the refresh token
   * in an OAuth grant_type=refresh_token parameterised request.
   * 
   * @throws ParseException
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  private final void refreshAccessToken() throws ParseException, IOException, UnsupportedEncodingException {
    // Renewing the delegated token needs a refresh token. Each successful call replaces both the
    // access token and the refresh token.
    if (null == this.refreshToken) {
      throw new IOException("Cannot request a new access token from " + this.tokenEndpointUrl + " since no refresh token is available.");
    } else {
      final Map<String, String> headers = new HashMap<String, String>();
      headers.put("Accept", "application/json");
      // Each value is form-encoded. Scope and redirect URI are the ones recorded from the initial
      // authorization.
      final String content = "client_id=" + StringUtils.encodeFormValue(this.clientId) + "&scope=" + StringUtils.encodeFormValue(this.requestedScopeDelegated) + "&refresh_token="
              + StringUtils.encodeFormValue(this.refreshToken) + "&redirect_uri=" + StringUtils.encodeFormValue(this.redirectUriDelegated) + "&grant_type=refresh_token&client_secret="
              + StringUtils.encodeFormValue(this.clientSecret);
      final byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
      final HttpRequest request;
      final HttpResponse response;
      try {
        // HttpRequest exposes the response headers; only the first Content-Type value is
        // examined below.
        request = new HttpRequest(this.tokenEndpointUrl, "POST", this.proxyConfig, this.connectTimeout, this.readTimeout, null, false, 30, headers, contentBytes,
                "application/x-www-form-urlencoded", false);
        request.execute();
        response = request.getResponse(false);
      } catch (final Exception e) {
        Log.exception(e);
        throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpointUrl + " due to : " + e.getMessage());
      }
      final String[] contentTypes = request.getResponseHeaders("Content-Type");
      final boolean doesContentTypeMatch;
      // An absent or empty header array counts as a non-JSON response.
      if (null != contentTypes && contentTypes.length > 0) {
        doesContentTypeMatch = contentTypes[0].toLowerCase().startsWith("application/json");
      } else {
        doesContentTypeMatch = false;
      }
      if (!doesContentTypeMatch) {
        throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpointUrl + " is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
      }
      String tokenContentAsString = null;
      try {
        final String contentCharset = response.getCharset();
        final String charset = null == contentCharset ? "UTF-8" : contentCharset;
        tokenContentAsString = new String(response.getContent(), charset);
        final JsonObject jsonObject = JsonParser.parse(tokenContentAsString);
        // The new access token is stored before the remaining checks. If expires_in or
        // refresh_token is missing, it is kept while the exception is thrown.
        this.delegatedAccessToken = jsonObject.getString("access_token");
        if (null == this.delegatedAccessToken) {
          throw new ParseException("access_token missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        }
        final String expiresInString = jsonObject.getString("expires_in");
        if (null == expiresInString) {
          throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        } else {
          try {
            Integer.parseInt(expiresInString);
          } catch (final Exception e) {
            throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString + ", " + e.getMessage(), 0);
          }
        }
        // The refresh token is rotated. A response without refresh_token leaves the field null,
        // and every later refresh fails with the IOException above.
        this.refreshToken = jsonObject.getString("refresh_token");
        if (null == this.refreshToken) {
          throw new ParseException("refresh_token missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        }
      } catch (final JsonException eJson) {
        final String message = "Unparseable OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString;
        Log.error(message);
        Log.exception(eJson);
        throw new ParseException(message + ": " + eJson.getMessage(), 0);
      }
    }
  }

  /**
   * Request a new access token to access a specified scope from the resource
   * server using the refresh token in an OAuth grant_type=refresh_token
   * parameterised request.
   * 
   * @param scope
   *          Scope to be added in the request
   * @return The new access token
   * @throws ParseException
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  protected String refreshAccessTokenForScope(final String scope) throws ParseException, IOException, UnsupportedEncodingException {
    // Unlike refreshAccessToken, the new access token is only returned, not stored. The refresh
    // token is still rotated here, so both methods share one refresh token chain.
    if (null == this.refreshToken) {
      throw new IOException("Cannot request a new access token from " + this.tokenEndpointUrl + " since no refresh token is available.");
    } else {
      final Map<String, String> headers = new HashMap<String, String>();
      headers.put("Accept", "application/json");
      // The scope comes from the caller instead of the recorded delegated scope, and no
      // redirect_uri is sent.
      final String content = "client_id=" + StringUtils.encodeFormValue(this.clientId) + "&scope=" + StringUtils.encodeFormValue(scope) + "&refresh_token="
              + StringUtils.encodeFormValue(this.refreshToken) + "&grant_type=refresh_token&client_secret=" + StringUtils.encodeFormValue(this.clientSecret);
      final byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
      final HttpRequest request;
      final HttpResponse response;
      try {
        request = new HttpRequest(this.tokenEndpointUrl, "POST", this.proxyConfig, this.connectTimeout, this.readTimeout, null, false, 30, headers, contentBytes,
                "application/x-www-form-urlencoded", false);
        request.execute();
        response = request.getResponse(false);
      } catch (final Exception e) {
        Log.exception(e);
        throw new IOException("Could not send an OAuth refresh token grant to " + this.tokenEndpointUrl + " due to : " + e.getMessage());
      }
      final String[] contentTypes = request.getResponseHeaders("Content-Type");
      final boolean doesContentTypeMatch;
      if (null != contentTypes && contentTypes.length > 0) {
        doesContentTypeMatch = contentTypes[0].toLowerCase().startsWith("application/json");
      } else {
        doesContentTypeMatch = false;
      }
      if (!doesContentTypeMatch) {
        throw new ParseException("The OAuth client refresh token grant response from " + this.tokenEndpointUrl + " is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
      }
      String tokenContentAsString = null;
      try {
        final String contentCharset = response.getCharset();
        final String charset = null == contentCharset ? "UTF-8" : contentCharset;
        tokenContentAsString = new String(response.getContent(), charset);
        final JsonObject jsonObject = JsonParser.parse(tokenContentAsString);
        final String newAccessToken = jsonObject.getString("access_token");
        if (null == newAccessToken) {
          throw new ParseException("access_token missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        }
        final String expiresInString = jsonObject.getString("expires_in");
        if (null == expiresInString) {
          throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        } else {
          try {
            Integer.parseInt(expiresInString);
          } catch (final Exception e) {
            throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString + ", " + e.getMessage(), 0);
          }
        }
        // Rotation as in refreshAccessToken: the old refresh token is replaced, or set to null
        // before the exception.
        this.refreshToken = jsonObject.getString("refresh_token");
        if (null == this.refreshToken) {
          throw new ParseException("refresh_token missing in the OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
        }
        return newAccessToken;
      } catch (final JsonException eJson) {
        final String message = "Unparseable OAuth refresh token grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString;
        Log.error(message);
        Log.exception(eJson);
        throw new ParseException(message + ": " + eJson.getMessage(), 0);
      }
    }
  }

  /**
   * Request a new access token from the token endpoint of the resource server
   * using a given authorization code as parameter in an OAuth
   * grant_type=authorization_code parameterized request.
   * 
   * @param code
   *          code issued in a previous authroization_code flow
   * @param redirectUri
   *          redirectUri used in a previous authroization_code flow
   * @return The received tokens
   * @throws ParseException
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  public OidcTokenResponse exchangeAuthorizationCode(final String code, final String redirectUri) throws ParseException, IOException, UnsupportedEncodingException {
    // Both code and redirectUri are required. OAuth 2.0 token endpoints expect redirect_uri to
    // equal the one used in the authorization request.
    if (null == code) {
      throw new IOException("Cannot request a new access token from " + this.tokenEndpointUrl + " via authorization code since no code is given.");
    }
    if (null == redirectUri) {
      throw new IOException("Cannot request a new access token from " + this.tokenEndpointUrl + " via authorization code since no redirectUri is given.");
    }
    final Map<String, String> headers = new HashMap<String, String>();
    headers.put("Accept", "application/json");
    final String content = "client_id=" + StringUtils.encodeFormValue(this.clientId) + "&client_secret=" + StringUtils.encodeFormValue(this.clientSecret) + "&grant_type=authorization_code"
            + "&scope=" + StringUtils.encodeFormValue(this.scopeApp) + "&code=" + StringUtils.encodeFormValue(code) + "&redirect_uri=" + StringUtils.encodeFormValue(redirectUri);
    final byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    final HttpRequest request;
    final HttpResponse response;
    try {
      request = new HttpRequest(this.tokenEndpointUrl, "POST", this.proxyConfig, this.connectTimeout, this.readTimeout, null, false, 30, headers, contentBytes,
              "application/x-www-form-urlencoded", false);
      request.execute();
      response = request.getResponse(false);
    } catch (final Exception e) {
      Log.exception(e);
      throw new IOException("Could not send an OAuth code authorization grant to " + this.tokenEndpointUrl + " due to : " + e.getMessage());
    }
    final String[] contentTypes = request.getResponseHeaders("Content-Type");
    final boolean doesContentTypeMatch;
    if (null != contentTypes && contentTypes.length > 0) {
      doesContentTypeMatch = contentTypes[0].toLowerCase().startsWith("application/json");
    } else {
      doesContentTypeMatch = false;
    }
    if (!doesContentTypeMatch) {
      throw new ParseException("The OAuth code authorization grant response from " + this.tokenEndpointUrl + " is no JSON but " + (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
    }
    String tokenContentAsString = null;
    try {
      final String contentCharset = response.getCharset();
      final String charset = null == contentCharset ? "UTF-8" : contentCharset;
      tokenContentAsString = new String(response.getContent(), charset);
      final JsonObject jsonObject = JsonParser.parse(tokenContentAsString);
      // The user's access token from this grant is stored in appAccessToken, not
      // delegatedAccessToken. Later requests that send the app token use it until a client
      // credentials grant replaces it.
      this.appAccessToken = jsonObject.getString("access_token");
      if (null == this.appAccessToken) {
        throw new ParseException("access_token missing in the OAuth code authorization grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
      }
      // A missing refresh_token is only warned about. The exchange still succeeds, and the
      // returned tokens carry a null refresh token.
      this.refreshToken = jsonObject.getString("refresh_token");
      if (null == this.refreshToken) {
        Log.warn("The received response from the token endpoint " + this.tokenEndpointUrl + " does not contain a refresh_token."
                + " API calls to the resource server will only be possible until the access token expires." + " In case of Microsoft Azure the value 'offline_access' must be specified in the"
                + " requested scope in order to get a refresh_token.");
      }
      final String expiresInString = jsonObject.getString("expires_in");
      if (null == expiresInString) {
        throw new ParseException("expires_in missing in the OAuth code authorization grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString, 0);
      } else {
        try {
          Integer.parseInt(expiresInString);
        } catch (final Exception e) {
          throw new ParseException("expires_in is no number in the OAuth code authorization grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString + ", " + e.getMessage(), 0);
        }
      }
    } catch (final JsonException eJson) {
      final String message = "Unparseable OAuth code authorization grant response from " + this.tokenEndpointUrl + ": " + tokenContentAsString;
      Log.error(message);
      Log.exception(eJson);
      throw new ParseException(message + ": " + eJson.getMessage(), 0);
    }
    // redirectUri and scopeApp are passed on. An instance built from these tokens sends them again
    // as redirect_uri and scope in refresh requests.
    return new OidcTokenResponse(this.appAccessToken, this.refreshToken, redirectUri, this.scopeApp);

  }

  /**
   * Sends a HTTP request to the resource server's REST API with the current
   * access token for this application or the delegated user token, if any.<br/>
   * If the request fails with HTTP 401 a new access token is requested and the
   * request is sent again; if it fails with HTTP 403 the request is sent again
   * with the other token (app token or delegated user token).
   * 
   * @param restApiUrl
   *          URL without OAuth parameters (client id, cleint secret, scope)
   * @param restMethod
   *          HTTP request method, e.g. GET, POST, ...
   * @param headers
   *          The HTTP headers to be sent
   * @param content
   *          The POST/PUT content (e.g. JSON document)
   * @param contentType
   *          Contenty-Type header value of the content, e.g. "application/json"
   * @param acceptServerCerts
   *          Yf the server certdificate of the resource server shall be
   *          accepted in case thwe chain validation is not possible, e.g. if
   *          the server uses a self-signed certificate.
   * @return The HTTP response
   * @throws ServiceException
   */
  protected HttpResponse sendWithBearerToken(final String restApiUrl, final String restMethod, final Map<String, String> headers, final byte[] content, final String contentType,
          final boolean acceptServerCerts) throws ServiceException {
    ChainValidator chainValidator = null;
    final boolean verifyHostname = false;
    HttpResponse restResponse = null;
    // Every retry sets a flag that blocks the same retry, so the loop ends. Example with the
    // delegated token first: 401 refreshes and resends, 403 resends with the app token, 401 runs a
    // client credentials grant and resends. Any further 401 or 403 is thrown.
    boolean retry = false;
    boolean retriedOnAppToken = false;
    boolean retriedOnDelegatedToken = false;
    boolean retriedOn403 = false;
    boolean useDelegatedToken = this.preferDelegatedToken;
    do {
      retry = false;
      // Headers are rebuilt from a copy on each pass, so the caller's map is not changed and each
      // retry carries the current token.
      final Map<String, String> customHeaders = new HashMap<String, String>();
      if (headers != null) {
        customHeaders.putAll(headers);
      }
      // Authorization and Accept overwrite caller-supplied entries under the same keys.
      customHeaders.put("Authorization", "Bearer " + (useDelegatedToken ? this.delegatedAccessToken : this.appAccessToken));
      customHeaders.put("Accept", "application/json");
      try {
        restResponse = HttpRequest.sendRequest(restApiUrl, restMethod, customHeaders, content, contentType, acceptServerCerts, this.useUrlConnection, this.proxyConfig, this.connectTimeout,
                this.readTimeout, chainValidator, verifyHostname);
      } catch (final ServiceException e) {
        // A 401 renews the token kind in use, at most once per kind.
        if (e.getStatusCode() == 401 && !(useDelegatedToken ? retriedOnDelegatedToken : retriedOnAppToken)) {
          retry = true;
          Log.notice("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app") + ") not accepted by the server (status 401). Will request a new access token.");
          try {
            if (useDelegatedToken) {
              // Without a refresh token the delegated token cannot be renewed. The request falls
              // back to the app token, and the single 403 switch is used up.
              if (null != this.refreshToken) {
                retriedOnDelegatedToken = true;
                this.refreshAccessToken();
              } else {
                Log.notice("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app")
                        + ") not accepted by the server (status 403). Will send the request again using the " + (useDelegatedToken ? "app" : "delegated") + " access token.");
                retriedOn403 = true;
                retry = true;
                useDelegatedToken = !useDelegatedToken;
              }
            } else {
              retriedOnAppToken = true;
              // The renewed token lands in appAccessToken and is read on the next pass.
              this.requestClientCredentialsToken();
            }
          } catch (final Exception e2) {
            Log.exception(e2);
            throw new ServiceException("Could not get a new OAuth access token: " + e2.getMessage());
          }

        } else if (!retriedOn403 && e.getStatusCode() == 403) {
          Log.notice("OAuth bearer token (" + (useDelegatedToken ? "delegated" : "app")
                  + ") not accepted by the server (status 403). Will send the request again using the " + (useDelegatedToken ? "app" : "delegated") + " access token.");
          retriedOn403 = true;
          retry = true;
          useDelegatedToken = !useDelegatedToken;
        } else {
          // A 404 is rethrown without logging the stack trace; all other statuses are logged
          // first.
          if (e.getStatusCode() == 404) {
            throw new ServiceException(e.getStatusCode(), "Failed (404) to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
          } else {
            Log.exception(e);
            throw new ServiceException(e.getStatusCode(), "Failed to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
          }
        }
      } catch (final IOException e) {
        Log.exception(e);
        throw new ServiceException("IO error when sending the request authenticated with an OAuth bearer token: " + e.getMessage());
      }
    } while (retry);
    // Reached only on success. The token kind that worked becomes the preference for the next
    // call, so a fallback is not repeated on every request.
    this.preferDelegatedToken = useDelegatedToken;
    return restResponse;

  }

  /**
   * @return The current app access token
   */
  protected String getAppAccessToken() {
    return this.appAccessToken;
  }

  /**
   * Send a JWT bearer access token request.
   * 
   * @param jwsIdToken
   *          The signed JWT used as authorization grant
   * @return The access token from the token endpoint's response
   * @throws ServiceException
   */
  public String requestJwtBearerToken(final String jwsIdToken) throws ServiceException {
    String tokenRequestContent = null;
    String accessToken = null;
    try {
      // Only the grant type URN is form-encoded. A compact JWS consists of base64url characters
      // and dots.
      tokenRequestContent = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8") + "&assertion=" + jwsIdToken;
    } catch (final UnsupportedEncodingException e) {
      Log.exception(e);
      throw new ServiceException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
    }
    final HttpResponse response;
    try {
      final String contentType = "application/x-www-form-urlencoded";
      Log.debug("POST " + this.tokenEndpointUrl + " with signed JWT as authorization grant and content type '" + contentType + "'");
      // No Accept header is sent, and the response Content-Type is not checked before parsing.
      response = HttpRequest.sendRequest(this.tokenEndpointUrl, "POST", null, tokenRequestContent.getBytes(StandardCharsets.UTF_8), contentType, false, this.useUrlConnection, this.proxyConfig,
              this.connectTimeout, this.readTimeout, null, false);
    } catch (final Exception e) {
      Log.error("Error while getting response for " + tokenEndpointUrl + ": " + e.getMessage());
      Log.exception(e);
      throw new ServiceException("Error getting response from OAuth Token Endpoint': " + e.getMessage(), e);
    }
    String responseContentAsString = null;
    final JsonObject jsonObject;
    try {
      final String contentCharset = response.getCharset();
      final String charset = null == contentCharset ? "UTF-8" : contentCharset;
      responseContentAsString = new String(response.getContent(), charset);

      // the response carries the access token, so its content is not logged
      Log.debug("Response from OAuth Token Endpoint received.");

      jsonObject = JsonParser.parse(responseContentAsString);
    } catch (final Exception e) {
      // Decoding and parsing errors alike end as ServiceException.
      Log.error("Unparseable OAuth token response for request on url " + this.tokenEndpointUrl + " : " + responseContentAsString);
      Log.exception(e);
      throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage());
    }
    // A null parse result is treated like a missing access_token.
    if (null != jsonObject) {
      accessToken = jsonObject.getString("access_token");
    }
    if (null == accessToken) {
      Log.error("Unexpected Result From Token Endpoint. Request:" + tokenRequestContent + " Response: " + responseContentAsString);
      throw new ServiceException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: " + this.tokenEndpointUrl + " Request:" + tokenRequestContent
              + " Response: " + responseContentAsString);
    }

    return accessToken;
  }
}
