package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

public class SchedulePeriodDao extends AbstractDao<SchedulePeriod> {

  /**
   * {@inheritDoc}
   */
  public SchedulePeriodDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SchedulePeriod create() {
    return new SchedulePeriod();
  }

  /**
   * Deletes the old running periods of the schedule having the given ID, and stores a new set of "running period" records.
   *
   * @param schedule   schedule. The ID must not be null.
   * @param periods    the new running periods.
   * @param connection database connection
   * @throws SQLException     store/update error.
   * @throws ServiceException ID is null.
   * @throws DatabaseException  error updating the data
   */
  public void replacePeriods(final Schedule schedule, final SchedulePeriodList periods, final Connection connection) throws ServiceException, SQLException, DatabaseException {
    final Long scheduleId = schedule.getId();
    // Checked before the delete, so a schedule without an ID leaves the stored periods untouched.
    if (null == scheduleId)
      throw new ServiceException("Cannot replace the running periods, because schedule ID is null");
    // remove old periods
    final SchedulePeriod criteria = new SchedulePeriod();
    criteria.setScheduleId(scheduleId);
    deleteByExample(criteria, connection);
    // add new periods...
    for (SchedulePeriod period : periods) {
      // Each period is rebound to this schedule whatever ID it carried before, which mutates the
      // caller's period objects.
      period.setScheduleId(scheduleId);
      store(period, connection);
    }
  }

  /**
   * Loads the "running period" records of a schedule from the database.
   *
   * @param scheduleId schedule ID.
   * @param connection database connection.
   * @return schedule periods.
   * @throws SQLException     store/update error.
   * @throws ServiceException ID is null.
   */
  public List<SchedulePeriod> findBySchedule(final Long scheduleId, final Connection connection) throws ServiceException, SQLException {
    // A null ID is rejected instead of being sent as an unset criterion.
    if (scheduleId == null)
      throw new ServiceException("Cannot get schedule period list. Schedule ID is null.");
    final SchedulePeriod criteria = new SchedulePeriod();
    criteria.setScheduleId(scheduleId);
    return findByExample(criteria, connection);
  }
}
