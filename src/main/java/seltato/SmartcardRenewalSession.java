package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Session of type 13: a smart-card holder who renews his card from outside, without an account
 * session of his own; it is opened for the authentication request that let him in.
 */
public class SmartcardRenewalSession extends AbstractServerSession {

	private final AuthRequest authRequest;

	public SmartcardRenewalSession(String sessionId, AuthRequest authRequest, InetAddress clientAddress, String userAgent, Long orgId) {
		super(sessionId, null, clientAddress, userAgent, orgId);
		this.authRequest = authRequest;
	}

	public AuthRequest getAuthRequest() {
		return authRequest;
	}

	@Override
	public int getSessionType() {
		return 13;
	}

	@Override
	protected String getSessionNameForCookie() {
		return "secsign-server-spext-session-id";
	}

	@Override
	protected void onLogin(Connection con) {
	}
}
