/*
 * Holds one lock as an entity: the schedule key, the key of the server holding it and a timestamp,
 * all named in attributeNames.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;

/** A lock a server holds on a schedule while it runs it. */
public class ScheduleLock extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "scheduleId", "secPKIServerId", "timestamp" };

	private Long scheduleId;
	private Long secPKIServerId;
	/**
	 * A java.util.Date, which is mutable; the getter and setter pass the same object on, not a
	 * copy.
	 */
	private Date timestamp;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getScheduleId() { return scheduleId; }
	public void setScheduleId(Long scheduleId) { this.scheduleId = scheduleId; }
	public Long getSecPKIServerId() { return secPKIServerId; }
	public void setSecPKIServerId(Long secPKIServerId) { this.secPKIServerId = secPKIServerId; }
	public Date getTimestamp() { return timestamp; }
	public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
}
