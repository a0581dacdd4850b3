/*
 * Handles the GET authorization request of the OpenID Connect authorization code flow. It checks
 * client_id against the configured client, requires an exact redirect_uri match, a scope
 * containing openid and response_type code, and passes the caller's state into every error. It
 * then replaces the current session with an authorization-code session holding the client, state
 * and nonce, and tells the caller where to redirect: straight into the login redirect for a user
 * already logged in, or to the dashboard login page with a link back to this same request
 * otherwise. POST, PUT and DELETE are refused.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

public class OidcAuthorizationCodeHandler extends RestRequestHandler2 implements RequestMarker {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection) throws RestException {

		RequestParams requestParams = getRequestParams();
		// Read first, so every later error, including a missing client_id, can carry the caller's
		// state back.
		final String state = requestParams.getParameter("state");

		String clientId = requestParams.getParameter("client_id");
		if (null == clientId) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.",
					1, state);
		}

		RequestContext currentContext = RequestContext.getInstance();
		OidcClientDao oidcClientDao = new OidcClientDao(currentContext, null);
		final OidcClient client;
		try {
			// Any exception from the lookup is reported as an unknown client.
			client = oidcClientDao.findByClientId(clientId, connection);
		} catch (Exception ex) {
			Log.error(ex);
			throw new RestException(
					"Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.",
					2, state);
		}

		String redirectUri = requestParams.getParameter("redirect_uri");
		if (null == redirectUri) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.",
					1, state);
		}

		String allowedRedirectUri = client.getRedirectUri();
		if (null == allowedRedirectUri) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '"
							+ clientId + "'.",
					6, state);
		}

		// Exact, case-sensitive comparison with the single stored URI, so a trailing slash or a
		// different port makes it fail.
		if (!allowedRedirectUri.equals(redirectUri)) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri
							+ "' does not match the allowed redirect URI '" + allowedRedirectUri
							+ "' configured in the dashboard.",
					1, state);
		}

		Log.verbose("Received an OpenID Connect authorization request for the 'clientId' '" + clientId
				+ "'. The configured redirect_uri is '" + redirectUri + "'.");

		String scope = requestParams.getParameter("scope");
		if (null == scope) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.",
					5, state);
		}

		Log.debug("Scope of OpenID-authorize call: " + scope);

		// scope parameter must be set: at least "openid"
		boolean scopeContainsOpenid = false;
		// Tokens are split on spaces only and compared case-sensitively, so "openid profile"
		// passes while "OpenID" or "openid,profile" fail.
		for (String scopeToken : StringUtils.splitByChars(scope, new char[] { ' ' })) {
			if (scopeToken.equals("openid")) {
				scopeContainsOpenid = true;
				break;
			}
		}

		if (!scopeContainsOpenid) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '"
							+ scope + "'.",
					5, state);
		}

		String responseType = requestParams.getParameter("response_type");
		if (null == responseType) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.",
					1, state);
		}

		// Only the plain value "code" is accepted; a combined type such as "code id_token" is
		// rejected.
		if (!responseType.equals("code")) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '"
							+ responseType + "'.",
					4,
					state);
		}

		// parameter 'login_hint' is not mandatory
		String loginHint = requestParams.getParameter("login_hint");
		// The nonce may be null; it is stored on the session as given.
		String nonce = requestParams.getParameter("nonce");

		// With optional dashboard HTML present, the current session is carried into the new
		// session. A failure to merge its data is logged, and the login page is shown instead.
		if (isLoggedIn()) {
			// The new session takes over the logged-in identity and is logged in on the connection
			// before the login redirect is built from it.
			OidcAuthorizationCodeSession codeSession = (OidcAuthorizationCodeSession) serviceContext.createSession(null, //
					session.getSecSignIdName(),
					20, true);
			codeSession.setSecSignId(session.getSecSignIdName());
			codeSession.login(connection);
			codeSession.setOidcData(null, null, client, state);
			codeSession.setNonce(nonce);
			// From here on this handler works with the code session instead of the earlier one.
			session = codeSession;

			try {
				// combine session data with other data
				data.put("sendredirect", serviceContext.buildLoginRedirect(codeSession.getSecSignId(), true,
						codeSession, RequestContext.getInstance(), connection));
			} catch (Exception ex) {
				Log.debug("Error on reusing existing dashboard session. Logout and show login");
				Log.error(ex);
				// The fallback session carries no identity, so the user has to log in again
				// through the login page.
				OidcAuthorizationCodeSession freshSession = (OidcAuthorizationCodeSession) serviceContext.createSession(null, null, 20, true);
				freshSession.setOidcData(null, null, client, state);
				freshSession.setNonce(nonce);
				session = freshSession;
				// The redirect target is the login path plus the URL-encoded path and query of
				// this request, so after login the browser repeats this authorization request.
				data.put("sendredirect", DashboardLoginPaths.getLoginPath() + "?redirect="
						+ StringUtils.urlEncode(serviceContext.getTarget().getPath() + "?" + serviceContext.getTarget().getQuery()));
			}
		} else {
			session = serviceContext.createSession(null, null, 20, true);

			try {
				// The cast is inside the try, so a session of another type surfaces as an error
				// carrying state rather than an unchecked exception.
				OidcAuthorizationCodeSession codeSession = (OidcAuthorizationCodeSession) session;
				codeSession.setOidcData(null, null, client, state);
				codeSession.setNonce(nonce);
				session = codeSession;
			} catch (Exception ex) {
				Log.error(ex);
				throw new RestException(
						"OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '"
								+ ex.getMessage() + "'.",
						6, state);
			}
			// The browser logs in first and then comes back to this request, which issues the code.
			data.put("sendredirect", DashboardLoginPaths.getLoginPath() + "?redirect="
					+ StringUtils.urlEncode(serviceContext.getTarget().getPath() + "?" + serviceContext.getTarget().getQuery()));
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws RestException {

		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {

		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {

		return null;
	}
}
