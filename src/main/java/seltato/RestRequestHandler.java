/*
 * Answers REST requests: handleRequest wraps handleRestRequest in start and end logging.
 * handleRestRequest resolves the client address, loads the resource for the location, checks the
 * client filter, enablement, login and CSRF token, then runs the resource and writes a binary
 * answer, redirect, template page or plain text. When a database is configured, a non-autocommit
 * connection carries the whole request; it is committed once on success, rolled back through the
 * transaction manager on any throwable, and released in the finally block. sendRestError renders
 * failures as an error page or redirect for page requests and as escaped text for other clients.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class RestRequestHandler extends SecSignWebHandler {

	/** The REST location of the request and the resource loaded for it. */
	protected HttpRequestUrl location;
	/**
	 * Set by handleRestRequest and copied into requestStats; it is cleared in the finally block,
	 * so sendRestError must cope with it being null.
	 */
	protected RestRequestHandler2 resource;
	
	public RestRequestHandler(WebServerConnection connection) {
		super(connection);
	}
	
	public RestRequestHandler(HttpRequestContext httpRequestContext, WebServerConnection connection) {
		super(httpRequestContext, connection);
	}
	
	@Override
	protected void handleRequest() throws IOException {
		this.logRequestStart();
		this.handleRestRequest();
		this.logRequestEnd();
	}
	
	protected void handleRestRequest() {
		InetAddress remoteAddr;
		// May be null when X-Forwarded-For is trusted but missing or invalid; that null is what
		// the client filter then receives.
		remoteAddr = this.resolveClientAddress();
		// A location assigned before the call is kept; getTarget is consulted only when none was
		// set.
		if (this.location == null) {
			this.location = this.getTarget();
		}
		RequestContext restRequestContext = RequestContext.getInstance();
		Connection con = null;
		
		try {
			WebServerConnection serverConnection = this.getServerConnection();
			// isConnectionClosed reports false for a null connection, so null is tested
			// separately; this early return sends nothing, but the finally block still runs the
			// post-process callbacks.
			if(this.isConnectionClosed() || serverConnection == null) {
				Log.warn("The underlying webserver connection was closed. Cannot process REST request.");
				return;
			}
			
			if(restRequestContext.isDatabaseConfigured()) {
				con = restRequestContext.getDatabase("secpkidb").getConnection();
				// With autocommit off, everything the resource does forms one transaction that
				// ends in a commit below or a rollback in the catch.
				con.setAutoCommit(false);
			}
			else {
				Log.warn("Processing the REST request without a database connection in order to get the master password for the database connection from the admin web site.");
			}
			
			// Public, static and open resources skip the IP filter; every other location requires
			// ClientFilter to allow the resolved address.
			if(!this.location.isPublicResource() && !this.location.isStaticResource() && !this.location.isOpenResource() && !this.getClientFilter().isAllowed(remoteAddr)) {
				Log.warn("The client " + remoteAddr + " is not allowed to send ExampleID REST requests.");
				this.sendError(401, "REST requests not allowed from your IP address.", (Throwable)null, con);
			}
			else {
				AbstractServerSession session = this.getSession();
				// The session's org id is preferred and the connection's used otherwise; it
				// decides where login redirects go.
				Long orgId = session != null?session.getSessionOrgId():serverConnection.getOrgId();
				RequestParams params = this.getRequestInfo();
				if(serverConnection.getAuthenticatedUserId() == null) {
					Log.debug("No authenticated userid set for this request.");
				}
				
				try {
					this.resource = RestRequestLoader.loadRequestInstance(this.location, this);
					this.requestStats = this.resource;
				} catch (ClassNotFoundException notFound) {
					Log.error(notFound);
					if(session != null && session.isStrictMode()) {
						throw notFound;
					}
					
					this.redirectToLogin(this.location.getPath(), params.getQueryString(), orgId, con);
					return;
				}
				
				// A resource that is switched off (e.g. by a missing licence option) is refused.
				if(!this.resource.isEnabled(con)) {
					this.sendRestError(403, "REST url \'" + this.location + "\' is not enabled.", (Throwable)null, con);
					return;
				}
				
				if(this.resource.isProtectedPath()) {
					if(!this.resource.isLoggedIn()) {
						if(this.isPageRequest()) {
							Log.warn("A user must be logged in for request \'" + this.resource.getRestUrl() + "\' but no one is. Redirect to login page.");
							this.redirectToLogin(this.resource.getRestUrl(), params.getQueryString(), orgId, con);
							return;
						}
						
						Log.error("A user must be logged in for request \'" + this.resource.getRestUrl() + "\' but no one is. Send HTTP_UNAUTHORIZED to caller.");
						this.sendError(401, "REST url \'" + this.location + "\' cannot be received unless a user is logged in.", (Throwable)null, con);
						return;
					}
					
					// Requests with method code 1 skip the check, as do sessions with CSRF
					// checking disabled; all others on protected paths need the session token to
					// equal the request token.
					if(session != null && params.getMethodCode() != 1 && !session.isCsrfCheckDisabled()) {
						String csrfToken = session.getSessionToken();
						String requestToken = this.getCsrfToken();
						if(!BooleanUtils.isEqual(csrfToken, requestToken)) {
							Log.error("The CSRF token from request \'" + this.resource.getRestPath() + "\' with method " + params.getMethodName() + " request does not match CSRF token in session");
							this.sendError(401, "REST url \'" + this.location + "\' cannot be processed due to wrong CSRF token.", (Throwable)null, con);
							return;
						}
					}
				}
				
				Map resultMap = this.resource.executeRequest(restRequestContext, con);
				// Records a commit made inside a branch, so the closing commit after the branches
				// is not issued a second time.
				boolean connectionCommited = false;
				// A null result map counts as not found and a map holding "exception" counts as a
				// failure; both go to the else branch.
				if(resultMap != null && !resultMap.containsKey("exception")) {
					if(this.location.refreshesSession() && session != null) {
						this.addCookie(session.createCookie());
					}
					
					AbstractServerSession loginSession;
					// A returned session that is not yet logged in is logged in on this connection
					// and gets its cookie, so the login is part of the same transaction.
					if(resultMap.get("session") instanceof AbstractServerSession && !((AbstractServerSession)resultMap.get("session")).isLoggedIn()) {
						loginSession = (AbstractServerSession)resultMap.get("session");
						if(loginSession.isSamlAuthenticated()) {
							Log.info("Logging in user \'" + loginSession.getUserName() + "\' at the ExampleID Dashboard as part of a SAML SSO login.");
						}
						else {
							Log.info("Logging in user \'" + loginSession.getUserName() + "\' at the ExampleID Dashboard in request " + this.resource.getName() + ".");
						}
						
						loginSession.login(con);
						this.addCookie(loginSession.createCookie());
					}
					
					// Precedence: binary response first; then, for page requests, global IdP
					// redirect, explicit redirect, post-create redirect, template page; other
					// clients get plain text built from the result map.
					if(this.resource.hasHttpResponse()) {
						this.sendBinaryResponse(this.resource.getHttpResponse());
					}
					else if(this.isPageRequest()) {
						if(resultMap.containsKey("error")) {
							this.addError(Objects.toString(resultMap.get("error"), null));
						}
						
						if(resultMap.get("globalidentityproviderredirect") != null) {
							this.redirectToGlobalIdp((Long)resultMap.get("orgid"), con);
						}
						else if(resultMap.get("sendredirect") != null) {
							this.sendRedirect((String)resultMap.get("sendredirect"), 303, this.getResponseHeaders());
						}
						else if(params.getMethodCode() == RequestParams.POST && this.resource.getPathParamCount() == 0 && resultMap.get("id") != null) {
							// A form that creates an item (a POST to the list, answered with the new
							// item) is answered with the list, which shows it once it is committed.
							if(null != con) {
								con.commit();
								connectionCommited = true;
							}
							
							this.sendRedirect(this.resource.getRestPath(), 303, this.getResponseHeaders());
						}
						else {
							this.sendResponse(this.resource.getTemplatePage(restRequestContext, con));
						}
					}
					else {
						// Committing before the text is written means a commit failure lands in
						// the catch and yields an error answer instead of a success.
						if(null != con) {
							con.commit();
							connectionCommited = true;
						}
						
						String buf = this.buildResponse(resultMap);
						this.sendPlainText(buf);
					}
				}
				else {
					String errMsg = "Could not find resource for REST URL \'" + this.location + "\'";
					// 404 remains only for a null result; with an exception entry the default
					// becomes 500, and a RestException supplies its own status and localized
					// message, e.g. status 409 is sent as 409.
					int errorCode = 404;
					Object exceptionType = null;
					if(resultMap != null) {
						errorCode = 500;
						Object exception = resultMap.get("exception");
						if(exception instanceof RestException) {
							RestException restException = (RestException)exception;
							exceptionType = restException;
							errMsg = restException.formatMessage(true, this.getLanguage());
							errorCode = restException.getStatusCode();
						}
						else if(exception instanceof Exception) {
							exceptionType = (Exception)exception;
							errMsg = ((Exception)exceptionType).getMessage();
						}
						else {
							errMsg = "Found exception in result but has type " + exception.getClass().getName();
						}
					}
					
					this.sendRestError(errorCode, errMsg, (Throwable)exceptionType, con);
				}
				
				if(!connectionCommited && null != con) {
					con.commit();
				}
			}
		} catch (Throwable failure) {
			Log.error(failure);
			boolean runtimeEx = false;
			// RestException statuses 500 to 599 are logged as errors and others as warnings, e.g.
			// a 404 only warns; ClassNotFoundException maps to 404 and anything else to 500 with
			// its message. The answer is sent before the rollback.
			if(failure instanceof RestException) {
				RestException restException = (RestException)failure;
				String rollBackMsg = "Error processing REST URL \'" + this.location + "\': " + failure.getMessage() + " Rollback SecPKI\'s data base during a ExampleID REST request.";
				if(restException.getStatusCode() >= 500 && restException.getStatusCode() <= 599) {
					Log.error(rollBackMsg);
				}
				else {
					runtimeEx = true;
					Log.warn(rollBackMsg);
				}
				
				this.sendRestError(restException.getStatusCode(), restException.formatMessage(true, this.getLanguage()), failure, con);
			}
			else if(failure instanceof ClassNotFoundException) {
				Log.error("REST url \'" + this.location + "\' is not valid because a corresponding class " + failure.getMessage() + " could not be found. Rollback SecPKI\'s data base during a ExampleID REST request.");
				this.sendRestError(404, "REST url \'" + this.location + "\' is not valid. A corresponding class could not be found due to wrong name.", failure, con);
			}
			else {
				Log.error("REST url \'" + this.location + "\' is not valid. Rollback SecPKI\'s data base during a ExampleID REST request due to " + failure.getMessage());
				this.sendRestError(500, failure.getMessage(), failure, con);
			}
			
			try {
				// A failing rollback is only logged; the error answer has already been written.
				restRequestContext.getTransactionManager().rollback(con, failure);
			} catch (SQLException rollbackFailure) {
				Log.error(rollbackFailure);
				Log.error("Rollback SecPKI\'s data base during a ExampleID REST request failed due to: " + rollbackFailure.getMessage());
			}
			
			if(runtimeEx) {
				Log.warn("ExampleID REST request failed: " + failure.getMessage());
			}
			else {
				Log.error("ExampleID REST request failed: " + failure.getMessage());
			}
		} finally {
			// Runs on every exit, including the early returns, so callbacks fire, the resource is
			// dropped and the connection goes back to the pool.
			this.runPostProcessCallbacks();
			this.resource = null;
			if(null != con) {
				restRequestContext.getDatabase("secpkidb").releaseConnection(con);
			}
		}
		
	}
	
	/** Whether the client expects an HTML page rather than data (JSON). */
	protected boolean isPageRequest() {
		return this.isHtmlResponse();
	}
	
	protected boolean isConnectionClosed() {
		WebServerConnection serverConnection = this.getServerConnection();
		// A null connection counts as open; callers must check for null themselves.
		return serverConnection != null && serverConnection.isClosed();
	}
	
	protected ClientFilter getClientFilter() {
		// A new filter is built from the current settings on each call.
		return new ClientFilter(RequestContext.getInstance().getSettings());
	}
	
	/**
	 * Without trust in X-Forwarded-For, the socket address is used. With trust, exactly one header
	 * entry is accepted; a missing, empty, multi-entry or unparseable header yields null.
	 */
	private final InetAddress resolveClientAddress() {
		RequestContext restRequestContext = RequestContext.getInstance();
		if(!restRequestContext.getSettings().trustsForwardedFor()) {
			Log.debug("A possible X-Forwarded-For header in the REST request will be ignored.");
			return this.getRemoteAddress();
		}
		else {
			InetAddress remoteAddr = null;
			RequestParams params = this.getRequestInfo();
			String[] xForwardedFor = params.getForwardedForAddresses();
			Log.debug("REST request contains X-Forwarded-For header: " + Arrays.toString(xForwardedFor));
			if(null != xForwardedFor && xForwardedFor.length >= 1) {
				if(xForwardedFor.length <= 1) {
					String x4FString = xForwardedFor[0];
					int pos = x4FString.indexOf(93);
					if(0 < pos) {
						x4FString = x4FString.substring(0, pos + 1);
					}
					else {
						pos = x4FString.indexOf(58);
						// a single colon separates a port, several colons belong to a bare IPv6 address
						if(0 < pos && pos == x4FString.lastIndexOf(58)) {
							x4FString = x4FString.substring(0, pos);
						}
					}
					
					try {
						InetAddress address = InetAddress.getByName(x4FString);
						return address;
					} catch (UnknownHostException unknownHost) {
						remoteAddr = null;
						Log.warn("The client is not allowed to send ExampleID REST requests since its HTTP request contains an X-Forwarded-For header with an invalid address \'" + xForwardedFor[0] + "\': " + unknownHost.getMessage());
						Log.error(unknownHost);
					}
				}
				else {
					Log.warn("The client is not allowed to send ExampleID REST requests since its HTTP request contains an X-Forwarded-For header with more than one address.");
				}
			}
			else {
				Log.warn("The client is not allowed to send ExampleID REST requests since its HTTP request does not contain an X-Forwarded-For header or it was empty.");
			}
			
			return remoteAddr;
		}
	}
	
	/**
	 * For page requests the message is wrapped in localized text 50006001 and answered either by a
	 * 303 redirect or by an error page carrying the status code. Other clients get the message
	 * plus all queued errors, separated by blank lines and escaped according to isHtmlResponse,
	 * through sendError.
	 */
	private final void sendRestError(int errorCode, String errorMsg, Throwable exception, Connection con) {
		if(this.isPageRequest()) {
			if(errorMsg == null) {
				this.addError(ButtonTexts.getText(this.getLanguage(), 50006001, new String[] { "NullpointerException..." }));
			}
			else {
				this.addError(ButtonTexts.getText(this.getLanguage(), 50006001, new String[] { errorMsg }));
			}
			
			// The redirect target is the resource's REST path, overridden by "sendredirect" in its
			// response data, or "/" when no resource is loaded.
			if(errorCode == 303) {
				String redirect_url = "/";
				if(this.resource != null) {
					redirect_url = this.resource.getRestPath();
					Map resultMap = this.resource.getResponseData();
					if(resultMap != null && resultMap.containsKey("sendredirect")) {
						redirect_url = (String)resultMap.get("sendredirect");
					}
				}
				
				try {
					this.sendRedirect(redirect_url, 303, null);
				} catch (IOException redirectFailure) {
					Log.error(redirectFailure, "Redirect \'" + redirect_url + "\' could not be send: " + redirectFailure.getMessage());
				}
			}
			else {
				TemplatePage errorResponse = DashboardLoginPaths.createErrorHandler(errorCode, this, exception, con);
				String content = errorResponse.buildHtml().toString();
				this.sendBuilderResponseWithCode(errorCode, new StringBuilder(content));
			}
		}
		else {
			if(errorMsg == null) {
				errorMsg = "java.lang.NullPointerException";
			}
			
			StringBuilder builder;
			if(this.isHtmlResponse()) {
				builder = new StringBuilder(StringUtils.escapeHtml(errorMsg));
			}
			else {
				builder = new StringBuilder(errorMsg);
			}
			
			// Drains the error queue completely; a null entry adds only the blank-line separator.
			while(this.hasErrors()) {
				builder.append("\n\n");
				String nextError = this.pollError();
				if(nextError != null) {
					String tmp;
					if(this.isHtmlResponse()) {
						tmp = StringUtils.escapeHtml(nextError);
					}
					else {
						tmp = StringUtils.replace(StringUtils.replace(nextError, "\'", "\\\'"), "\"", "\\\"");
					}
					
					builder.append(tmp);
				}
			}
			
			this.sendError(errorCode, builder.toString(), exception, con);
		}
		
	}
	
	/**
	 * Unless the current location is already a login path, the global identity provider is tried
	 * first; only if it sends no redirect is a 303 issued to the login path. For example, path
	 * "/users" with params "page=2" becomes the login path plus "?redirect=", the encoded "/users"
	 * and the encoded "?page=2".
	 */
	private final void redirectToLogin(String relativePath, String params, Long actOrgId, Connection con) throws IOException {
		boolean sentRedirect = false;
		if(!DashboardLoginPaths.isLoginPath(this.location.getPath())) {
			sentRedirect = this.redirectToGlobalIdp(actOrgId, con);
		}
		
		if(!sentRedirect) {
			StringBuilder redirectUrl = new StringBuilder(DashboardLoginPaths.getLoginPath());
			redirectUrl.append("?redirect=");
			redirectUrl.append(StringUtils.urlEncode(relativePath));
			if(StringUtils.isNotEmpty(params)) {
				redirectUrl.append(StringUtils.urlEncode("?" + params));
			}
			
			this.sendRedirect(redirectUrl.toString(), 303, null);
		}
	}
	
	@Override
	protected TemplatePage createLoginResponse(Connection con) {
		return DashboardLoginPaths.createLoginHandler(this, con);
	}
	
	@Override
	protected TemplatePage createAuthenticatedResponse(Connection con) {
		return new AdminDashboardPage(this, con);
	}
	
	@Override
	protected SecPkiService getAuthService() {
		return RequestContext.getInstance().getSecPkiService();
	}
	
	@Override
	protected String getSecSignIdParameterName() {
		return "secsign-server-session-id";
	}
	
	@Override
	protected boolean checkSecSignIdExists(String identityId, Connection con) {
		SecPkiService secpkiService = this.getAuthService();
		
		try {
			Object identity = secpkiService.findSecSignId(identityId, this.getOrgId(), false, con);
			return identity != null;
		} catch (Exception lookupFailure) {
			Log.error("Cannot check if ExampleID \'" + identityId + "\' exists in SecPKI.");
			Log.error(lookupFailure);
			return false;
		}
	}
}
