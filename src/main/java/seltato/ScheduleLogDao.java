package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import welroren.bo.ScheduleLog;

/**
 * Schedule log persistence: time-filtered lookups and removals per schedule and server.
 */
public class ScheduleLogDao extends AbstractDao<ScheduleLog> {

  public ScheduleLogDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ScheduleLog create() {
    return new ScheduleLog();
  }

  /**
   * Selects the schedule log of the schedule for the given time point, ordered by timestamp.
   *
   * @param connection database connection.
   * @param scheduleId the schedule ID.
   * @param timestamp  time point.
   * @param serverId   the secpkiserver ID.
   * @return the schedule log.
   * @throws SQLException       exception accessing the db
   * @throws ConfigException    configuration error.
   * @throws InvalidStateException error setting the criterion.
   * @throws DatabaseException error setting the criterion.
   */
  public List<ScheduleLog> findByTimestamp(final Connection connection, final Long scheduleId, final Date timestamp, final Long serverId)
      throws SQLException, ConfigException, InvalidStateException, DatabaseException {
    final ScheduleLog criteria = new ScheduleLog();
    criteria.setScheduleId(scheduleId);
    // Criterion codes 7 and 11 are passed through to the query builder as given. The server ID
    // filter is added even when serverId is null.
    criteria.addCriterion("timestamp", Entity.GREATER_EQUAL, timestamp);
    criteria.addCriterion("SecPKIServerID", Entity.NOT_EQUAL, serverId);
    // Ascending order, so the earliest matching entry comes first.
    criteria.setOrderBy("timestamp asc");
    return findByExample(criteria, connection);
  }

  /**
   * Deletes the log entries of the given schedule and server matching the timestamp criterion.
   *
   * @param connection database connection.
   * @param scheduleId the schedule.
   * @param serverId   the SecPKI Server.
   * @param timestamp  timestamp of the schedule run.
   * @throws SQLException       exception accessing the db
   * @throws ServiceException   store error.
   * @throws ConfigException    configuration error.
   * @throws InvalidStateException error setting the criterion.
   * @throws DatabaseException error accessing the data.
   */
  public void addEntry(final Connection connection, final long scheduleId, final long serverId, final Timestamp timestamp)
      throws SQLException, ConfigException, InvalidStateException, DatabaseException, ServiceException {
    // Deletes, never inserts. It removes this schedule's entries for this server that match the
    // timestamp criterion, which uses code 8, not the 7 used by findByTimestamp.
    final ScheduleLog criteria = new ScheduleLog();
    criteria.setScheduleId(scheduleId);
    criteria.setServerId(serverId);
    criteria.addCriterion("timestamp", Entity.LESS, timestamp);
    deleteByExample(criteria, connection);
  }

}
