/*
 * Pairs a user, by userIdId, and a reminder type with a count and a last date, all of them
 * nullable objects.
 */
package welroren.user.bo;

import java.util.Date;

import seltato.Entity;

/** How often and when a user was last reminded of one thing (type 1: missing fixed signature image). */
public class UserReminder extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names all four fields in declaration order.
	 */
	private static final String[] attributeNames = { "userIdId", "reminderType", "reminderCount", "lastReminderDate" };

	private Long userIdId;
	private Integer reminderType;
	/**
	 * reminderCount is an Integer and stays null until set; adding one to a null count by unboxing
	 * throws NullPointerException.
	 */
	private Integer reminderCount;
	/**
	 * The getter returns the stored Date itself, so changing that Date changes this reminder.
	 */
	private Date lastReminderDate;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId() { return userIdId; }
	public void setUserIdId(Long userIdId) { this.userIdId = userIdId; }
	public Integer getReminderType() { return reminderType; }
	public void setReminderType(Integer reminderType) { this.reminderType = reminderType; }
	public Integer getReminderCount() { return reminderCount; }
	public void setReminderCount(Integer reminderCount) { this.reminderCount = reminderCount; }
	public Date getLastReminderDate() { return lastReminderDate; }
	public void setLastReminderDate(Date lastReminderDate) { this.lastReminderDate = lastReminderDate; }
}
