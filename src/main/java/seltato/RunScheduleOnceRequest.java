package seltato;

import welroren.bo.Schedule;

/** Asks to run the server process of the schedule once, now. */
public class RunScheduleOnceRequest
{
	private Schedule schedule;

	public Schedule getSchedule() { return schedule; }
	public void setSchedule(Schedule schedule) { this.schedule = schedule; }
}
