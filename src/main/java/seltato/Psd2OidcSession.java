package seltato;

import java.net.InetAddress;

/** Session of type 8: a user logged in through the PSD2 OpenID Connect flow. */
public class Psd2OidcSession extends ServerSession {

	public Psd2OidcSession(String sessionId, String loginName, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionId, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType() {
		return 8;
	}
}
