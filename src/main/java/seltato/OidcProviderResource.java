package seltato;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcTokenAttrib;

/**
 * The endpoints of the server as OpenID Connect provider that follow the authorization step
 * (OidcAuthorizationCodeHandler), as OidcClientResource shows them to each client: the token
 * endpoint /OpenID_Token, which redeems an authorization code for a signed ID token and an access
 * token (its .well-known/openid-configuration is the provider's metadata), /OpenID_JWKS_JSON with
 * the key that verifies the ID tokens, /OpenID_UserInfo with the user's claims for the bearer of an
 * access token, and /OpenID_EndSession, which ends the user's session.
 */
public class OidcProviderResource extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}

	/** The endpoint and what follows it in the path, e.g. Token, .well-known, openid-configuration. */
	private String[] getEndpoint() {
		return params.getPath().replace("/rest/oidc/v1/", "/OpenID_").substring("/OpenID_".length()).split("/");
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		String[] endpoint = getEndpoint();
		JwtConfig config = JwtConfig.getInstance();
		if ("Token".equals(endpoint[0]) && endpoint.length == 3 && ".well-known".equals(endpoint[1]) && "openid-configuration".equals(endpoint[2])) {
			String base = getServerBaseUrl();
			Map<String, Object> metadata = new HashMap<>();
			metadata.put("issuer", base + "/OpenID_Token");
			metadata.put("authorization_endpoint", base + "/OpenID_Authorize");
			metadata.put("token_endpoint", base + "/OpenID_Token");
			metadata.put("jwks_uri", base + "/OpenID_JWKS_JSON");
			metadata.put("userinfo_endpoint", base + "/OpenID_UserInfo");
			metadata.put("end_session_endpoint", base + "/OpenID_EndSession");
			metadata.put("response_types_supported", List.of("code"));
			metadata.put("grant_types_supported", List.of("authorization_code"));
			metadata.put("subject_types_supported", List.of("public"));
			metadata.put("id_token_signing_alg_values_supported", List.of("RS256"));
			metadata.put("scopes_supported", List.of("openid"));
			metadata.put("token_endpoint_auth_methods_supported", List.of("client_secret_post"));
			answer(metadata);
		} else if ("JWKS_JSON".equals(endpoint[0])) {
			answer(Map.of("keys", List.of(JwsSerializer.toJwk(config.getPrivateKeyHolder().getPublicKey(), "sig", config.getKeyId(), false))));
		} else if ("UserInfo".equals(endpoint[0])) {
			answer(userInfo());
		} else if ("EndSession".equals(endpoint[0])) {
			closeSession(requestContext, connection);
			String back = getParameter("post_logout_redirect_uri");
			// Only a redirect URI that a client registered is followed.
			OidcClient registered = new OidcClient();
			registered.setRedirectUri(back);
			data.put("sendredirect", StringUtils.isEmpty(back) || new OidcClientDao(requestContext, getDataAccess()).findFirst(registered, connection) == null ? "/" : back);
		} else {
			throw methodNotAllowedException();
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		String endpoint = getEndpoint()[0];
		if ("UserInfo".equals(endpoint)) {
			answer(userInfo());
		} else if ("Token".equals(endpoint)) {
			try {
				answer(redeemCode(requestContext, connection));
			} catch (OAuthException e) {
				throw new RestException(e.getErrorCode() + ": " + e.getMessage(), "invalid_client".equals(e.getErrorCode()) ? 401 : 400);
			} catch (DatabaseException | ParseException e) {
				throw serverErrorWithCauseException("Cannot issue the ID token", e);
			}
		} else {
			throw methodNotAllowedException();
		}
	}

	/**
	 * The token request of the code flow: the client (its secret, or the HTTP login of its token
	 * endpoint user) redeems a code issued to it for its redirect URI, once; the answer holds the ID
	 * token, signed with the server's token key, and an access token for the user info.
	 */
	private Map<String, Object> redeemCode(RequestContext requestContext, Connection connection)
			throws OAuthException, SQLException, ServiceException, RestException, DatabaseException, ParseException {
		if (!"authorization_code".equals(getParameter("grant_type"))) {
			throw new OAuthException("The grant type '" + getParameter("grant_type") + "' is not supported.", 10);
		}
		OidcClient client = new OidcClientDao(requestContext, getDataAccess()).findByClientId(getParameter("client_id"), connection);
		Long authUser = client == null ? null : client.getTokenEndAuthUserId();
		String secret = getParameter("client_secret");
		if (client == null || (authUser != null && authUser != 0 ? !(isLoggedIn() && authUser.equals(getLoggedInUserIdId()))
				: StringUtils.isEmpty(client.getSecret()) || secret == null
						|| !MessageDigest.isEqual(client.getSecret().getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8)))) {
			throw new OAuthException("The client is unknown or did not authenticate.", 8);
		}
		JwtConfig config = JwtConfig.getInstance();
		JwtConfig.Grant grant = config.getGrant(getParameter("code"));
		if (grant == null || grant.claims != null || !client.getClientId().equals(grant.session.getClientKey())
				|| !client.getRedirectUri().equals(getParameter("redirect_uri"))) {
			throw new OAuthException("The code is unknown or expired, or was not issued to this client and redirect URI.", 9);
		}
		AuthCode code = grant.session.getAuthCode();
		code.incrementUseCount();
		if (code.isReused()) {
			throw new OAuthException("The code was already used.", 9);
		}

		Map<String, Object> claims = new HashMap<>();
		claims.put("sub", grant.user);
		OidcAttributeResolver resolver = new OidcAttributeResolver();
		for (OidcTokenAttrib claim : new IdTokenClaimService(requestContext, getDataAccess()).getIdTokenClaims(client.getId(), client.getOrgId(), connection)) {
			AttributeValue value = claim.getSrcPersonDataTypeId() == null && claim.getSrcAttrName() == null ? new AttributeValue(claim.getFixedAttrValue())
					: resolver.resolveAttribute(claim.getSrcAttrName(), claim.getSrcPersonDataTypeId(), client.getOrgId(), claim.getExtLdapDirId(), grant.user,
							Boolean.TRUE.equals(claim.getMbrSubgroups()), false, connection);
			if (value != null && value.getValue() != null) {
				OidcIdTokenAttribute attribute = new OidcIdTokenAttribute(claim.getName(), value);
				claims.put(attribute.getName(), attribute.getValue());
			}
		}

		long now = System.currentTimeMillis() / 1000;
		JwtClaims idToken = new JwtClaims();
		claims.forEach(idToken::setClaim);
		idToken.setIssuer(getServerBaseUrl() + "/OpenID_Token");
		idToken.setAudience(client.getClientId());
		idToken.setIssuedAt(now);
		idToken.setExpiration(now + config.getTokenValidity() * 60);
		if (grant.nonce != null) {
			idToken.setClaim("nonce", grant.nonce);
		}
		Map<String, Object> header = new HashMap<>();
		header.put("alg", "RS256");
		header.put("typ", "JWT");
		header.put("kid", config.getKeyId());

		String accessToken = HexEncoder.toHex(JwtConfig.randomBytes(32));
		JwtConfig.Grant access = new JwtConfig.Grant(grant.session, grant.user, System.currentTimeMillis() + config.getTokenValidity() * 60000L);
		access.claims = claims;
		config.putGrant(accessToken, access);

		Map<String, Object> answer = new HashMap<>();
		answer.put("access_token", accessToken);
		answer.put("token_type", "Bearer");
		answer.put("expires_in", config.getTokenValidity() * 60);
		answer.put("id_token", JwsSerializer.buildJws(header, idToken.toMap(), false, true, config.getPrivateKeyHolder(), false));
		Log.info("Issued an ID token for '" + grant.user + "' to the OIDC client " + client.getClientId() + ".");
		return answer;
	}

	/** The claims of the user to whom the bearer's access token was issued. */
	private Map<String, Object> userInfo() throws RestException {
		String authorization = getRequestParams().getHeader("authorization");
		try {
			if (authorization == null || !authorization.startsWith("Bearer ")) {
				throw new UserinfoException("The request carries no bearer token.", 1);
			}
			JwtConfig.Grant grant = JwtConfig.getInstance().getGrant(authorization.substring("Bearer ".length()).trim());
			if (grant == null || grant.claims == null) {
				throw new UserinfoException("The access token is unknown or expired.", 2);
			}
			return grant.claims;
		} catch (UserinfoException e) {
			throw new RestException(e.getErrorName() + ": " + e.getMessage(), e.getHttpStatus());
		}
	}

	/** Answers with the JSON object, whatever the client accepts. */
	private void answer(Map<String, ?> json) {
		data.put("json", new HttpResponse(JsonUtil.toJson(json).getBytes(StandardCharsets.UTF_8), 0L, "UTF-8", null, "application/json", null));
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
