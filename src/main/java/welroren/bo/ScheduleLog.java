/*
 * Records one schedule run as an entity with the same three attributes as ScheduleLock: schedule
 * key, server key and timestamp.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;

/** A run of a schedule on a server. */
public class ScheduleLog extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "scheduleId", "secPKIServerId", "timestamp" };

	private Long scheduleId;
	private Long secPKIServerId;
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
	/**
	 * Second name for setSecPKIServerId; both write the same field, so whichever is called last
	 * wins.
	 */
	public void setServerId(Long id) { setSecPKIServerId(id); }
}
