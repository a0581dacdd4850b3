package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;

public abstract class SecSignWebHandler extends HttpRequestContext implements SessionMarker {
	protected static final Map<String, Integer> requestCodes = new HashMap<>();
	static {
		requestCodes.put("reqIndex", 1000);
		requestCodes.put("reqLogin", 3000);
		requestCodes.put("reqLogout", 4000);
		requestCodes.put("ReqRequestAuthSession", 10001);
		requestCodes.put("ReqGetAuthSessionState", 10002);
		requestCodes.put("ReqCancelAuthSession", 10003);
	}
	private static final ResultCache<String, Long> statisticsCache = new ResultCache<>();
	private static Map<String, Queue<String>> sessionMessages = Collections.synchronizedMap(new HashMap<>());
	private static Map<String, Queue<String>> sessionErrors = Collections.synchronizedMap(new HashMap<>());

	protected Map<String, ResultItem> cookies = new HashMap<>();
	private AbstractServerSession session;
	/** The statistics of the current request */
	protected RestRequestHandler2 requestStats;
	/** The start time in ms when processing the last request */
	protected long startTime;

	private static final String[] sessionCookieNames = {
			"secsign-server-session-id",
			"secsign-server-login-onboarding",
			"secsign-server-signup",
			"secsign-server-enrollment",
			"secsign-portal-server-session-id",
			"secsign-server-extlink-session-id",
			"secsign-saml-session-id",
			"secsign-server-spext-session-id"
	};

	private List<Callable<Void>> postProcessCallbacks;

	protected SecSignWebHandler(final WebServerConnection con) {
		super(con);
	}

	protected SecSignWebHandler(final HttpRequestContext requestHandler, final WebServerConnection con) {
		super(con);
		this.requestInfo = requestHandler.getRequest();
		this.clientInfo = requestHandler.getClientInfo();
		this.orgId = OrgConfigService.getOrgIdForHostname(this.requestInfo.getHost());
		this.target = requestHandler.getTarget();
		this.responseFormat = requestHandler.getResponseFormat();
		if (requestHandler instanceof SecSignWebHandler) {
			final SecSignWebHandler secSignHandler = (SecSignWebHandler) requestHandler;
			if (secSignHandler.getSession() != null) {
				this.session = secSignHandler.getSession();
			}
		}
		this.initialize();
	}

	@Override
	protected void parseRequest() throws IOException, ServiceException {
		super.parseRequest();
		this.loadSession();
		if (this.hasParameter("apimethod")) {
			this.responseFormat = 5;
		} else if (this.hasParameter("xml")) {
			this.responseFormat = 2;
		} else if (this.hasParameter("json")) {
			this.responseFormat = 1;
		}
	}

	protected void loadSession() {
		RequestContext ctx = RequestContext.getInstance();
		Connection dbConnection = null;
		try {
			dbConnection = ctx.getConnection();
			this.session = this.resolveSessionForRequest(this.getServerConnection(), ctx, dbConnection);
			ctx.commit(dbConnection);
		} catch (final Exception e) {
			Log.error(e);
		} finally {
			ctx.release(dbConnection);
		}
	}

	protected abstract TemplatePage createLoginResponse(final Connection conn);

	protected abstract TemplatePage createAuthenticatedResponse(final Connection conn);

	protected abstract OrgAccessService getAuthService();

	/** The name of this server, which the identity service records as the service of an authentication. */
	public String getSystemName() {
		return this.getWebServer().getServerName();
	}

	/**
	 * Returns the web server for the current request.
	 *
	 * @return The SecSign ID server instance for this request.
	 */
	public SecSignIdServer getWebServer() {
		final WebServer server = this.<WebServerConnection>getServerConnection().getServer();
		if (server == null) {
			Log.warn("Returning null as SecSign ID web server since the web service could not be returned by webconnection class.");
			return null;
		} else if (!(server instanceof SecSignIdServer)) {
			Log.warn("Returning null as SecSign ID web server since the web service is of class " + server.getClass().getName());
			return null;
		}
		return (SecSignIdServer) server;
	}

	public StringBuilder loadPatternText(final String name, final boolean applySite) {
		try {
			final Long orgId = this.getEffectiveOrgId();
			final Binary pattern = this.loadResource(name, orgId, true);
			final String text = new String(pattern.getContent(), StandardCharsets.UTF_8);
			final StringBuilder builder = new StringBuilder(text);
			if (applySite) {
				return RequestContext.getInstance().getOrgTheme(orgId).translateBuilder(builder, this.getLanguage());
			}
			return builder;
		} catch (Exception e) {
			Log.error(e, "Cannot get pattern '" + name + "'");
		}
		return new StringBuilder();
	}

	public StringBuilder getTemplate(final String name) {
		return this.loadPattern(name);
	}

	public StringBuilder loadPattern(final String name) {
		return this.loadPatternText(name, true);
	}

	public Map<String, String> getExtraParameters() {
		return Collections.emptyMap();
	}

	public Binary loadResource(final String name, final Long orgId, final boolean ignoreSession) throws IOException {
		this.getWebServer();
		return SecSignIdServer.loadResource(name, orgId, ignoreSession);
	}

	/** The locale of the request's language. */
	public java.util.Locale getLocale() {
		return java.util.Locale.forLanguageTag(this.getLanguage());
	}

	public String getCsrfToken() {
		String csrfToken = this.getRequest().getCsrfHeader();
		if (StringUtils.isEmpty(csrfToken)) {
			csrfToken = this.getFirstParameterValue(new String[] { "X-CSRF-token" });
		}
		return csrfToken;
	}

	/**
	 * Returns the first session token found according to the following criteria:<br>
	 * 1) HTTP cookie<br>
	 * 2) session ID parameter<br>
	 * 3) Bearer token<br>
	 * @param param
	 * @return
	 */
	protected String getSessionToken(final String param) {
		final RequestParams requestParams = this.getRequest();
		if (requestParams == null) {
			return null;
		}
		String token = requestParams.getCookie(param);
		if (token == null) {
			token = this.getFirstParameterValue(new String[] { "secsign-sessionid" });
		}
		if (token == null) {
			token = requestParams.getBearerToken();
			if (null != token) {
				Log.verbose("Received Bearer token.");
			}
		}
		return token;
	}

	protected abstract String getSecSignIdParameterName();

	protected List<ResultItem> getSessionCookies() {
		return Stream.of(SecSignWebHandler.sessionCookieNames)
			.map(cookieName -> {
				final AbstractServerSession sessionByCookie = this.getActiveSession(this.getSessionToken(cookieName), false);
				if (sessionByCookie != null) {
					final ResultItem sessionCookie = sessionByCookie.getSessionCookie();
					return sessionCookie;
				}
				return null;
			}).filter(Objects::nonNull).collect(Collectors.toList());
	}

	public AbstractServerSession getOrCreateSession(final AbstractServerSession existingSession, final String secSignId,
			final int sessionType, final boolean storeCookies) throws RestException {
		return this.resolveSession(existingSession, secSignId, sessionType, null, null, storeCookies);
	}

	/** The session (existing or new) of that type for the login name, under the names the login steps use. */
	public AbstractServerSession createServerSession(final AbstractServerSession existingSession, final String loginName,
			final int sessionType, final boolean storeCookies) throws RestException {
		return this.getOrCreateSession(existingSession, loginName, sessionType, storeCookies);
	}

	public AbstractServerSession createSession(final AbstractServerSession existingSession, final String loginName,
			final int sessionType, final boolean storeCookies) throws RestException {
		return this.getOrCreateSession(existingSession, loginName, sessionType, storeCookies);
	}

	public AbstractServerSession createSessionFromAuthRequest(final AuthRequest authRequest) throws RestException {
		return this.resolveSession(null, null, 13, authRequest, null, true);
	}

	public AbstractServerSession createSessionFromLoginContext(final SoftkeyDownloadTicket loginContext) throws RestException {
		return this.resolveSession(null, null, 22, null, loginContext, true);
	}

	/**
	 * Generates a new server session or updates an existing server session for later usage.<p>
	 *
	 * At least the SecSign ID of the account and the service name must be set.
	 *
	 * @param existingSession if not <code>null</code> this parameter is used as new server session
	 * @param secSignId The SecSign ID of the account.
	 * @param storeCookies <code>true</code> Store the session cookies as well. <code>false</code> Do not store session cookies.
	 * @return Server session for further login usage.
	 * @throws RestException
	 */
	private final AbstractServerSession resolveSession(final AbstractServerSession existingSession, final String secSignId, final int sessionType,
			final AuthRequest authRequest, final SoftkeyDownloadTicket loginContext, final boolean storeCookies) throws RestException {
		AbstractServerSession secSignSession;
		if (existingSession != null) {
			final String existingSecSignId = existingSession.getSecSignIdName();
			if (null != existingSecSignId && !secSignId.equalsIgnoreCase(existingSecSignId)) {
				throw new RestException("SecSign ID '" + secSignId + "' of the new login session differs from the SecSign ID '" + existingSecSignId
						+ "' in the existing web server session.", 9000000);
			}

			if ((existingSession instanceof BaseSession) && StringUtils.isEmpty(existingSecSignId)) {
				((BaseSession) existingSession).setSecSignId(secSignId);
			}
			secSignSession = existingSession;
		} else {
			final long timer = System.currentTimeMillis();
			secSignSession = this.getWebServer().createSession(secSignId, authRequest, loginContext, this.getClientAddress(), this.getRequest(), sessionType,
					this.getOrgId());
			final long duration = System.currentTimeMillis() - timer;
			Log.verbose("Session with ID '" + secSignSession.getSessionId() + "' created in " + duration + " milliseconds.");
		}

		if (storeCookies) {
			// Add session cookies for the session ID so it can be tracked over multiple requests
			this.addCookie(secSignSession.getSessionCookie());
			this.setSession(secSignSession);
		}

		return secSignSession;
	}

	/**
	 * Returns a {@link Iterator} to all active sessions.
	 *
	 * @param orgId
	 * @return
	 * @throws RestException
	 */
	public Iterator<AbstractServerSession> getSessionIterator(final Long orgId) throws RestException {
		if (orgId == null) {
			throw new RestException("Cannot get session iterator. OrgID is null.");
		}
		final SecSignIdServer webServer = this.getWebServer();
		return webServer.sessionIterator(orgId);
	}

	public AbstractServerSession findSession(final String sessionID, final Long orgId) {
		return this.getWebServer().findSession(sessionID, orgId);
	}

	public AbstractServerSession getSession() {
		return this.session;
	}

	/** The session the caller is logged in with, or null (a login flow's session before its login is not one). */
	public AbstractServerSession getCurrentSession() {
		return this.session != null && this.session.hasIdentity() ? this.session : null;
	}

	protected void setSession(final AbstractServerSession session) {
		this.session = session;
	}

