package seltato;

/** Asks to stop the schedule of the ID. */
public class StopScheduleRequest
{
	private int scheduleId;

	public int getScheduleId() { return scheduleId; }
	public void setScheduleId(int scheduleId) { this.scheduleId = scheduleId; }
}
