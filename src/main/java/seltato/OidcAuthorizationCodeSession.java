package seltato;

import java.net.InetAddress;

/**
 * Session of type 20: a browser's login for an OIDC client of this server in the authorization
 * code flow (OidcAuthorizationCodeHandler); it holds the client, state and tokens as an OIDC session,
 * of the fixed OIDC session type (2), which may start without a user.
 */
public class OidcAuthorizationCodeSession extends OidcSessionData
{
	public OidcAuthorizationCodeSession(final String sessionId, final String loginName, final InetAddress clientAddress, final String userAgent,
			final Long orgId)
	{
		super(sessionId, loginName, clientAddress, userAgent, orgId);
	}
}