	private final AbstractServerSession resolveSessionForRequest(final WebServerConnection con, final RequestContext ctx,
			final Connection dbConnection) throws RestException, SQLException, ServiceException {
		Long loginUserId = null;
		try {
			loginUserId = this.getLoginUserId(true);
		} catch (final Exception e) {
			Log.error(e);
			throw new RestException(e.getMessage(), 401);
		}
		Long certUserID = null;
		if (con.getClientCertificate() != null) {
			try {
				if (!con.isCertificateRejected(null, false, dbConnection)) {
					certUserID = con.getCertificateUser().getId();
					if (certUserID != null) {
						final PersonDao personDao = new PersonDao(ctx, null);
						final Person p = personDao.findById(certUserID, dbConnection);
						String pFirstname = "";
						if (p != null && p.getLastName() != null) {
							pFirstname = "\"" + p.getLastName() + "\" ";
						}
						Log.verbose("Certificate user " + pFirstname + "(UserId " + certUserID + ") was successfully authenticated with a TLS client certificate");
					}
				}
			} catch (final Exception e) {
				Log.error("Could not process the user certificate given during TLS client auth or could not look up the matching userid");
				Log.error(e);
			}
		}
		final DataPermissionChecker dpc = new DataPermissionChecker(ctx, this.getOrgConfigService());
		if (loginUserId != null) {
			final UserId pinUserID = dpc.findUserId(loginUserId, dbConnection);
			if (!pinUserID.getOrgId().equals(this.getOrgId())) {
				Log.error("The OrgId (" + pinUserID.getOrgId() + ") of the pin account does not match the OrgId of the hostname ("
						+ this.getOrgId() + ").");
				throw new RestException("The Org of the pin account does not match the Org of the hostname.", 401);
			}
			return new ServerSessionVariant(loginUserId, ctx, dbConnection, this.getOrgId());
		} else if (certUserID != null) {
			final UserId certUser = dpc.findUserId(certUserID, dbConnection);
			if (!certUser.getOrgId().equals(this.getOrgId())) {
				Log.error("The OrgId (" + certUser.getOrgId()
						+ ") of the certificate user does not match the OrgId of the hostname (" + this.getOrgId() + ").");
				throw new RestException("The Org of the certificate user does not match the Org of the hostname.", 401);
			}
			return new ServerSessionVariant(certUserID, ctx, dbConnection, this.getOrgId());
		} else {
			final AbstractServerSession session = this.findActiveSession();
			if (session != null && session.getUserId() != null) {
				final UserId activeUserId = session.getUserId();
				if (!activeUserId.getOrgId().equals(this.getOrgId())) {
					Log.error("The OrgId (" + activeUserId.getOrgId()
							+ ") of the user in the active session user does not match the OrgId of the hostname (" + this.getOrgId()
							+ ").");
					throw new RestException("The Org of the user in the active session user does not match the Org of the hostname.", 401);
				}
			}
			return session;
		}
	}

	private final AbstractServerSession findActiveSession() {
		final List<String> cookieNames = CollectionHelpers.asList(new String[] { this.getSecSignIdParameterName() });
		if (this.target.isSpExtRequest()) {
			cookieNames.add("secsign-server-spext-session-id");
			cookieNames.add("secsign-server-spextval-session-id");
		}
		if (this.target.isSamlRequest()) {
			cookieNames.add("secsign-saml-session-id");
		}
		if (this.target.isSignupRequest()) {
			cookieNames.add("secsign-server-login-onboarding");
			// the cookie of the sign-up session (SignUpSession), which an invitation link starts
			cookieNames.add("secsign-server-signup");
		}
		if (this.target.isEnrollmentRequest()) {
			cookieNames.add("secsign-server-login-onboarding");
			cookieNames.add("secsign-server-enrollment");
			cookieNames.add("secsign-server-signup");
		}

		for (final String cookieName : cookieNames) {
			final String sessionID = this.getSessionToken(cookieName);
			if (sessionID != null) {
				final AbstractServerSession activeSession = this.getActiveSession(sessionID, true);
				if (activeSession == null) {
					Log.debug("Did not find an active session for session ID '" + sessionID + "' from the cookie " + cookieName + ".");
				} else {
					final Long authSessionOrgId = activeSession.getOrgId();
					Log.verbose("Found an active session for session ID '" + sessionID + "' from the cookie " + cookieName
							+ " or a Bearer token. The session belongs to '" + activeSession.getUserName() + "' (userIdId: "
							+ activeSession.getUserId() + ", OrgId: " + authSessionOrgId + ").");
					return activeSession;
				}
			}
		}

		if (this.target.hasQuery()) {
			final String sessionID = this.target.getQueryParameter("SessionID");
			if (sessionID != null) {
				final AbstractServerSession activeSession = this.getActiveSession(sessionID, true);
				if (activeSession != null) {
					final Long authSessionOrgId = activeSession.getOrgId();
					Log.verbose("Found an active session for session ID '" + sessionID + "' from the URL " + this.target
							+ ". The session belongs to '" + activeSession.getUserName() + "' (userIdId: " + activeSession.getUserId()
							+ ", OrgId: " + authSessionOrgId + ").");
					return activeSession;
				} else {
					Log.debug("Did not find an active session for session ID '" + sessionID + "' from the URL " + this.target + ".");
				}
			}
		}

		// Look up an existing session by the request ID
		if (this.hasParameter("requestid")) {
			return this.getActiveSession(this.getFirstParameterValue(new String[] { "requestid" }), true);
		}
		return null;
	}

	/**
	 * Returns current server session related to this request. <b>If no session could be found NULL is returned and
	 * no new session should be created.</b>
	 *
	 * @return
	 */
	public AbstractServerSession getServerSession() {
		final AbstractServerSession secSignSession = this.getActiveSession(this.getSessionToken("secsign-server-session-id"), true);
		return secSignSession;
	}

	/**
	 * Returns the active session for the session ID.
	 *
	 * {@link #getServerSession()}
	 *
	 * @param sessionId The session ID of the session to retrieve.
	 * @param checkRequest <code>true</code> to compare the session with the current connection and refresh it.
	 *
	 * @return If an active session could be found for the session ID this session is returned. Else <code>null</code> is
	 *         returned.
	 */
	protected AbstractServerSession getActiveSession(final String sessionId, final boolean checkRequest) {
		if (StringUtils.isEmpty(sessionId)) {
			// No session ID - do not return any session
			return null;
		}

		final SecSignIdServer webServer = this.getWebServer();
		if (webServer == null) {
			return null;
		}
		final AbstractServerSession session = webServer.findSession(sessionId, this.getOrgId());
		if (session != null && session.isActive()) {
			if (checkRequest) {
				final InetAddress clientAddress = this.getClientAddress();
				if (!clientAddress.equals(session.getClientAddress())) {
					Log.warn("Found active session for ID '" + session.getSecSignId() + "' but the session connection address ("
							+ session.getClientAddress().getHostAddress()
							+ ") is different from current connection address (" + clientAddress.getHostAddress() + ")");
				}
				final String userAgent = this.getRequest().getUserAgent();
				if (userAgent != null && !userAgent.equals(session.getUserAgent())) {
					Log.warn("Found active session for ID '" + session.getSecSignId() + "' but the session user agent ("
							+ session.getUserAgent() + ") is different from current connection user agent (" + userAgent + ")");
				}
				session.touch();
				if (session.isAuthenticated()) {
					final WebServerConnection connection = this.getServerConnection();
					connection.setCurrentUser(session.getUserId());
				}
			}
			return session;
		}

		return null;
	}

	/**
	 * Checks the given session ID for validity.
	 *
	 * @param sessionId session ID to validate
	 * @return true if active session is found by the given session ID, false otherwise
	 */
	private final boolean isActiveSession(final String sessionId) {
		if (StringUtils.isEmpty(sessionId)) {
			// No session ID - do not return any session
			return false;
		}

		final SecSignIdServer webServer = this.getWebServer();
		if (webServer == null) {
			return false;
		}
		final AbstractServerSession session = webServer.findSession(sessionId, this.getOrgId());
		return session != null && session.isActive();
	}

	protected abstract boolean checkSecSignIdExists(final String secSignID, final Connection con);

	@Override
	protected void readRequestBody(final RequestParams extReq, final InputStream inputStream) throws IOException, ServiceException {
		if (extReq.isPost() || extReq.isPut()) {
			String enctype = extReq.getContentType();
			if (enctype == null) {
				enctype = "";
			}
			enctype = StringUtils.replace(enctype, " ", ""); // Clean contenttype for e.g. "application/json ; charset=UTF-8"
			final String mimetype = LineReader.getMimeType(enctype);

			if (mimetype == null || mimetype.equals("application/x-www-form-urlencoded") || mimetype.equals("application/json")
					|| enctype.equals("application/gzip;secsignmobile=v1")
					|| enctype.equals("application/java-serialized-object")) {
				extReq.readBody(inputStream);
			} else if (mimetype.equals("application/xml") || mimetype.equals("text/xml") || mimetype.equals("application/soap+xml")) {
				if (this.getLoginUserId(false) != null) {
					this.initialize();
				}
				extReq.readBody(inputStream);
			} else if (mimetype.equals("multipart/form-data")) {
				final String secSignId = extReq.getCookie(this.getSecSignIdParameterName());
				final String extLinkSession = extReq.getCookie("secsign-server-extlink-session-id");
				final String spExtSession = extReq.getCookie("secsign-server-spext-session-id");
				final String spExtValSession = extReq.getCookie("secsign-server-spextval-session-id");

				final Long orgId1 = this.getLoginUserId(false);
				final RequestContext ctx = RequestContext.getInstance();
				final boolean optLogin = ctx.getLicense().isLoginOptional();
				if (orgId1 == null && !optLogin && !this.isActiveSession(secSignId) && !this.isActiveSession(extLinkSession)
						&& !this.isActiveSession(spExtSession) && !this.isActiveSession(spExtValSession)) {
					Log.warn("No session found. Posting data with content type 'multipart/form-data' is not allowed unless a user or a SecSign ID is logged in.");
					inputStream.skip(extReq.getContentLength());
				} else {
					// Initialize is here needed since we overwrite the request object!
					this.initialize();
					extReq.readBody(inputStream);
				}
			}
			// Silently ignore other binary content types!
		}
	}

	protected static int getRequestCode(final String request) {
		if (request == null) {
			return 4000;
		}
		final Integer requestCode = requestCodes.get(request);
		if (requestCode == null) {
			return 4000;
		} else {
			return requestCode;
		}
	}

	public void sendError(final int errorCode, final String message, final Throwable exception, final Connection con) {
		if (this.isAjaxRequest()) {
			super.sendError(errorCode, message, null, true);
		} else {
			this.sendTextWithCode(errorCode, this.buildErrorResponseFull(errorCode, message, errorCode, exception));
		}
	}

	/**
	 * Processes the request from the RequestParams Object.<br>
	 *
	 * @throws IOException In case the resonse could not be sent.
	 */
	@Override
	protected void processRequest() throws IOException {
		final RequestParams request = this.getRequest();
		this.logRequestStart();
		try {
			if (this.isStaticPage()) {
				this.serveStaticResource();
			} else if (request.getRequestType() == 1 && !this.getTarget().isApiRequest() && !"/".equals(this.target.getPath())) {
				if (!this.sendFileResource(this.target.getPath(), true, true, false, false)) {
					final String message = "file/resource '" + this.target + "' could not be found.";

					RequestContext ctx = RequestContext.getInstance();
					Connection connection = null;
					try {
						connection = ctx.getConnection();
						this.addError(message);
						this.sendError(404, message, null, connection);
					} catch (Exception e) {
						Log.error(e);
						Log.error("Rollback SecPKI's data base during a SecSign ID request due to: " + e.getMessage());
						ctx.rollback(connection, e);

						this.sendError(404, message, e, true);
					} finally {
						ctx.release(connection);
					}
				}
			} else {
				this.processSecSignIdRequest();
			}
		} finally {
			this.logRequestEnd();
		}
	}

