/*
 * Holds what a softkey download session needs: the owner username, softkey id, ticket string and
 * org id, plus the construction time in milliseconds. There are no setters, so these values are
 * fixed once the object is built.
 */
package seltato;

import java.util.Objects;

public class SoftkeyDownloadTicket {
	private String ownerUsername;
	private Long softkeyId;
	private String ticket;
	private Long orgId;
	private long creationTime;

	public SoftkeyDownloadTicket(String ownerUsername, Long softkeyId, String ticket, Long orgId) {
		creationTime = System.currentTimeMillis();

		this.ownerUsername = ownerUsername;
		// Each field is checked right after it is assigned. The first null among the four throws a
		// NullPointerException, so no object is returned.
		Objects.requireNonNull(ownerUsername, "ownerUsername to construct a SoftkeyDownloadSession is null.");

		this.softkeyId = softkeyId;
		Objects.requireNonNull(softkeyId, "softkeyId to construct a SoftkeyDownloadSession is null.");

		this.ticket = ticket;
		Objects.requireNonNull(ticket, "ticket to construct a SoftkeyDownloadSession is null.");

		this.orgId = orgId;
		Objects.requireNonNull(orgId, "orgId to construct a SoftkeyDownloadSession is null.");
	}

	public String getOwnerUsername() {
		return ownerUsername;
	}

	public Long getSoftkeyId() {
		return softkeyId;
	}

	public String getTicket() {
		return ticket;
	}

	public Long getOrgId() {
		return orgId;
	}
}
