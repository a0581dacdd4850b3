package welroren.bo;

import seltato.Entity;

/**
 * A running period of a schedule: from start day (1 Monday ... 7 Sunday), hour and minute to end
 * day, hour and minute, repeated every interval minutes if one is set. A negative start field is
 * chosen at random, within maxSeconds, when the schedule starts.
 */
public class SchedulePeriod extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "scheduleId", "startDay", "startHour", "startMinute", "endDay", "endHour", "endMinute",
		"interval", "maxSeconds" };

	private Long scheduleId;
	private Long startDay;
	private Integer startHour;
	private Integer startMinute;
	private Long endDay;
	private Integer endHour;
	private Integer endMinute;
	private Integer interval;
	private Integer maxSeconds;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getScheduleId() { return scheduleId; }
	public void setScheduleId(Long scheduleId) { this.scheduleId = scheduleId; }
	public Long getStartDay() { return startDay; }
	public void setStartDay(Long startDay) { this.startDay = startDay; }
	public Integer getStartHour() { return startHour; }
	public void setStartHour(Integer startHour) { this.startHour = startHour; }
	public Integer getStartMinute() { return startMinute; }
	public void setStartMinute(Integer startMinute) { this.startMinute = startMinute; }
	public Long getEndDay() { return endDay; }
	public void setEndDay(Long endDay) { this.endDay = endDay; }
	public Integer getEndHour() { return endHour; }
	public void setEndHour(Integer endHour) { this.endHour = endHour; }
	public Integer getEndMinute() { return endMinute; }
	public void setEndMinute(Integer endMinute) { this.endMinute = endMinute; }
	public Integer getInterval() { return interval; }
	public void setInterval(Integer interval) { this.interval = interval; }
	public Integer getMaxSeconds() { return maxSeconds; }
	public void setMaxSeconds(Integer maxSeconds) { this.maxSeconds = maxSeconds; }
}
