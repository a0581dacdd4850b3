package seltato;

/** Asks to start the schedule of the ID. */
public class StartScheduleRequest
{
	private int scheduleId;

	public int getScheduleId() { return scheduleId; }
	public void setScheduleId(int scheduleId) { this.scheduleId = scheduleId; }
}
