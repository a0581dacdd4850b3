/*
 * Its three fields match the three attribute names; the two IDs are nullable Longs and the flag is
 * a nullable Boolean.
 */
package welroren.user.bo;

import seltato.Entity;

/**
 * Assigns a user contingent to a user, and whether the user has confirmed it.
 */
public class UsrCntngntAssign extends Entity {

	private static final long serialVersionUID = 20240101013L;

	private static final String[] attributeNames = { "userIdID", "userContingentId", "confirmed" };

	private Long userIdID;
	private Long userContingentId;
	/**
	 * confirmed is a Boolean object, so an unset row yields null, and an if on it unboxes and
	 * throws NullPointerException.
	 */
	private Boolean confirmed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdID() { return userIdID; }
	public void setUserIdID(Long userIdID) { this.userIdID = userIdID; }
	public Long getUserContingentId() { return userContingentId; }
	public void setUserContingentId(Long userContingentId) { this.userContingentId = userContingentId; }
	public Boolean getConfirmed() { return confirmed; }
	public void setConfirmed(Boolean confirmed) { this.confirmed = confirmed; }
}
