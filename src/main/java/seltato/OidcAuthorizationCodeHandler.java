package seltato;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

/**
 * Handles the authorization request of the OpenID Connect code flow. It validates the parameters,
 * then stores the client, login hint, nonce and state in a session of type 20.
 */
public class OidcAuthorizationCodeHandler extends RestRequestHandler2 implements RequestMarker {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection) throws RestException {

		RequestParams requestParams = getRequestParams();
		// state is read first so that every error below can carry it back to the client.
		final String state = requestParams.getParameter("state");

		String clientId = requestParams.getParameter("client_id");
		if (null == clientId) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.",
					1, state);
		}

		RequestContext requestContext2 = RequestContext.getInstance();
		OidcClientDao oidcClientDao = new OidcClientDao(requestContext2, null);
		final OidcClient client;
		try {
			// Any lookup failure is reported as an unknown client.
			client = oidcClientDao.findByClientId(clientId, connection);
		} catch (Exception ex_) {
			Log.error(ex_);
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

		String redirectUri_ = client.getRedirectUri();
		if (null == redirectUri_) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '"
							+ clientId + "'.",
					6, state);
		}

		// This is an exact string comparison, so a trailing slash or a case difference fails.
		if (!redirectUri_.equals(redirectUri)) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri
							+ "' does not match the allowed redirect URI '" + redirectUri_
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
		// Scope is split on spaces and openid must be a whole token: "openid profile" passes,
		// "openidx" fails.
		for (String scope_ : StringUtils.splitByChars(scope, new char[] { ' ' })) {
			if (scope_.equals("openid")) {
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

		// Only the code response type is accepted.
		if (!responseType.equals("code")) {
			throw new RestException(
					"OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '"
							+ responseType + "'.",
					4,
					state);
		}

		// parameter 'login_hint' is not mandatory
		String loginHint = requestParams.getParameter("login_hint");
		String nonce = requestParams.getParameter("nonce");

		// With optional dashboard HTML present, the current session is carried into the new
		// session. A failure to merge its data is logged, and the login page is shown instead.
		if (isLoggedIn()) {
			OidcAuthorizationCodeSession sessionType20 = (OidcAuthorizationCodeSession) serviceContext.createSession(null, //
					session.getSecSignIdName(),
					20, true);
			sessionType20.setSecSignId(session.getSecSignIdName());
			sessionType20.login(connection);
			sessionType20.setOidcData(null, null, client, state);
			sessionType20.setNonce(nonce);
			session = sessionType20;

			try {
				// combine session data with other data
				data.put("sendredirect", serviceContext.buildLoginRedirect(sessionType20.getSecSignId(), true,
						sessionType20, RequestContext.getInstance(), connection));
			} catch (Exception ex) {
				Log.debug("Error on reusing existing dashboard session. Logout and show login");
				Log.error(ex);
				OidcAuthorizationCodeSession freshSession = (OidcAuthorizationCodeSession) serviceContext.createSession(null, null, 20, true);
				freshSession.setOidcData(null, null, client, state);
				freshSession.setNonce(nonce);
				session = freshSession;
				data.put("sendredirect", DashboardLoginPaths.getLoginPath() + "?redirect="
						+ StringUtils.urlEncode(serviceContext.getTarget().getPath() + "?" + serviceContext.getTarget().getQuery()));
			}
		} else {
			// Otherwise a fresh session is created, and any failure to set it up is returned to
			// the client with the state.
			session = serviceContext.createSession(null, null, 20, true);

			try {
				OidcAuthorizationCodeSession sessionType20 = (OidcAuthorizationCodeSession) session;
				sessionType20.setOidcData(null, null, client, state);
				sessionType20.setNonce(nonce);
				session = sessionType20;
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
