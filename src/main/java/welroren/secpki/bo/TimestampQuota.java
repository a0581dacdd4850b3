/*
 * Stores, as an Entity, how many time stamps an owner may still request and the date the quota
 * holds until. The fields are plain values with no checks, and nothing here counts the quota down
 * or compares it against the date.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;

/**
 * Number of time stamps a user may still request until a date.
 */
public class TimestampQuota extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "ownerId", "remainingQuota", "validUntil" };

	private Long ownerId;
	/**
	 * This is a Long, so null means no quota value is set, which is not the same as zero.
	 */
	private Long remainingQuota;
	private Date validUntil;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public Long getRemainingQuota() {
		return remainingQuota;
	}

	public void setRemainingQuota(Long remainingQuota) {
		this.remainingQuota = remainingQuota;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}
}