	private final void processSecSignIdRequest() {
		final RequestContext ctx = RequestContext.getInstance();
		Connection dbConnection = null;
		final RequestParams request = this.getRequest();

		if (SecSignIdServer.usesLongPolling()) {
			try {
				RequestHeaderChecker.check(request, this.getSession(), this.getRemoteAddress());
			} catch (RestException e) {
				Log.error("A value in request header does not meet its requirements: " + e.getMessage());
				int errorCode = e.getDetailCode();
				if (errorCode == 1000014) {
					Log.error(e.getMessage() + " : " + request.getQueryString());
				} else {
					Log.error("A value in request header does not meet its requirements: " + e.getMessage());
				}
				if (this.isAjaxRequest()) {
					this.sendError(400, "bad parameter: " + e.getMessage(), null, true);
				} else {
					this.sendPlainText(this.buildErrorResponseFull(400, e.getMessageText(true, this.getLanguage()), e.getErrorCode(), e.getErrorEntity()));
				}
				return;
			}
		}

		final String secSignId = this.getFirstParameterValue(new String[] { "secsignid" });
		final String requestId = this.getFirstParameterValue(new String[] { "requestid" });
		String request1 = this.getFirstParameterValue(new String[] { "request" });
		int requestCode = getRequestCode(request1);

		AbstractServerSession secSignSession = this.getSession();

		if (request1 == null) {
			// The root path asks for the index: the dashboard, or the login when no one is logged in.
			if (this.isAjaxRequest() || "/".equals(this.target.getPath())) {
				request1 = "reqIndex";
				requestCode = getRequestCode(request1);
			} else {
				if (requestCode != 4000) {
					Log.error("Request name is null. Cannot process request '" + request1 + "' for "
							+ "secsignid" + " '" + secSignId + "'");
					this.sendPlainText(this.buildErrorResponse(403, "request is null"));
					return;
				} else {
					request1 = "reqLogout";
					requestCode = getRequestCode(request1);
				}
			}
		}

		try {
			dbConnection = ctx.getConnection();
			if (!this.tryHandleRequest(secSignSession, requestCode, dbConnection)) {
				if (this.isAjaxRequest() || requestCode == 1000) {
					this.sendResponse(this.createRequestResponse(secSignSession, requestCode, dbConnection));
				} else {
					if (secSignId == null) {
						Log.error("secsignid name is null. Cannot process request '" + request1 + "'");
						this.sendPlainText(this.buildErrorResponse(403, "secsignid is null"));
						return;
					}
					Log.info("Processing request '" + request1 + "' (request code " + requestCode + ") for SecSign ID '"
							+ secSignId + "' in session '" + secSignSession + "'.");
					if (secSignSession != null) {
						// Check if the client app was using the same SecSign ID as the session

						final String secSignIdFromSession = secSignSession.getLoginIdentifier();
						if (secSignIdFromSession == null) {
							Log.error("Session does not contain any value for SecSign ID");
							this.sendPlainText(this.buildErrorResponse(403,
									ButtonTexts.getText(this.getLanguage(), 50006007)));
							return;
						} else if (!secSignIdFromSession.equalsIgnoreCase(secSignId)) {
							Log.error("SecSign ID from header '" + secSignId + "' does not match sessions SecSign ID '"
									+ secSignIdFromSession + "'.");
							this.sendPlainText(this.buildErrorResponse(403,
									ButtonTexts.getText(this.getLanguage(), 50006008, new String[] { secSignId, secSignIdFromSession })));
							return;
						}
						// Check if secsignid still exists
						if (!this.checkSecSignIdExists(secSignIdFromSession, dbConnection)) {
							Log.error("SecSign ID '" + secSignSession.getSecSignId() + "' could not be found on ID server.");
							this.sendPlainText(this.buildErrorResponseFull(500, "There is no SecSign ID '"
									+ secSignSession.getSecSignId() + "'", -1, secSignSession.getSecSignId()));
							return;
						}

					}

					if (requestId != null && secSignSession != null) {
						final long authSessionId = secSignSession.getAuthSessionId();
						if (authSessionId == 0) {
							Log.error("Session does not contain an authentication session id");
							this.sendPlainText(this.buildErrorResponse(403, "session has no authentication session id"));
							return;
						}

						long headerAuthSessionId = 0;
						try {
							final String headerAuthSessionIdString = this.getFirstParameterValue(new String[] { "authsessionid" });
							headerAuthSessionId = Long.parseLong(headerAuthSessionIdString);
						} catch (Exception e1) {
							Log.error(e1, "Couldnt parse authentication session id from http request header: " + e1.getMessage());
						}
						if (authSessionId != headerAuthSessionId) {
							Log.error("Authentication session id from header does not match sessions authentication session id.");
							this.sendPlainText(
									this.buildErrorResponse(403, "mismatch of authentication session id in header and session"));
							return;
						}
					}

					final Map<String, Object> response = this.dispatchRequest(secSignSession, requestCode, dbConnection);

					if (response != null && response.get("error") != null) {
						this.sendPlainText(this.buildErrorResponse(500, (String) response.get("error")));
					} else {
						this.sendPlainText(this.buildResponse(response));
					}
				}
			}

			ctx.commit(dbConnection);
		} catch (Exception e) {
			Log.error(e);
			Log.error("Rollback SecPKI's data base during a SecSign ID request due to: " + e.getMessage());
			ctx.rollback(dbConnection, e);

			if (this.isAjaxRequest()) {
				if (e instanceof RestException) {
					this.addError(((RestException) e).getMessageText(true, this.getLanguage()));
				} else {
					this.addError(ButtonTexts.getText(this.getLanguage(), 50006001, new String[] { e.getMessage() }));
				}
				if (secSignSession != null && secSignSession.isAuthenticated() && secSignSession.isActive()) {
					this.sendResponse(this.createAuthenticatedResponse(dbConnection));
				} else {
					boolean clearParameter = "viewsharedcontent".equals(this.getFirstParameterValue(new String[] { "request" }));
					if (clearParameter) {
						this.sendResponse(new SharedContentPage((PortalHandler) this, null, false, dbConnection));
					} else {
						this.sendResponse(this.createLogoutResponse(secSignSession, dbConnection));
					}
				}
			} else {
				if (e instanceof RestException) {
					final RestException re = (RestException) e;
					this.sendPlainText(this.buildErrorResponseFull(500, re.getMessageText(true, this.getLanguage()), re.getErrorCode(), re.getErrorEntity()));
				} else {
					this.sendPlainText(this.buildErrorResponse(500, "Error during processing request: " + e.getMessage()));
				}
			}
		} finally {
			ctx.release(dbConnection);
		}
	}

	protected boolean tryHandleRequest(final AbstractServerSession secSignSession, final int requestCode, final Connection con) throws IOException {
		// do nothing in base implementation
		return false;
	}

	public String getGlobalRedirect(final Long orgId, final Connection dbConnection) {
		return this.getGlobalIdpRedirect(orgId, dbConnection);
	}

	public String getGlobalIdpRedirect(final Long orgId, final Connection dbConnection) {
		Log.verbose("Initialize global Identity Provider redirect");
		final RequestContext ctx = RequestContext.getInstance();

		final SamlIdentityProvDao samlDao = new SamlIdentityProvDao(ctx, this.getOrgConfigService());
		SamlIdentityProv samlIDP = null;
		try {
			samlIDP = samlDao.findGlobalIdp(orgId, dbConnection);
		} catch (final ServiceException e) {
			Log.verbose("Could Not Find the Saml Identity Provider configured as global IDP.");
		}
		if (samlIDP != null) {
			if (ctx.getLicense().isSamlIdpEnabled()) {

				Log.verbose("Global redirect with SAML Identity Provider '" + samlIDP.getName() + "'");

				String sharedContentId = this.requestInfo.getTargetPath();
				if (sharedContentId == null || sharedContentId.isEmpty() || sharedContentId.contains("DashboardLogout")) {
					sharedContentId = null;
				}
				String encodedSamlAuthnRequest;
				try {
					encodedSamlAuthnRequest = SamlAuthnRequestBuilder.createEncodedRequest(samlIDP, orgId);
					final String samlRedirectUrl = SamlAuthnRequestBuilder.buildRedirectUrl(encodedSamlAuthnRequest, sharedContentId, orgId,
							samlIDP.getSsoServiceUrl(), samlIDP.getName(), false, null);
					return samlRedirectUrl;
				} catch (IOException | SamlException e) {
					Log.verbose("An Error excepted during generating the encoded SAML Request: " + e);
					return DashboardLoginPaths.getLoginPath();
				}
			} else {
				Log.verbose("SAML IdP is configured for global login, but using SAML IdP is not enabled in the licence.");
				return DashboardLoginPaths.getLoginPath();
			}
		} else {

			Log.verbose("No global SAML Identity Provider found");

			final OidcIdentityProvDao oidcDao = new OidcIdentityProvDao(ctx, this.getOrgConfigService());
			OidcIdentityProv oidcIDP = null;
			try {
				oidcIDP = oidcDao.findGlobalIdp(orgId, dbConnection);
			} catch (final ServiceException e) {
				Log.verbose("Could Not Find the OIDC Identity Provider configured as global IDP.");
			}
			if (oidcIDP != null) {
				if (ctx.getLicense().isOidcIdpEnabled()) {
					final OidcLoginHelper loginHelper = new OidcLoginHelper(this.getOrgConfigService(), oidcIDP.getName(), orgId);

					try {
						Log.verbose("Global redirect with OIDC Identity Provider '" + oidcIDP.getName() + "'");
						final String oidcRedirectUrl = loginHelper.getAuthorizationUrl(dbConnection);
						return oidcRedirectUrl;
					} catch (final OidcException e) {
						Log.error(e, "Could not resolive the Authorization URL of the identity Provider '" + oidcIDP.getName() + "'.");
					}
				} else {
					Log.verbose("OIDC IdP is configured for global login, but using OIDC IdP is not enabled in the licence.");
					return DashboardLoginPaths.getLoginPath();
				}
			}
			Log.verbose("No global OIDC Identity Provider found");
		}
		return null;
	}

	protected boolean redirectToGlobalIdp(final Long orgId, final Connection dbConnection) {
		Log.verbose("Check if IDP global Login is enabled.");
		final RequestParams httpRequestParams = this.getRequest();
		Long compareOrgId = orgId;
		if (null == orgId) {
			compareOrgId = this.getOrgId();
		}

		final String oidcRedirect = this.getGlobalIdpRedirect(compareOrgId, dbConnection);

		if (oidcRedirect != null) {
			// Redirect back to the original target path after login
			final String targetPath = httpRequestParams.getTargetPath();
			final ResultItem targetPathCookie = new ResultItem("secsign-target-path", targetPath);
			final List<ResultItem> cookies = new LinkedList<>();
			cookies.add(targetPathCookie);
			try {
				this.sendRedirect(oidcRedirect, 303, cookies);
				return true;
			} catch (final IOException e) {
				Log.error(e, "Could not Redirect to the Identity Provider and the Authorization URL: " + oidcRedirect);
			}
		}

		return false;
	}

	protected TemplatePage createRequestResponse(final AbstractServerSession session, final int requestCode, final Connection con) throws RestException {
		switch (requestCode) {
		case 1000:
			if (session != null && session.isActive()) {
				if (session.isAuthenticated()) {
					return this.createAuthenticatedResponse(con);
				}
			}
			return this.createLoginResponse(con);
		}
		return this.createLogoutResponse(session, con);
	}

