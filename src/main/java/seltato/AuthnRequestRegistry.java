package seltato;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SAML authentication requests that were sent and wait for their response. A response names
 * its request by InResponseTo; each request is answered once and expires after 30 minutes.
 */
public final class AuthnRequestRegistry {

	private static final long MAX_AGE_MILLIS = 30 * 60 * 1000L;

	private static final Map<String, PendingRequest> PENDING = new ConcurrentHashMap<>();

	/** A sent request: its ID, the identity provider it went to, the organisation and the time. */
	public static final class PendingRequest {
		public final String requestId;
		public final String identityProvider;
		public final Long orgId;
		public final Date sentDate;
		public final boolean testLogin;

		PendingRequest(String requestId, String identityProvider, Long orgId, boolean testLogin) {
			this.requestId = requestId;
			this.identityProvider = identityProvider;
			this.orgId = orgId;
			this.testLogin = testLogin;
			this.sentDate = new Date();
		}
	}

	private AuthnRequestRegistry() {
	}

	public static void register(String requestId, String identityProvider, Long orgId, boolean testLogin) {
		PENDING.put(requestId, new PendingRequest(requestId, identityProvider, orgId, testLogin));
	}

	/**
	 * @return the pending request with this ID, which is then no longer pending; null for an
	 *         unknown, answered or expired ID
	 */
	public static PendingRequest findRequest(String requestId) {
		long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
		PENDING.values().removeIf(r -> r.sentDate.getTime() < oldest);
		return requestId == null ? null : PENDING.remove(requestId);
	}
}
