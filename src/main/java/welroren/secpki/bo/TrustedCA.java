package welroren.secpki.bo;

import seltato.Entity;

/** A trusted CA; scheduleId names the schedule that keeps its revocation list, if any. */
public class TrustedCA extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name", "scheduleId" };

	private Long scheduleId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getScheduleId() { return scheduleId; }
	public void setScheduleId(Long scheduleId) { this.scheduleId = scheduleId; }
}
