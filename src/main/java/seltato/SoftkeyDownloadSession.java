/*
 * A server session bound to one softkey download ticket. Its identifier, display identifier, user
 * label and org id all come from the ticket rather than from a login. The session times out after
 * 600 seconds, does nothing on login and reports no last-login data.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class SoftkeyDownloadSession extends AbstractServerSession {
	private final SoftkeyDownloadTicket ticket;
	private final Long sessionId2;

	public SoftkeyDownloadSession(String sessionId, SoftkeyDownloadTicket ticket, InetAddress clientIp, String userAgent, Long orgId) {
		super(sessionId, null, clientIp, userAgent, orgId);
		this.ticket = ticket;
		timeoutSeconds = 600L;

		// The value is shifted right by 4, and the int cast keeps only its low 32 bits before
		// negation; for example, a creation time of 160 gives 10 and then -10.
		sessionId2 = (long) ((-1) * (int) (getCreationTime() >> 4));

	}

	@Override
	public int getSessionType() {
		return 22;
	}

	@Override
	protected String getSessionNameForCookie() {
		return "secsign-server-softkey-download-session-id";
	}

	@Override
	protected void onLogin(Connection connection) {
		// empty
	}

	/**
	 * A new empty map is built on each call, so callers can fill it without affecting other calls.
	 */
	@Override
	public Map<String, Object> getLastLoginInfo(RequestContext requestContext, Connection connection) {
		return new HashMap<>();
	}

	public final String getTicket() {
		return this.ticket.getTicket();
	}

	@Override
	public String getIdentifier() {
		return this.getTicket();
	}

	/**
	 * Returns the ticket's org id; the orgId constructor argument goes only to the superclass.
	 */
	@Override
	public Long getOrgId() {
		return this.ticket.getOrgId();
	}

	@Override
	public String getDisplayIdentifier() {
		return this.ticket.getOwnerUsername();
	}

	@Override
	public String getUserLabel() {
		return this.ticket.getOwnerUsername();
	}

	public SoftkeyDownloadTicket getTicketData() {
		return this.ticket;
	}
}