	protected Map<String, Object> dispatchRequest(final AbstractServerSession session, final int requestCode, final Connection con) throws RestException {
		switch (requestCode) {
		case 4000:
			return this.processLogoutRequest(session, con);
		case 10001:
			return this.processAuthStartRequest(con);
		case 10002:
			return this.processAuthStateRequest(session, con);
		case 10003:
			return this.processAuthCancelRequest(session, con);
		}
		return null;
	}

	private final Map<String, Object> processLogoutRequest(final AbstractServerSession secSignSession, final Connection con) {
		this.createLogoutResponse(secSignSession, con);
		final Map<String, Object> response = Collections.emptyMap(); // Return empty map
		return response;
	}

	/**
	 * Renders the generic error page and sends it with status <code>500/Internal Server Error</code>.<br>
	 * If a <code>message</code> is given, it is added to the error queue.
	 *
	 * @param message optional error message to add to the error queue.
	 */
	protected void sendErrorPage(final String message) {
		if (StringUtils.isNotEmpty(message)) {
			this.addError(message);
		}
		final TemplatePage serverErrorPage = DashboardLoginPaths.createDefaultErrorHandler(this);
		this.sendBuilderResponseWithCode(500, serverErrorPage.getContent());
	}

	/**
	 * Build the authorization URL for an OIDC authorization code request of a client
	 *
	 * @param oidcSession
	 * @param dbConnection
	 * @return
	 * @throws OAuthException
	 */
	public String buildOidcRedirectUrl(final OidcSessionData oidcSession, final Connection dbConnection) throws OAuthException {
		final String state = oidcSession.getState();
		final OidcClient oidcClient = oidcSession.getOidcClient();
		final String externalGUID = oidcSession.getExternalGuid();
		final String userNameValue = oidcSession.getUserNameValue();
		final String ghostSecSignId = oidcSession.getLoginIdentifier();

		Log.verbose("Check permissions of SecSignID '" + ghostSecSignId + "' to generate an OAuth authorization code.");
		OidcClientUserGroupDao oidcClientUserGroupDAO = new OidcClientUserGroupDao(RequestContext.getInstance(), getOrgConfigService());
		try {
			if (!oidcClientUserGroupDAO.isAllowed(oidcClient.getId().longValue(), ghostSecSignId, oidcSession.getOrgId(), dbConnection)) {
				throw new OAuthException("The SecSign ID '" + ghostSecSignId + "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 3);
			}
		} catch (ServiceException e) {
			throw new OAuthException("Could not check in the database if the SecSign ID '" + ghostSecSignId + "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 3);
		}

		final SessionData shareSessionData = oidcSession.getAuthSession();
		final Boolean sharedFile = shareSessionData == null ? null : Boolean.valueOf(shareSessionData.isSharedContent());
		final OAuthSession oauthSession = JwtConfig.getInstance().createSession(ghostSecSignId, externalGUID, userNameValue, oidcClient, sharedFile, oidcSession.getExtLdapDirId());
		JwtConfig.getInstance().getGrant(oauthSession.getAuthCode().getValue()).nonce = oidcSession.getNonce();

		String authRedirectUrl = oidcClient.getRedirectUri();
		if (authRedirectUrl.indexOf('?') > 0) {
			authRedirectUrl += '&';
		} else {
			authRedirectUrl += '?';
		}
		authRedirectUrl += "code=" + oauthSession.getAuthorizationCode().getValue();

		if (null != state) {
			authRedirectUrl += "&state=" + StringUtils.urlEncode(state);
		}
		Log.info("SecSign ID with the external GUID " + externalGUID + " has authenticated. Redirecting the browser to '" + authRedirectUrl + "' as specified in the OpenID Connect Authorize request.");
		return authRedirectUrl;
	}

	/**
	 * Starts an authentication session for the SecSign ID account to authenticate.<br>
	 * Returns the {@link SessionData} object describing the authentication session for the given user.
	 *
	 * @param secSignId The SecSign ID (either as original ID or alias).
	 * @param serviceName Name of the service to be displayed on the users mobile when contacting for authentication.
	 * @param serviceAddress Address (either IP or hostname) of the service to be displayed on the users mobile when contacting for authentication.
	 * @param apiMethod The method of communication of the service through which the authentication session was triggered.
	 * @param pluginName
	 * @param showAccessPass Set to <code>true</code> to enable access pass for this session.
	 * @param enforceTouchid Set to <code>true</code> to enforce touchId on mobile for this session.
	 * @param connection Database connection to be used.
	 * @return Response object containing information on authentication state, icondata and also the secsignid from an alias.
	 *
	 * @throws RestException May occur for any runtime exception to indicate a problem in processing the request.
	 */
	public SessionData createAuthSession(String secSignId, final String serviceName, final String serviceAddress, final String apiMethod, final String pluginName,
			final boolean showAccessPass, final boolean enforceTouchid, final boolean allowOfflineAuth, final AuthOptions authOptions, final int sessionRole,
			final List<String> encryptedAttachments, final List<TwoFactorAction> twoFactorActions,
			final Connection connection) throws RestException {
		final RequestParams request = this.getRequest();

		// the secsignid is stored with trimmed whitespaces and lowercase.
		String tmpSecSignId = secSignId;
		if (tmpSecSignId != null) {
			tmpSecSignId = tmpSecSignId.trim().toLowerCase();
		}
		//
		// 1) get auth session details
		//
		final OrgAccessService orgService = this.getAuthService();
		final InetAddress clientAddress = this.getClientAddress();
		InetAddress remoteAddress = this.getRemoteAddress();
		if ("SecSignIDApi_JS".equals(apiMethod)) {
			remoteAddress = this.getForwardedAddress();
		}
		AuthSession response;
		try {
			// startAuthSession call
			response = orgService.createAccount(tmpSecSignId, this.getOrgId(), request.getUserAgent(), clientAddress, serviceName, serviceAddress, remoteAddress,
					apiMethod, pluginName, showAccessPass, enforceTouchid, allowOfflineAuth, authOptions, sessionRole, encryptedAttachments, twoFactorActions,
					connection);

		} catch (final SeltaToException e) {
			// mobil auth business error
			Log.error("SecSignID connection mobil auth error during processing request for secsignid=" + tmpSecSignId + ": " + e.getMessage());
			Log.error(e);

			int errorCode = 9000000;
			String[] params = null;
			switch (e.getStatusCode()) {
			case 2:
				errorCode = 2000000;
				params = new String[] { tmpSecSignId };
				break;
			case 9:
				errorCode = 2000009;
				break;
			case 11:
				errorCode = 2000007;
				break;
			case 18:
				errorCode = 2000008;
				break;
			case 19:
				errorCode = 2100000;
				break;
			case 22:
				errorCode = 2000006;
				break;
			case 37:
				errorCode = 2000010;
				params = new String[] { tmpSecSignId, serviceName };
				break;
			default:
				errorCode = 9000000;
			}
			throw new RestException("Could not create authentication session for " + tmpSecSignId, errorCode, params, e);

		} catch (final Exception e) {
			Log.error("SecSignID connection mobil auth error during processing request for secsignid=" + tmpSecSignId + ": " + e.getMessage());
			Log.error(e);
			throw new RestException("Could not create authentication session for " + tmpSecSignId, 500, e);
		}

		// validate response
		if (response.hasError()) {
			final String message = response.getErrorMessage();
			Log.error(message);
			throw new RestException(message, 2000006);
		} else {
			return response.getSessionData();
		}
	}

	/**
	 * Generates a new server session or updates an existing server session. The server session is used for communication with the SecSign Server.<p>
	 *
	 * At least the SecSign ID of the account and the service name must be set.
	 *
	 * @param existingSession If not <code>null</code> this parameter is used as new server session
	 * @param secSignId Either the original SecSign ID or an alias of the target SecSign ID.
	 * @param serviceName Name of the service to be displayed on the users mobile when contacting for authentication.
	 * @param serviceAddress Address (either IP or hostname) of the service to be displayed on the users mobile when contacting for authentication.
	 * @param apiMethod The method of communication of the service through which the authentication session was triggered.
	 * @param showAccessPass Set to <code>true</code> to enable access pass for this session.
	 * @param enforceTouchId Set to <code>true</code> to enforce touchId on mobile for this session.
	 */
	public AbstractServerSession startAuthSession(final AbstractServerSession existingSession, final String secSignId, final String serviceName,
			final String serviceAddress, final String apiMethod, final String pluginName,
			final boolean showAccessPass, final boolean enforceTouchId, final Connection connection) throws RestException {
		final SessionData authSession = this.createAuthSession(secSignId, serviceName, serviceAddress, apiMethod, pluginName, showAccessPass, enforceTouchId,
				false, null, 0, null, null, connection);
		Log.info("Got authentication session '" + authSession.getId() + " which will expire at " + authSession.getExpiration() + ".");
		int sessionRole = 1;
		if (existingSession != null) {
			sessionRole = existingSession.getSessionType();
		} else if (SecSignIdServer.usesLongPolling()) {
			sessionRole = 4;
		}
		final AbstractServerSession serverSession = this.getOrCreateSession(existingSession, secSignId, sessionRole, true);
		serverSession.setAuthSession(authSession);

		if (authSession.getIconData() == null) {
			Log.error("No icon data could be found. the authentication session with ID " + authSession.getId()
					+ " is invalid and will be suspended. the user cannot authenticate the auth session.");

			// cancel the authentication session
			if (serverSession.getAuthSession() != null) {
				try {
					// cancel existing session
					this.getAuthService().validateSession(serverSession.getAuthSessionId(), this.getForwardedAddress(), apiMethod, this.getOrgId(), connection);
				} catch (final SeltaToException e) {
					Log.error("Cannot cancel authentication of existing session for '" + serverSession.getSecSignId()
							+ "'. Cancel authentication session anyway.");
					Log.error(e);
					throw new RestException(e.getMessage(), 2000002, e);
				}
			} else {
				Log.error("Session '" + serverSession.getSessionId() + "' does not own an authentication session");
			}
		}
		return serverSession;
	}

	protected Map<String, Object> processAuthStartRequest(final Connection con) throws RestException {
		final RequestParams request = this.getRequest();
		String tmpSecSignId = request.getParameter("secsignid");
		if (tmpSecSignId != null) {
			tmpSecSignId = tmpSecSignId.trim().toLowerCase();
		}

		final Map<String, Object> response = new HashMap<>();
		try {
			// get request parameters (serverName and serverAddress can be null)
			String serviceName = request.getParameter("servicename");
			if (serviceName == null) {
				serviceName = "SecSign ID Server";
			}
			String serviceAddress = request.getParameter("serviceaddress");
			if (serviceAddress == null) {
				serviceAddress = "";
			}
			final String apiMethod = request.getParameter("apimethod");
			final String pluginName = request.getParameter("pluginname");
			boolean showAccessPass = true;
			boolean enforceTouchId = true;

			// in case parameter is there -> use it to set show access pass option
			final String showAccessPassString = request.getParameter("showaccesspass");
			if (showAccessPassString != null) {
				showAccessPass = Boolean.parseBoolean(showAccessPassString);
			}

			// start authentication session
			final AbstractServerSession guestSession = this.startAuthSession(null, tmpSecSignId, serviceName, serviceAddress, apiMethod, pluginName,
					showAccessPass, enforceTouchId, con);
			final SessionData authSession = guestSession.getAuthSession();

			// prepare response
			final byte[] tmpIconData = authSession.getIconData();
			final byte[] tmpEncodedIconData = Base64Codec.encode(tmpIconData, false);
			final String tmpIconDataString = new String(tmpEncodedIconData, StandardCharsets.UTF_8);
			response.put("secsignid", tmpSecSignId);
			response.put("servicename", serviceName);
			response.put("serviceaddress", serviceAddress);
			response.put("authsessionid", authSession.getId());
			response.put("authsessionstate", authSession.getState());
			response.put("authsessionicondata", tmpIconDataString);
			response.put("requestid", guestSession.getSessionId());
			response.put("idserverurl", RequestContext.getInstance().getIdServerRegistry().getUrl(authSession.getServerId()).toString());
		} catch (final RestException e) {
			Log.error("SecSignID connection mobil auth error during processing request for secsignid=" + tmpSecSignId + ": " + e.getMessage());
			if (e.getErrorCode() == 2000006) {
				response.put("error", e.getMessageText(true, this.getLanguage()));
			} else {
				Log.error(e);
				throw e;
			}
		} catch (final Exception e) {
			Log.error("SecSignID connection mobil auth error during processing request for secsignid=" + tmpSecSignId + ": " + e.getMessage());
			Log.error(e);
			throw new RestException(e.getMessage(), e);
		}

		// return response
		return response;
	}

	protected Map<String, Object> processAuthStateRequest(final AbstractServerSession session, final Connection connection) throws RestException {
		final Map<String, Object> response = new HashMap<>();

		// retrieve session details from request header
		if (session == null) {
			response.put("error", "session is null. Therefore the request 'ReqGetAuthSessionState' cannot be processed.");
			return response;
		}
		final String tmpSecSignId = session.getLoginIdentifier();
		final long tmpAuthSessionId = session.getAuthSessionId();

		// get auth session state
		try {
			Log.info("Retrieving the state of the authentication session '" + tmpAuthSessionId + "' of SecSign ID '"
					+ tmpSecSignId + "'.");

			final SessionState stateResult = this.getAuthService().loadRecord(tmpAuthSessionId, session.getOrgId());

			final int authState = stateResult.getState();
			Log.info("Authentication session '" + tmpAuthSessionId + " has state " + SessionState.getName(authState) + " (" + authState + ").");
			boolean cancelSession = false;
			String message = null;
			switch (authState) {
			case 2:
			case 8:
				if (!session.isAuthenticated()) {
					// if session is not authenticated -> set state to logged out to stop
					// auth state request and give a correct logout response to the client
					session.expireSession();
				}
				message = "Auth session is expired";
				break;
			case 3:
				final String requestedSignId = stateResult.getSecSignId();
				if (null != requestedSignId) {
					Log.info("The actual user name of the SecSign ID alias '" + tmpSecSignId + "' is '" + requestedSignId + "'.");
					session.getAuthSession().setSecSignId(requestedSignId);
				}
				response.put("secsignid", requestedSignId);
				break;
			// should logout when user denies access pass
			case 4:
				cancelSession = true;
				message = "You have denied the access pass.";
				break;
			case 5:
				cancelSession = true;
				message = "The SecSign ID Server has retracted the access pass for security reasons.";
				break;
			case 6:
				cancelSession = true;
				message = "Session was canceled.";
				break;
			}

			// if session should be canceled -> do it
			if (cancelSession && !session.isAuthenticated()) {
				session.endSession();
			}

			// set result
			response.put("authsessionid", tmpAuthSessionId);
			response.put("authsessionstate", authState);
			if (message != null) {
				response.put("message", message);
			}

			Log.info("The state of the authentication session '" + tmpAuthSessionId + "' of '" + tmpSecSignId + "' is " + SessionState.getName(authState)
					+ " (authSessionState=" + authState + ")");
		} catch (final Exception e) {
			final String message1 = "Could not get the authentication session state for secsignid '" + tmpSecSignId + "': " + e.getMessage();
			Log.error(message1);
			Log.error(e);
			throw new RestException("Could not get the authentication session state", 2000004, e);
		}
		return response;
	}

	protected Map<String, Object> processAuthCancelRequest(final AbstractServerSession session, final Connection connection) throws RestException {
		final Map<String, Object> response = new HashMap<>();

		// retrieve session details from request header
		if (session == null) {
			response.put("error", "session is null. Therefore the request 'ReqCancelAuthSession' cannot be processed.");
			return response;
		}
		final long tmpAuthSessionId = session.getAuthSessionId();
		final String tmpSecSignId = session.getLoginIdentifier();
		final RequestParams request = this.getRequest();
		final String tmpPluginName = request.getParameter("apimethod");

		// cancel authentication session
		try {
			Log.info("Canceling the authentication session '" + tmpAuthSessionId + "' of SecSignID '" + tmpSecSignId
					+ "'.");

			final OrgAccessService orgService = this.getAuthService();
			int state = 0;
			try {
				final SessionState stateResult = orgService.loadRecord(tmpAuthSessionId, session.getOrgId());
				state = stateResult.getState();
				Log.info("Got session state " + state + " before canceling");
			} catch (final Exception e) {
				Log.info("Error checking state of auth session before canceling: " + e.getMessage());
			}

			// cancel a still pending auth request before ending the session
			if (state == 1 || state == 7) {
				orgService.validateSession(tmpAuthSessionId, this.getForwardedAddress(), tmpPluginName, session.getOrgId(), connection);
			}

			// Cancel Session
			session.endSession();

			// set response
			response.put("authsessionid", tmpAuthSessionId);
			response.put("authsessionstate", 6);
		} catch (final Exception e) {
			final String message = "Could not process the authentication session cancelation for secsignid=" + tmpSecSignId + ": " + e.getMessage();
			Log.error(message);
			Log.error(e);
			throw new RestException("Cannot cancel the authentication session", 2000002, e);
		}

		// return response
		return response;
	}

	protected void sendResponse(final TemplatePage page) {
		if (page != null) {
			final Binary binary = page.getBinary();
			if (null != binary) {
				this.sendBinaryResponse(binary);
			} else {
				this.sendBuilderResponse(page.getContent());
			}
		} else {
			this.sendPlainText("");
		}
	}

	protected void sendBinaryResponse(final Binary binary) {
		this.writeResponse(200, binary, false, true, !this.getRequest().isCompressionDisabled());
		binary.dispose();
	}

	/**
	 * Sends the web server's file of that path (custom layout, disk, JAR).
	 *
	 * @return false if there is no such file and it is not required
	 */
	protected boolean sendFileResource(final String path, final boolean mustBeCached, final boolean requiresAuthentication, final boolean compressed,
			final boolean required) throws IOException {
		final HttpResponse file = SecSignIdServer.loadResource(path, this.getEffectiveOrgId(), required);
		if (file == null) {
			return false;
		}
		this.writeResponse(200, file, mustBeCached, requiresAuthentication, compressed);
		return true;
	}

	/**
	 * Loads and sends a static resource of the web application like documentation or a Javascript file.
	 */
	private final void serveStaticResource() {
		final RequestContext ctx = RequestContext.getInstance();
		Connection con = null;

		final String pageName = this.target.getPath();
		try {
			con = ctx.getDatabase("secpkidb").getConnection();
			con.setAutoCommit(false);

			TemplatePage page;
			if (pageName.endsWith(".js")) {
				page = new LoginTemplatePage(this, pageName, con);
			} else if (pageName.endsWith(".css")) {
				page = new StylesheetPage(this, pageName, con);
			} else {
				if (SecSignIdServer.usesLongPolling()) {
					page = new PortalLoginPage((PortalHandler) this, con);
				} else {
					page = new AdminPage(this, pageName, con);
				}
			}
			con.commit();

			final boolean mustBeCached = page.isCacheable();
			final boolean requiresAuthentication = true;
			final boolean compressed = false;
			Binary binary;
			if (page.getBinary() != null) {
				binary = page.getBinary();
			} else {
				final byte[] content = page.getContent().toString().getBytes(this.getCharset());
				binary = new Binary(content, null, pageName);
			}
			this.writeResponse(200, binary, mustBeCached, requiresAuthentication, compressed);
		} catch (final Exception e) {
			Log.error("SecSign ID Server could not encode the response: " + e.getMessage());
			Log.error(e);
			if (con != null) {
				try {
					ctx.getTransactionManager().rollback(con, e);
				} catch (final SQLException e1) {
					Log.error(e1);
					Log.error("Rollback SecPKI's data base during an OpenID Connect Identity Broker request failed due to: " + e1.getMessage());
				}
			}
			this.sendError(404, "SecSign ID Server could not process the resource '" + pageName + "'", null, false);
		} finally {
			ctx.getDatabase("secpkidb").release(con);
		}
	}

	public TemplatePage createLogoutResponse(final AbstractServerSession session, final Connection con) {
		TemplatePage responsePage;
		if (session != null) {
			final String secSignId = session.getSecSignIdName();
			final String sessionID = session.getSessionId();
			session.endSession();

			Log.info("Logged out SecSign ID '" + secSignId + "'. Ended session '" + sessionID + "'."
					+ (this.hasErrors() ? " message=" + this.peekError() : ""));
		}
		responsePage = this.createLoginResponse(con);
		return responsePage;
	}

	protected String buildErrorResponse(final int errorCode, final String message) {
		return this.buildErrorResponseFull(errorCode, message, -1, null);
	}

	protected String buildErrorResponse(final int errorCode, final String message, final int extcode) {
		return this.buildErrorResponseFull(errorCode, message, extcode, null);
	}

	protected String buildErrorResponseFull(final int errorCode, final String message, final int extcode, final Object errorEntity) {
		final Map<String, Object> errorData = new HashMap<>(3);
		errorData.put("error", errorCode);
		errorData.put("errormsg", message);
		errorData.put("errorcode", extcode);
		errorData.put("errorentity", errorEntity);

		return this.buildResponse(errorData);
	}

	protected String buildResponse(final Map<String, Object> data) {
		try {
			return this.buildResponseBody(data, 0);
		} catch (OutOfMemoryError ex) {
			Log.error("Cannot build response: " + ex.getMessage());
			Log.error(ex);
			return "";
		}
	}

	private final String buildResponseBody(final Map<String, Object> data, final int indent) {
		final StringBuilder builder = new StringBuilder();

		boolean xml = this.isXmlResponse();
		final boolean json = this.isJsonResponse();
		final boolean text = this.isPlainTextResponse();

		// XML is default format if no other could be returned
		if (!text && !json && !xml) {
			xml = true;
		}

		if (json) {
			// check for a list object
			if (data != null && data.size() == 1) {
				final Map.Entry<String, Object> entry = data.entrySet().iterator().next();
				if ((entry.getKey().equals("_list")) && (entry.getValue() instanceof List<?>)) {
					return JsonUtil.toJson((List<Object>) entry.getValue());
				}
			}
			return JsonUtil.toJson(data == null ? new HashMap<String, Object>() : data);
		}

		String rootName = "response";

		final StringBuilder indentBuilder = new StringBuilder();
		for (int i = 0; i < indent; ++i) {
			indentBuilder.append("    ");
		}

		if (xml && indent == 0) {
			builder.append("<?xml version=\"1.0\" encoding=\"" + this.getCharset() + "\"?>\r\n");
			builder.append("<" + rootName + ">\r\n");
		}

		if (data != null) {
			final Iterator<String> keyIterator = data.keySet().iterator();
			while (keyIterator.hasNext()) {
				final String key = keyIterator.next();
				Object value = data.get(key);

				// unpack object values from number or boolean
				if ((value instanceof Number) || (value instanceof Boolean)) {
					value = String.valueOf(value);
				}

				// unpack date values
				if (value instanceof Date) {
					value = String.valueOf(((Date) value).getTime());
				}

				// encode binary objects:
				if (value instanceof byte[]) {
					final byte[] binaryContent = (byte[]) value;
					final byte[] encodedContent = Base64Codec.encode(binaryContent, false);
					value = new String(encodedContent, StandardCharsets.UTF_8);
				}

				if (value instanceof Map) {
					final String subContent = this.buildResponseBody((Map<String, Object>) value, indent + 1);
					if (xml) {
						builder.append(indentBuilder).append("<" + key + ">").append("\r\n").append(indentBuilder);
						builder.append(subContent);
						builder.append("\r\n").append(indentBuilder).append("</" + key + ">").append("\r\n");
					} else {
						builder.append(subContent);
					}
				} else if (value instanceof List) {
					final Iterator<Object> listIterator = ((List<Object>) value).iterator();
					while (listIterator.hasNext()) {
						final Object item = listIterator.next();
						if (item instanceof HashMap) {
							final String tmpXmlSubContent = this.buildResponseBody((Map<String, Object>) item, indent + 1);
							if (xml) {
								builder.append("\r\n").append(indentBuilder).append(tmpXmlSubContent).append("\r\n");
							} else {
								builder.append(tmpXmlSubContent);
							}
						} else if (item instanceof String) {
							if (xml) {
								builder.append(indentBuilder).append("<" + key + ">").append(StringUtils.escapeXml((String) item)).append("</" + key + ">")
										.append("\r\n");
							} else if (text) {
								builder.append(key).append("=").append((String) item);
							}
						}

						if (listIterator.hasNext() && text) {
							builder.append("&");
						}
					}
				} else {
					if ((null == value) || (value instanceof String)) {
						String sValue;

						if (null != value) {
							sValue = (String) value;
						} else {
							sValue = "";
						}

						if (xml) {
							builder.append(indentBuilder).append("<" + key + ">").append(StringUtils.escapeXml(sValue)).append("</" + key + ">").append("\r\n");
						} else if (text) {
							builder.append(key).append("=").append(sValue);
						}
					}
				}

				if (keyIterator.hasNext()) {
					if (text) {
						builder.append("&");
					}
				}
			}
		}

		if (xml && indent == 0) {
			builder.append("</" + rootName + ">");
		}
		return builder.toString();
	}

	/**
	 * Check if the request has parameter {@code param}
	 *
	 * @param param
	 * @return {@code true} if parameter exists
	 */
	public boolean hasParameter(final String param) {
		final RequestParams requestParams = this.getRequest();

		final JsonObject jsonObject = requestParams.getJson();

		if (jsonObject != null) {
			return jsonObject.has(param);
		} else {
			return requestParams.containsParameter(param);
		}
	}

	/**
	 * Check if the request has all the listed parameters
	 *
	 * @param params
	 * @return {@code true} if all parameters exist
	 */
	public boolean hasAllParameters(final String... params) {
		final RequestParams requestParams = this.getRequest();

		final JsonObject jsonObject = requestParams.getJson();

		if (jsonObject != null) {
			for (final String param : params) {
				if (!jsonObject.has(param)) {
					return false;
				}
			}
			return true;
		} else {
			for (final String param : params) {
				if (!requestParams.containsParameter(param)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Check if the request has any of the listed parameters
	 *
	 * @param params
	 * @return {@code true} if any of the parameter exists
	 */
	public boolean hasAnyParameter(final String... params) {
		final RequestParams requestParams = this.getRequest();

		final JsonObject jsonObject = requestParams.getJson();

		if (jsonObject != null) {
			for (final String param : params) {
				if (jsonObject.has(param)) {
					return true;
				}
			}
		} else {
			for (final String param : params) {
				if (requestParams.containsParameter(param)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first parameter value found from the set of given parameter names.
	 *
	 * @param paramNames parameter names to retrieve the value of.
	 * @return parameter value found or <code>null</code> if no value could be retrieved.
	 */
	@Nullable
	public String getFirstParameterValue(final String... paramNames) {
		final RequestParams requestParams = this.getRequest();

		final JsonObject jsonObject = requestParams.getJson();

		for (final String param : paramNames) {
			String resp = null;
			if (jsonObject != null) {
				resp = StringUtils.trimToNull(jsonObject.getString(param));
			} else {
				resp = StringUtils.trimToNull(requestParams.getParameter(param));
			}
			if (resp != null) {
				return resp;
			}
		}

		return null;
	}

	/**
	 * Gets the array of string parameters mapped to the input named parameter from the JSON request.
	 *
	 * @param param {@link String} the parameter to return values
	 * @return {@link String[]}
	 */
	public String[] getParameterValues(final String param) {
		final RequestParams requestParams = this.getRequest();
		final JsonObject jsonObject = requestParams.getJson();

		if (jsonObject != null) {
			try {
				final JsonArray jsonArray = jsonObject.getArray(param);

				if (jsonArray == null) {
					return null;
				}

				final List<String> arr = jsonArray.toList();
				final String temp[] = new String[arr.size()];
				for (int i = 0; i < arr.size(); i++) {
					temp[i] = arr.get(i);
				}

				return temp;
			} catch (ClassCastException e) {
				final String resp = jsonObject.getString(param);
				if (resp != null) {
					final String temp[] = new String[1];
					temp[0] = resp;

					return temp;
				}
				return null;
			}
		}

		return null;
	}

	/**
	 * Return a single value from a comma separate list of a given parameter.
	 *
	 * @param param
	 * @param position
	 * @return
	 */
	public String getCommaSeparatedPart(final String param, final int position) {
		final String array = this.getFirstParameterValue(new String[] { param });
		if (null == array) {
			return null;
		} else if (position < 0) {
			return array;
		}

		final String[] elements = StringUtils.split(array, ',', false);
		if (elements == null || position >= elements.length) {
			return null;
		}
		final String element = StringUtils.trimToNull(elements[position]);

		return element;
	}

	/**
	 * Returns an url to go to after login.<br>
	 * The url comes from the redirect parameter of the request and is sanitized before it is returned.
	 *
	 * @return
	 */
	public String getRedirectUrl() {
		/* -- sanitize redirect from browser - leave only path, unparsed */
		final String redirect = this.getFirstParameterValue(new String[] { "redirect" });

		if ((redirect == null) || (redirect.isEmpty())) {
			return null;
		}

		String redirect1 = "";

		String decoded = null;
		try {
			decoded = StringUtils.urlDecode(redirect);
		} catch (final Exception e) {
			Log.error("Could not decode redirect parameter: " + e.getMessage());
			Log.error(e);
			return null;
		}
		if ((decoded != null) && (!decoded.isEmpty())) {
			redirect1 = decoded;
		} else {
			return null;
		}

		try {
			redirect1 = redirect1.replaceAll("\\.\\.\\/", "");
		}// path traversal
		catch (final Exception e) {
			Log.error("Error occured during path traversal collapsing for redirect parameter: " + e.getMessage());
			Log.error(e);
			return null;
		}
		redirect1 = redirect1.replaceAll("[\"\'<>{}]", "");

		return redirect1;
	}

	public String buildLoginRedirect(final SecSignID secSignID, final boolean forceLogout, final AbstractServerSession session,
			final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
		Long userid = null;
		if (secSignID != null) {
			userid = secSignID.getUserIdId();
		}
		String redirect = this.buildRedirectUrl(userid, session, ctx, con);

		if (forceLogout && session instanceof OidcSessionData) {
			final OidcSessionData oidcSession = (OidcSessionData) session;
			if (secSignID != null) {
				// Link the SecSign ID with the OIDC session
				Log.verbose("Setting the SecSign ID of the prepared OIDC session for local password login to " + secSignID.getSecSignIdName());
				oidcSession.setSecSignId(secSignID.getSecSignIdName());
			}
			String authRedirectUrl;
			try {
				authRedirectUrl = this.buildOidcRedirectUrl(oidcSession, con);
				redirect = authRedirectUrl;
			} catch (OAuthException e) {
				Log.error(e);
				throw new ServiceException("Could not return the OAuth token to the browser: " + e.getMessage());
			}
		}

		final String redirectParameter = this.getRedirectUrl();
		if (redirectParameter != null) {
			final String orgBaseUrl = OrgConfigService.getBaseUrl(this.getOrgId());
			String validredirect = redirectParameter;
			if (!validredirect.startsWith("/")) {
				validredirect = "/" + redirectParameter;
			}
			redirect = orgBaseUrl + validredirect;
		}
		return redirect;
	}

	private final String buildRedirectUrl(final Long userId, final AbstractServerSession session, final RequestContext ctx, final Connection connection)
			throws SQLException, ServiceException {

		String redirect = null;

		// default landing page
		redirect = "/";

		// override with page from identity provider configuration

		if (session instanceof OidcExternalUserResource) {
			final OidcIdentityProv idp = ((OidcExternalUserResource) session).getIdentityProv();
			if (idp != null && StringUtils.isNotEmpty(idp.getUrlAfterLogin())) {
				redirect = idp.getUrlAfterLogin();
			}
		} else if ((session != null) && (session.getExtLdapDirId() != null)) {
			final ExtLdapDir idp = session.getExtLdapDir();
			if (idp != null && StringUtils.isNotEmpty(idp.getUrlAfterLogin())) {
				redirect = idp.getUrlAfterLogin();
			}
		}

		// override redirect with attribute from user's group if applicable

		if (userId != null) {
			final UserGroupAttributeService userGroupAttributeService = new UserGroupAttributeService(ctx, this.getOrgConfigService());
			final List<UserGroupAttribute> attrs = userGroupAttributeService.findAttributes(userId, "UrlAfterLogin", connection);
			if (!attrs.isEmpty()) {
				if (attrs.size() == 1) {
					final String value = attrs.get(0).getAttributeValue();
					if (StringUtils.isNotEmpty(value)) {
						redirect = value;
					}
				} else {
					Log.verbose("The user is member of multiple usergroups which have set the user group attribute 'UrlAfterLogin'.");
				}
			}
		}

		Long redirectOrgId = this.getOrgId();
		if (session != null) {
			redirectOrgId = session.getOrgId();
		}

		if ("/rest/signatureportal/v1/ui/Dashboard".equals(redirect)) {
			try {
				final WorkflowConfLoader workflowConfLoader = new WorkflowConfLoader(ctx, this.getOrgConfigService());
				final boolean workflowEnabled = BooleanUtils.isTrue(workflowConfLoader.loadByOrgId(redirectOrgId, connection).getUiWorkflowEnabled());
				if (workflowEnabled) {
					redirect = "/rest/signatureportal/v1/ui/Dashboard/Signer";
				}
			} catch (ServiceException | SQLException e) {
				Log.error(e);
			}
		}

		// override redirect with session parameter
		final String redirectParameter = this.getRedirectUrl();
		if (redirectParameter != null) {

			final String orgBaseUrl = OrgConfigService.getBaseUrl(redirectOrgId);
			String validredirect = redirectParameter;
			if (!validredirect.startsWith("/")) {
				validredirect = "/" + redirectParameter;
			}
			redirect = orgBaseUrl + validredirect;
		}

		return redirect;
	}

	protected void sendBuilderResponse(final StringBuilder content) {
		this.sendBuilderResponseWithCode(200, content);
	}

	protected void sendBuilderResponseWithCode(final int errorcode, final StringBuilder content) {
		final byte[] bytes;
		if (content == null) {
			bytes = new byte[0];
		} else {
			bytes = content.toString().getBytes(this.getCharset());
		}
		this.sendBytesResponse(errorcode, bytes);
	}

	protected void sendPlainText(final String content) {
		this.sendTextWithCode(200, content);
	}

	protected void sendTextWithCode(final int errorCode, final String content) {
		final byte[] bytes;
		if (content == null) {
			bytes = new byte[0];
		} else {
			bytes = content.getBytes(this.getCharset());
		}
		this.sendBytesResponse(errorCode, bytes);
	}

	protected void sendBytesResponse(final int errorCode, final byte[] bytes) {
		final boolean mustBeCached = false;
		final boolean requiresAuthentication = true;
		final boolean compressed = false;

		final boolean xml = this.isXmlResponse();
		final boolean json = this.isJsonResponse();
		final boolean text = this.isPlainTextResponse();
		final boolean samlMetadata = this.target.isSamlMetadata();
		final boolean gzipMobile = this.isGzipResponse();
		final boolean javaSer = this.isSerializedResponse();
		final boolean soap = this.isSoapResponse();
		final Binary binary = new Binary(bytes, null, null);
		// this sets the proper MIME type and MIME sub type.
		if (xml) {
			if ("text/xml".equals(this.requestInfo.getAccept())) {
				binary.setMimeType("text/xml");
			} else {
				binary.setMimeType("application/xml");
			}
		} else if (json) {
			binary.setMimeType("application/json");
		} else if (text) {
			binary.setMimeType("text/plain");
		} else if (samlMetadata) {
			binary.setMimeType("application/samlmetadata+xml");
		} else if (gzipMobile) {
			binary.setMimeType("application/gzip;secsignmobile=v1");
		} else if (javaSer) {
			binary.setMimeType("application/java-serialized-object");
		} else if (soap) {
			binary.setMimeType("application/soap+xml");
		} else {
			binary.setMimeType("text/html");
		}
		this.writeResponse(errorCode, binary, mustBeCached, requiresAuthentication, compressed);
	}

	@Override
	@NotNull
	protected List<ResultItem> getResponseHeaders() {
		final List<ResultItem> cookies = super.getResponseHeaders();
		cookies.addAll(this.getSessionCookies());
		cookies.addAll(this.cookies.values());
		final ResultItem userCookie = this.getUserCookie();
		if (userCookie != null && !cookies.contains(BaseSession.USER_COOKIE)) {
			cookies.add(userCookie);
		}
		return cookies;
	}

	/**
	 * Get the user cookie
	 *
	 * @return
	 */
	private final ResultItem getUserCookie() {
		String value = "";
		final String cookieName = "secsign-server-usr";

		final AbstractServerSession activeSession = this.getActiveSession(this.getSessionToken("secsign-server-session-id"), false);

		if (activeSession != null) {
			value = activeSession.getUserCookieValue();
		}

		if (StringUtils.isEmpty(value)) {
			value = this.getRequest().getCookie(cookieName);
		}

		if (StringUtils.isNotEmpty(value)) {
			return new ResultItem(cookieName, value);
		}

		return null;
	}

	/** The web server that answers this request. */
	public WebServer getServerContext() {
		return this.<WebServerConnection>getServerConnection().getServer();
	}

	/** The connection's data-access settings (organisation, current user) for the DAOs, under each name its callers use. */
	public DaoSettings getDaoSettings() {
		return this.<WebServerConnection>getServerConnection();
	}

	public DaoSettings getUserData() {
		return this.getDaoSettings();
	}

	public DaoSettings getConnectionProvider() {
		return this.getDaoSettings();
	}

	public DaoSettings getOrgConfigService() {
		return this.getDaoSettings();
	}

	/**
	 * Returns the OrgId from OrgConfig.
	 *
	 * @return
	 */
	protected Long getOrgIdFromConfig() {
		return this.<WebServerConnection>getServerConnection().getOrgId();
	}

	/**
	 * Returns number of certificate user in system - this value is cached for later usage.
	 *
	 * @param dbConnection Database connection to use.
	 * @return Count of user certificates
	 */
	public long getCertificateUserCount(final Connection dbConnection) {
		final Optional<Long> certificateUserCount = SecSignWebHandler.statisticsCache.get("numberOfCertificateUserInSystem");
		if (certificateUserCount.isPresent()) {
			final Long value = certificateUserCount.get();
			if ((value != null) && (value > 0)) {
				return value.longValue();
			}
		}
		long certUserCount = 0;
		final CertificateDao certificateDao = new CertificateDao(RequestContext.getInstance(), this.getOrgConfigService());
		try {
			final UserCertificate certificateTemplate = new UserCertificate();
			certUserCount = certificateDao.count(certificateTemplate, dbConnection);
		} catch (final Exception ex) {
			Log.error(ex);
			this.addError(ex.getMessage());
		}
		SecSignWebHandler.statisticsCache.put("numberOfCertificateUserInSystem", Long.valueOf(certUserCount));
		return certUserCount;
	}

	/**
	 * Returns number of SecSign ID user in system - this value is cached for later usage.
	 *
	 * @param dbConnection Database connection to use.
	 * @return Count of SecSign IDs
	 */
	public long getSecSignIdCount(final Connection dbConnection) {
		final Optional<Long> certificateUserCount = SecSignWebHandler.statisticsCache.get("numberOfSecSignIDsInSystem");
		if (certificateUserCount.isPresent()) {
			final Long value = certificateUserCount.get();
			if ((value != null) && (value > 0)) {
				return value.longValue();
			}
		}
		long userCount = 0;

		final SecSignIdDao userDao = new SecSignIdDao(RequestContext.getInstance(), this.getOrgConfigService());
		try {
			final SecSignID template = new SecSignID();
			userCount = userDao.count(template, dbConnection);
		} catch (final Exception ex) {
			Log.error(ex);
			this.addError(ex.getMessage());
		}
		SecSignWebHandler.statisticsCache.put("numberOfSecSignIDsInSystem", Long.valueOf(userCount));
		return userCount;
	}

	/**
	 * Returns number of active SecSign ID users in system - this value is cached for later usage.
	 *
	 * @param dbConnection Database connection to use.
	 * @return Count of active SecSign ID users
	 * @throws RestException Thrown if the number of SecSign ID user could not be retrieved.
	 */
	public long getActiveSecSignIdCount(final Connection dbConnection) throws RestException {
		final String cacheKey = "numberOfActiveSecSignIDsInSystem" + this.getOrgIdFromConfig();
		final Optional<Long> userCount = SecSignWebHandler.statisticsCache.get(cacheKey);
		if (userCount.isPresent()) {
			final Long value = userCount.get();
			if ((value != null) && (value > 2)) {
				return value.longValue();
			}
		}
		final SecSignIdQuery secSignIdQry = new SecSignIdQuery(RequestContext.getInstance(), this.getOrgConfigService());
		long secSignIdCount;
		try {
			final AllSecSignIDUse allValidQueryTemplate = new AllSecSignIDUse();
			allValidQueryTemplate.setUserStatusTypeId(1L);
			allValidQueryTemplate.setOrgId(this.getOrgIdFromConfig());
			secSignIdCount = secSignIdQry.count(allValidQueryTemplate, dbConnection);
		} catch (final Exception ex) {
			Log.error(ex, "Cannot check number of SecSignID user in system: " + ex.getMessage());
			throw new RestException("Cannot check number of active SecSignID user in system: " + ex.getMessage(), 500, ex);
		}
		SecSignWebHandler.statisticsCache.put(cacheKey, Long.valueOf(secSignIdCount));
		return secSignIdCount;
	}

	/**
	 * Checks if current request redirects to a file resource which is part of the web application (and has to be encoded before sending).
	 *
	 * @return <code>true</code> if current request redirects to a file resource of the web application.
	 */
	private final boolean isStaticPage() {
		final String pageName = this.getTarget().getPath();

		return (pageName.endsWith(".js")) || (pageName.endsWith(".css")) || pageName.endsWith("privacy_policy.html") || pageName.endsWith("datenschutz.html")
				|| pageName.endsWith("terms_and_conditions.html") || pageName.endsWith("impressum.html") || pageName.endsWith("PrivacyPolicy.html")
				|| pageName.endsWith("Imprint.html");

	}

	/**
	 * The value by which a login response names the SecSign ID (its name); with withCookie the
	 * browser's user cookie keeps it too.
	 */
	public String getSecSignIdValue(final SecSignID secSignId, final boolean withCookie, final AbstractServerSession session,
			final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
		if (secSignId == null) {
			return null;
		}
		final String value = secSignId.getSecSignIdName();
		if (withCookie && value != null) {
			this.addCookie(new ResultItem("secsign-server-usr", value));
		}
		return value;
	}

	/**
	 * Makes the session of that token (its CSRF token) the session of this request and sends the
	 * browser its cookie, so that the next steps of a login flow find it.
	 */
	public void bindSessionToken(final String sessionToken) throws RestException {
		final Iterator<AbstractServerSession> sessions = this.getSessionIterator(this.getEffectiveOrgId());
		while (sessionToken != null && sessions.hasNext()) {
			final AbstractServerSession candidate = sessions.next();
			if (sessionToken.equals(candidate.getSessionToken())) {
				this.setSession(candidate);
				this.addCookie(candidate.createCookie());
				return;
			}
		}
	}

	/** The number of members of the org's group SysAdmin, which holds every right. */
	public long countSuperAdmins(final Connection con) throws SQLException, ServiceException {
		final UserGroupDao groups = new UserGroupDao(RequestContext.getInstance(), this.getDaoSettings());
		final Long groupId = groups.getIdByName(DataPermissionChecker.SYSADMIN_GROUP, this.getEffectiveOrgId(), con);
		return groupId == null ? 0 : groups.getMemberIds(groupId, con).length;
	}

	/** The number of users of the org that are members of a user group, through which they administer. */
	public long countAdmins(final Connection con) throws SQLException, ServiceException {
		final UserGroupDao groups = new UserGroupDao(RequestContext.getInstance(), this.getDaoSettings());
		final java.util.Set<Long> members = new java.util.HashSet<>();
		for (final welroren.user.bo.UserGroup group : groups.listByOrgId(this.getEffectiveOrgId(), false, con)) {
			members.addAll(java.util.Arrays.asList(groups.getMemberIds(group.getId(), con)));
		}
		return members.size();
	}

	/** Drops the (ended) session from this request and deletes the browser's session cookie. */
	public void removeSession(final AbstractServerSession session, final Connection con) {
		this.setSession(null);
		this.addCookie(AbstractServerSession.createSessionCookie());
	}

	/** Runs the action after the request, with the other post-processing callbacks. */
	public void submit(final Callable<Void> action) {
		this.addPostProcessCallback(action);
	}

	/** Lists of page requests start at 0 with the default length when the request names no range; API calls get all. */
	public boolean usesListDefaults() {
		return this.isHtmlResponse();
	}

	/** The reader of a response that a resource fetched from elsewhere and hands on. */
	private LineReader responseReader;

	public void setResponseReader(final LineReader reader) {
		this.responseReader = reader;
	}

	public void addCookie(final ResultItem cookie) {
		if (cookie != null) {
			this.cookies.put(cookie.getName(), cookie);
		}
	}

	/**
	 * Get pending messages for the sessions.
	 *
	 * @return
	 */
	private final Queue<String> getSessionMessages() {
		final AbstractServerSession session = this.getSession();
		String key;
		if (session == null) {
			// If no session exists yet use key of client
			key = this.getRemoteAddress().toString() + this.getRequest().getUserAgent();
		} else {
			key = session.getSessionId();
		}
		return SecSignWebHandler.sessionMessages.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
	}

	/**
	 * Get pending messages for the sessions.
	 *
	 * @return
	 */
	public Iterator<String> getSessionMessageIterator() {
		return this.getSessionMessages().iterator();
	}

	/**
	 * Add a message to the session.
	 *
	 * @param message
	 */
	public void addSessionMessage(final String message) {
		final Queue<String> sessionMessages = this.getSessionMessages();
		if (!sessionMessages.contains(message)) {
			sessionMessages.add(message);
		}
	}

	/**
	 * Checks whether errors where added or not.
	 *
	 * @return <code>true</code> if at least one error is added.
	 */
	public boolean hasErrors() {
		return !this.getSessionErrors().isEmpty();
	}

	/**
	 * Get pending errors for the sessions.
	 *
	 * @return
	 */
	private final Queue<String> getSessionErrors() {
		final AbstractServerSession session = this.getSession();
		String key;
		if (session == null) {
			final String clientAddress = this.getRemoteAddress() != null ? this.getRemoteAddress().toString() : "(Clientaddress: null)";
			key = clientAddress + " - " + this.getRequest().getUserAgent();
		} else {
			key = session.getSessionId();
		}
		return SecSignWebHandler.sessionErrors.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
	}

	/**
	 * Get pending errors for the sessions.
	 *
	 * @return
	 */
	public Iterator<String> getErrorIterator() {
		return this.getSessionErrors().iterator();
	}

	/**
	 * Add an error to the session
	 *
	 * @param message
	 */
	public void addError(final String message) {
		if (message != null) {
			this.getSessionErrors().add(message);
		}
	}

	/**
	 * Add an error to the session
	 *
	 * @param session
	 * @param message
	 */
	protected static void addSessionError(final AbstractServerSession session, final String message) {
		if (session == null) {
			return;
		}

		final Queue<String> errorQueue = SecSignWebHandler.sessionErrors.computeIfAbsent(session.getSessionId(), k -> new ConcurrentLinkedQueue<>());
		errorQueue.add(message);
	}

	/**
	 * Poll the error message. The error message is removed from the queue.
	 *
	 * @return
	 */
	public String pollError() {
		return this.getSessionErrors().poll();
	}

	/**
	 * Peek the error message. The error message stays in the queue.
	 *
	 * @return
	 */
	public String peekError() {
		return this.getSessionErrors().peek();
	}

	/**
	 * Clear all errors of the session
	 */
	public void clearErrors() {
		this.getSessionErrors().clear();
	}

	/**
	 * Clears the statistics cache to load statistics for UI once again.
	 */
	public static void clearStatisticsCache() {
		SecSignWebHandler.statisticsCache.clear();
	}

	public Long getOrgId() {
		return this.orgId;
	}

	public Long getEffectiveOrgId() {
		final Long configOrgId = this.getOrgIdFromConfig();
		if (configOrgId != null) {
			return configOrgId;
		}
		return this.orgId;
	}

	/**
	 * Returns real user ID if the request contains HTTP basic authentication with valid credentials.
	 *
	 * @param strict whether validation of credentials has to be run strict. In string validation an exception is thrown if validation fails.
	 * @return the validated user ID or <code>null</code>.
	 */
	protected Long getLoginUserId(final boolean strict) throws ServiceException {
		final RequestParams request = this.getRequest();
		if (!request.hasBasicAuth()) {
			return null;
		}

		return this.getLoginUserId(request.getBasicAuthUser(), request.getBasicAuthPassword(), strict);
	}

	/**
	 * Get the username in case of HTTP basic authentication.
	 *
	 * @return
	 */
	protected String getBasicAuthUser() {
		final RequestParams request = this.getRequest();
		if (!request.hasBasicAuth()) {
			return null;
		} else {
			return request.getBasicAuthUser();
		}
	}

	/**
	 * Get the password in case of HTTP basic authentication.
	 *
	 * @return
	 */
	protected String getBasicAuthPassword() {
		final RequestParams request = this.getRequest();
		if (!request.hasBasicAuth()) {
			return null;
		} else {
			return request.getBasicAuthPassword();
		}
	}

	/**
	 * Returns user id if the username and password login was successful.
	 *
	 * @param rawUsername The username of the SecSign ID to authenticate with.
	 * @param rawPassword The password used to authenticate the user with.
	 * @param strict Set to <code>true</code> to throw an exception if the validation fails.
	 * @return user ID of the user if login is successful. <code>null</code> if login is not successful.
	 */
	protected Long getLoginUserId(final String rawUsername, final String rawPassword, final boolean strict) throws ServiceException {
		if (rawUsername == null) {
			return null;
		}

		Log.verbose("Checking HTTP basic authentication of " + rawUsername);

		// Check if username contains an organization name
		final RequestContext ctx = RequestContext.getInstance();

		int atPos = rawUsername.indexOf('@');
		String username = null;
		String orgName = null;
		if (atPos < 0) {
			Log.verbose("HTTP user name '" + rawUsername
					+ "' does not contain an '@'. Hence, no org short name is contained. Will use the org derived from the hostname for user authentication.");
			username = rawUsername;
		} else {
			username = rawUsername.substring(0, atPos);
			orgName = rawUsername.substring(atPos + 1);
		}

		final PinAccountService pinService = new PinAccountService(ctx, this.getServerConnection());
		PinFlagResponse response = null;
		Connection con = null;
		try {
			con = ctx.getConnection();
			response = pinService.authenticate(con, username, rawPassword, orgName, this.getOrgId(), 1);
			ctx.commit(con);
		} catch (Exception e) {
			Log.error(e);
			if (strict) {
				throw new ServiceException("Validation of the received HTTP basic authentication failed: " + e.getMessage());
			} else {
				return null;
			}
		} finally {
			ctx.release(con);
		}

		Long userId = null;
		if (response != null) {
			if (strict && response.getStatusCode() != 0) {
				throw new ServiceException("Validation of the received HTTP basic authentication failed: " + response.getStatusMsg() + " (Status code: "
						+ response.getStatusCode() + ")");
			}
			if (response.isSuccess()) {
				userId = response.getUserId();
			}
		}
		Log.verbose("Authenticated userID by HTTP basic authentication: " + userId + " for " + rawUsername);
		return userId;
	}

	public void addPostProcessCallback(final Callable<Void> callback) {
		if (this.postProcessCallbacks == null) {
			this.postProcessCallbacks = new LinkedList<>();
		}
		this.postProcessCallbacks.add(callback);
	}

	public synchronized void runPostProcessCallbacks() {
		if (CollectionHelpers.isNotEmpty((Collection) this.postProcessCallbacks)) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			List<Future<Void>> futures;
			try {
				futures = executor.invokeAll(this.postProcessCallbacks);
				for (final Future<Void> future : futures) {
					try {
						future.get();
					} catch (ExecutionException e) {
						Log.error(e);
						Log.error("SecSign ID REST request failed: " + e.getMessage());
					}
				}
				this.postProcessCallbacks.clear();
			} catch (InterruptedException e) {
				Log.warn("SecSign ID REST request post processing callback execution failed: " + e.getMessage());
			} finally {
				executor.shutdown();
			}
		}
	}


	/**
	 * Begins the request on this thread (its loaded directory services) and logs its start as information
	 */
	protected void logRequestStart() {
		RequestContext.beginRequest();
		if (this.target.isQuietLogging()) {
			if (Log.getInstance().getLevel() >= 50) {
				Log.verbose("HTTP " + this.requestInfo.getMethod() + ": " + this.target + " params:" + this.requestInfo.getQueryString()
						+ ", json:" + this.requestInfo.getJsonBody() + ", accept:" + this.requestInfo.getAccept()
						+ ", acceptedlanguage:" + this.requestInfo.getAcceptedLanguage() + ", orgFromHost: " + this.orgId);
			}
		} else {
			Log.info("HTTP " + this.requestInfo.getMethod() + ": " + this.target + " params:" + this.requestInfo.getQueryString()
					+ ", json:" + this.requestInfo.getJsonBody() + ", accept:" + this.requestInfo.getAccept()
					+ ", acceptedlanguage:" + this.requestInfo.getAcceptedLanguage() + ", orgFromHost: " + this.orgId);
		}
		this.startTime = System.currentTimeMillis();
	}

	protected void logRequestEnd() {
		RequestContext.cleanupThread();
		final long duration = System.currentTimeMillis() - this.startTime;
		Log.info("Request '" + this.target + "' processed in " + duration + "ms.");
		// statistics gathering
		RequestContext.getInstance().getRequestLog().record(this.target.getPath(), this.requestInfo.getMethod(), duration);
	}

	/**
	 * Returns the statistics for current request.
	 *
	 * @return Statistics handler for current request
	 */
	public RestRequestHandler2 getRequestStats() {
		return this.requestStats;
	}

	/**
	 * Resets request statistics.
	 */
	public void resetRequestStats() {
		if (this.requestStats != null) {
			this.requestStats.cancel();
		}
	}

	/**
	 * Returns current request ratio.
	 *
	 * @return float value indicating current request ratio, 0 if no statistics are available
	 */
	public float getRequestRatio() {
		if (this.requestStats != null) {
			return this.requestStats.getProgressPercent();
		}
		return 0;
	}

	/**
	 * Returns number of service calls for the current thread.
	 *
	 * @return
	 */
	public long getRequestCount() {
		if (this.requestStats != null) {
			return this.requestStats.getProgress();
		}
		return 0;
	}

	/**
	 * Returns number of service calls allowed.
	 *
	 * @return
	 */
	public long getRequestLimit() {
		if (this.requestStats != null) {
			return this.requestStats.getTotal();
		}
		return 100L;
	}

	/**
	 * Returns the request path for current request.
	 *
	 * @return String of request path
	 */
	public String getRequestPath() {
		if (this.requestStats != null) {
			return this.requestStats.getDisplayUrl();
		}
		return this.target.getPath();
	}

	/**
	 * Returns label for current request which is used to identify current request handler in logs.
	 *
	 * @return String to identify current request handler.
	 */
	public String getRequestLabel() {
		if (this.requestStats != null) {
			return this.requestStats.getName();
		}
		final WebServerConnection connection = this.getServerConnection();
		if (connection == null) {
			return Thread.currentThread().getName();
		}
		return connection.getName();
	}

	/**
	 * Returns key for identifying a specific request handler.
	 *
	 * @return identifying string. Falls back to the request label if no statistics are available.
	 */
	public String getRequestKey() {
		if (this.requestStats != null) {
			return this.requestStats.getRestPath();
		}
		return this.getRequestLabel();
	}
}
