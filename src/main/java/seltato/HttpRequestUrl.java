package seltato;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The target of a request, its path and query string, and the kind of request its path names: the
 * first path segment picks the handler (REST resources, SAML and OIDC endpoints and brokers, the
 * mobile-app protocol, metrics, static files, swagger, the PKI API, the SMS callback).
 */
public class HttpRequestUrl {

	private final String path;
	private final String query;

	public HttpRequestUrl(String path, String query) {
		this.path = path == null || path.isEmpty() ? "/" : path;
		this.query = query;
		parsePath();
	}

	/** Called once the path and query are set; subclasses split the path here. */
	protected void parsePath() {
	}

	public String getPath() { return path; }
	public String getQuery() { return query; }
	public String getQueryString() { return query; }
	/** The path segment after the one of that name (5 in .../Portfolio/5), else the query parameter. */
	public String getParam(String name) {
		String[] segments = path.split("/");
		for (int i = 0; i + 1 < segments.length; i++)
			if (segments[i].equals(name))
				return URLDecoder.decode(segments[i + 1], StandardCharsets.UTF_8);
		return getQueryParameter(name);
	}
	public boolean isRestPath() { return isRestRequest(); }
	public boolean hasQuery() { return query != null && !query.isEmpty(); }

	/** The decoded value of the first query parameter of that name, or null. */
	public String getQueryParameter(String name) {
		if (!hasQuery())
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if ((eq < 0 ? pair : pair.substring(0, eq)).equals(name))
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	private boolean under(String prefix) {
		return path.equals(prefix) || path.startsWith(prefix + "/");
	}

	public boolean isRestRequest() { return under("/rest"); }
	public boolean isSamlRequest() { return under("/saml2"); }
	public boolean isSamlMetadata() { return under("/SamlServiceProviderMeta"); }
	public boolean isSamlBrokerRequest() { return path.startsWith("/SamlIdentityBroker"); }
	public boolean isOidcRequest() { return path.startsWith("/OpenID_"); }
	public boolean isOidcBrokerRequest() { return path.startsWith("/OpenIDIdentityBroker"); }
	public boolean isAuthorizationRequest() { return path.startsWith("/SamlIdentityBrokerAuthorization/"); }
	public boolean isLoginRequest() { return path.startsWith("/SamlIdentityBrokerLogin/"); }
	public boolean isLogoutRequest() { return path.startsWith("/SamlIdentityBrokerLogout/"); }
	public boolean isAuthorizationCall() { return path.startsWith("/OpenIDIdentityBrokerAuthorization/"); }
	public boolean isLoginCall() { return path.startsWith("/OpenIDIdentityBrokerLogin/"); }
	public boolean isLogoutCall() { return path.startsWith("/OpenIDIdentityBrokerLogout/"); }
	public boolean isOnboardingDoneCall() { return under("/OpenIDIdentityBrokerOnboardingDone"); }
	public boolean isEnrollmentCall() { return under("/OpenIDIdentityBrokerEnrollment"); }
	public boolean isAuthorizeDoneCall() { return under("/OpenIDIdentityBrokerAuthorizeDone"); }
	public boolean isSecSignAppRequest() { return under("/SecSignAppApi"); }
	public boolean isMetricsRequest() { return under("/metrics"); }
	public boolean isStaticRequest() { return under("/static"); }
	public boolean isSwaggerRequest() { return under("/swagger"); }
	public boolean isPkiApiRequest() { return under("/SecPKIApi"); }
	public boolean isPkiMainRequest() { return under("/SecPKI") || under("/eIdSamlRequest") || under("/eIdSamlResponse"); }
	public boolean isSmsCallbackRequest() { return under("/SmsCallback"); }
	public boolean isApiRequest() { return isRestRequest() || isPkiApiRequest(); }
	public boolean isSignupRequest() { return under("/rest/onboarding/v1/Signup"); }
	public boolean isEnrollmentRequest() { return under("/rest/onboarding/v1/Enrollment"); }
	public boolean isSpExtRequest() { return path.startsWith("/rest/signatureportal/v1/ui/SignaturePublic/"); }
	/** REST requests that anyone may send: the dashboard login and logout. */
	public boolean isPublicResource() { return under("/rest/login"); }
	/** REST requests of people without an account: signing up, enrolling and the external signers' pages. */
	public boolean isOpenResource() { return isSignupRequest() || isEnrollmentRequest() || isSpExtRequest() || isSelfCheckingResource(); }
	/** Resources that check the caller themselves: the OIDC provider's endpoints and the FIDO conformance test (its interop run is anonymous). */
	public boolean isSelfCheckingResource() { return isOidcRequest() || under("/rest/oidc") || under("/rest/v2/FIDOConformanceTest"); }
	public boolean isStaticResource() { return isStaticRequest(); }
	/** Requests that only a logged-in user may send: all others. */
	public boolean isProtected() { return !isPublicResource() && !isOpenResource() && !isStaticResource(); }
	/** Whether an answer renews the session cookie: every request but the logout. */
	public boolean refreshesSession() { return !path.equals("/rest/login/v1/DashboardLogout"); }
	/** Requests that come often and are logged at debug only: metrics and static files. */
	public boolean isQuietLogging() { return isMetricsRequest() || isStaticRequest(); }

	@Override
	public String toString() {
		return hasQuery() ? path + "?" + query : path;
	}
}
