package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.user.bo.UserReminder;

/** The reminders sent to users, one row per user and reminder type. */
public class UserReminderDao extends AbstractDao<UserReminder>
{
	public UserReminderDao(RequestContext ctx, DaoSettings settings)
	{
		super(ctx, settings);
	}

	@Override
	protected UserReminder create()
	{
		return new UserReminder();
	}

	/** The user's reminder of the type, or null if none was sent. */
	public UserReminder getReminder(Long userId, int type, Connection connection) throws SQLException
	{
		UserReminder pattern = new UserReminder();
		pattern.setUserIdId(userId);
		pattern.setReminderType(type);
		return findFirst(pattern, connection);
	}

	/** Counts one more reminder of the type sent to the user now. */
	public void recordReminder(Long userId, int type, Connection connection) throws SQLException, ServiceException, DatabaseException
	{
		UserReminder reminder = getReminder(userId, type, connection);
		if (reminder == null)
		{
			reminder = new UserReminder();
			reminder.setUserIdId(userId);
			reminder.setReminderType(type);
			reminder.setReminderCount(0);
		}
		reminder.setReminderCount((reminder.getReminderCount() == null ? 0 : reminder.getReminderCount()) + 1);
		reminder.setLastReminderDate(new Date());
		if (reminder.getId() == null)
			insert(reminder, connection);
		else
			update(reminder, connection);
	}
}
