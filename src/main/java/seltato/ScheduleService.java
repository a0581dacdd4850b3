package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;
import welroren.bo.SchedulePeriod;
import welroren.secpki.bo.TrustedCA;

/**
 * Schedule persistence plus the steps that keep the running scheduler in step with the database.
 * Dependent periods, log entries, locks and trusted CA links are handled here, and the scheduler
 * is notified through the request context.
 */
public class ScheduleService extends AbstractDao<Schedule> {

  /**
   * C'tor
   *
   * @param ctx      request context.
   * @param settings dao settings.
   */
  public ScheduleService(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Schedule create() {
    return new Schedule();
  }

  /**
   * Returns null when no schedule has this server process, and throws when there is more than one.
   * A null or empty server process is rejected before any query runs.
   */
  public Schedule findByServerProcess(final String serverProcess, final Connection connection) throws ServiceException, SQLException {
    if (StringUtils.isEmpty(serverProcess))
      throw new ServiceException("Cannot get schedule for server process and org. ServerProcess is null.");

    Schedule schedule = new Schedule();
    schedule.setServerProcess(serverProcess);

    List<Schedule> result = findByExample(schedule, connection);

    if (result.isEmpty())
      return null;

    if (result.size() > 1)
      throw new ServiceException("Found " + result.size() + " schedules for server process '" + serverProcess + "'. Must be exactly 1!");

    // Exactly one match at this point, so the periods are attached to that single instance.
    return loadPeriods(result.get(0), connection);
  }

  /**
   * loadPeriods reads the ID of the returned schedule, so a null from findEntityById is rejected
   * before it is called.
   */
  public Schedule findById(final Long scheduleId, final Connection connection) throws SQLException, ServiceException {
    final Schedule schedule = findEntityById(scheduleId, connection);
    if (null == schedule)
      throw new ServiceException("Cannot find schedule with ID " + scheduleId + " in the data base.");
    return loadPeriods(schedule, connection);
  }

  /**
   * A schedule without stored periods keeps whatever periods it already had; they are not reset to
   * an empty array. Returns the same instance it was given.
   */
  private final Schedule loadPeriods(final Schedule schedule, final Connection connection) throws SQLException {
    final SchedulePeriodDao dao = new SchedulePeriodDao(context, settings);
    final SchedulePeriod criteria = new SchedulePeriod();
    criteria.setScheduleId(schedule.getId());
    final List<SchedulePeriod> periods = dao.findByExample(criteria, connection);
    if (!periods.isEmpty()) {
      schedule.setPeriods(periods.toArray(new SchedulePeriod[0]));
    }
    return schedule;
  }

  /**
   * Unlike loadPeriods, a matched schedule with no periods is an error here and raises
   * SQLException. No match gives an empty list, never null. This runs one period query per
   * schedule.
   */
  @NotNull
  public List<Schedule> findWithPeriods(final Schedule criteria, final Connection connection) throws SQLException {
    // fetch schedules
    final List<Schedule> foundSchedules = findByExample(criteria, connection);

    // The period DAO is created only when at least one schedule matched.
    if (!foundSchedules.isEmpty()) {
      // fetch periods
      final SchedulePeriodDao dao = new SchedulePeriodDao(context, settings);

      for (Schedule foundSchedule : foundSchedules) {
        final SchedulePeriod periodCriteria = new SchedulePeriod();
        periodCriteria.setScheduleId(foundSchedule.getId());
        final List<SchedulePeriod> periods = dao.findByExample(periodCriteria, connection);
        if (periods.isEmpty()) {
          throw new SQLException("No SchedulePeriods found for schedule " + foundSchedule.getId());
        }
        foundSchedule.setPeriods(periods.toArray(new SchedulePeriod[0]));
      }

    }
    return foundSchedules;
  }

  /**
   * Creates/updates a schedule along with its periods, and optionally starts them.
   *
   * @param connection database connection.
   * @param periods    schedule periods.
   * @param schedule   the schedule to create or update.
   * @throws SQLException     exception accessing the database.
   * @throws ServiceException store error or service not available.
   */
  public void save(final Connection connection, final SchedulePeriodList periods, final Schedule schedule)
      throws ServiceException, DatabaseException, SQLException {
    // create schedule
    if (null == schedule.getId()) {
      // Later steps read the schedule ID (the audit record, replacePeriods, the notification), so
      // store must leave it set on the new schedule.
      store(schedule, connection);
      // Creation and change are recorded under different audit codes, with the same subject
      // "schedule".
      getAuditLog().record(connection, schedule.getOrgId(), 2020, "Schedule created '" + schedule.getName() + "'", schedule.getId(), "schedule", 0L, null);
    } else {
      update(schedule, connection);
      getAuditLog().record(connection, schedule.getOrgId(), 2022, "Schedule changed '" + schedule.getName() + "'", schedule.getId(), "schedule", 0L, null);
    }

    // create schedule periods
    final SchedulePeriodDao schedulePeriodDao = new SchedulePeriodDao(context, settings);
    // Runs after the schedule row exists so the ID is known. All old periods are removed and the
    // given ones stored, so an empty period set leaves the schedule with none.
    schedulePeriodDao.replacePeriods(schedule, periods, connection);

    final ConfigProperties config = context.getConfig();

    // start the schedule (and its periods)
    if (config.isEnabledFor(schedule.getServerProcess())) {
      // A null auto-start flag counts as false, and the schedule is saved but not started.
      if (Boolean.TRUE.equals(schedule.getAutoStart())) {
        // The ID-only notification is the same call deleteSchedule and handleStopRequest use to
        // stop a running schedule. It comes before the full notification, and certificates are
        // loaded in between so the restarted schedule carries them.
        context.notifyScheduleChange(schedule.getId().intValue(), schedule.getOrgId(), connection);
        if (null != schedule.getCertificateIds())
          schedule.setCertificates(new CertificateDao(context, settings).findCertificates(schedule.getCertificateIds(), connection));
        context.notifyScheduleChange(schedule, periods, connection);
      }
    } else
      Log.warn("Did not start schedule '" + schedule.getName() + "' because it has been disabled for this server in your configuration file.");

  }

  /**
   * Deletes schedule and the corresponding schedule periods, schedule log entries and schedule locks, corresponding trusted CA
   * records are updated
   *
   * @param id         of schedule to be deleted
   * @param connection connection to the database
   * @throws SQLException     exception accessing the database.
   * @throws ServiceException service not available.
   */
  public void deleteSchedule(final long id, final Connection connection) throws ServiceException, DatabaseException, SQLException {
    // Boxed once and reused as the schedule ID criterion for every dependent table.
    final Long scheduleKey = id;

    {
      // Dependent rows go first and the schedule row last, so nothing is left keyed to a schedule
      // ID that no longer exists.
      final SchedulePeriodDao schedulePeriodDao = new SchedulePeriodDao(context, settings);
      final SchedulePeriod criteria = new SchedulePeriod();
      criteria.setScheduleId(scheduleKey);
      final long result = schedulePeriodDao.deleteByExample(criteria, connection);
      if (0 != result) Log.info("Removed " + result + " schedule periods of schedule " + id);
    }

    {
      final ScheduleLogDao scheduleLogDao = new ScheduleLogDao(context, settings);
      final ScheduleLog criteria = new ScheduleLog();
      criteria.setScheduleId(scheduleKey);
      final long result = scheduleLogDao.deleteByExample(criteria, connection);
      if (0 != result) Log.info("Removed " + result + " schedule log entries of schedule " + id);
    }

    {
      final ScheduleLockDao scheduleLockDao = new ScheduleLockDao(context, settings);
      final ScheduleLock criteria = new ScheduleLock();
      criteria.setScheduleId(scheduleKey);
      final long result = scheduleLockDao.deleteByExample(criteria, connection);
      if (0 != result) Log.info("Removed " + result + " schedule locks of schedule " + id);
    }

    // Trusted CA records are not deleted. Only the scheduleid column is listed for update, and it
    // is left unset on the new values, so matching records lose their link to this schedule.
    final TrustedCaDao trustedCADao = new TrustedCaDao(context, settings);
    final TrustedCA newTrustedCA = new TrustedCA();
    newTrustedCA.setFieldsToUpdate(new String[]{"scheduleid"});
    final TrustedCA currentTrustedCA = new TrustedCA();
    currentTrustedCA.setScheduleId(scheduleKey);
    trustedCADao.update(newTrustedCA, currentTrustedCA, connection);

    final Schedule criteria = new Schedule();
    criteria.setId(scheduleKey);

    // Zero deleted rows still leads to the audit record and the stop notification below.
    final long result = deleteByExample(criteria, connection);
    if (0 != result) Log.info("Removed " + result + " schedules with ID " + id);

    {
      // The org comes from the request context, not from the deleted row, which is gone by now.
      final Long orgId = OrgDao.resolveOrgId(context, settings, connection);
      getAuditLog().record(connection, 2021, "Removed schedule with ID " + id, scheduleKey,
          "schedule", orgId);

      // Stop eventually running thread
      Log.info("Removing the corresponding running schedule thread.");
      // Sent after the rows are removed so any running thread for this ID is told to stop.
      context.notifyScheduleChange(id, orgId, connection);
    }
  }

  /**
   * Loads the schedules matching the criteria along with their certificates.
   *
   * @param connection database connection.
   * @param criteria   schedule criteria.
   * @return list of schedules.
   * @throws ServiceException storage error.
   */
  public List<Schedule> loadCertificates(final Connection connection, final Schedule criteria) throws ServiceException, SQLException {
    // Only certificates are attached; periods are not loaded here. Schedules without certificate
    // IDs are returned unchanged.
    final List<Schedule> schedules = findByExample(criteria, connection);
    final CertificateDao certificateDao = new CertificateDao(context, settings);
    for (Schedule schedule : schedules) {
      if (null != schedule.getCertificateIds())
        schedule.setCertificates(certificateDao.findCertificates(schedule.getCertificateIds(), connection));
    }
    return schedules;
  }

  /**
   * Stops the given schedule.
   *
   * @param scheduleId the schedule ID.
   * @param connection database connection.
   * @throws ServiceException error.
   */
  public void stopSchedule(final Long scheduleId, final Connection connection) throws ServiceException {
    // The ID is narrowed with intValue for the request, so values above Integer.MAX_VALUE wrap
    // around. All checked failures come back as one ServiceException that keeps the cause.
    if (scheduleId == null)
      throw new ServiceException("Cannot stop schedule. Schedule ID is null.");
    final StopScheduleRequest req = new StopScheduleRequest();
    req.setScheduleId(scheduleId.intValue());
    try {
      handleStopRequest(req, connection);
    } catch (ServiceException | SQLException | DatabaseException e) {
      throw new ServiceException("Could not stop schedule withb ID '" + scheduleId + "': " + e.getMessage(), e);
    }
  }

  /**
   * Stops a schedule identified by its ID.
   *
   * @param req        Request message containing the ID of the schedule (job) to be stopped.
   * @param connection database connection.
   * @return The response message.
   * @throws SQLException     exception accessing the database.
   * @throws ServiceException service not available or webservice request error.
   */
  public StopScheduleResponse handleStopRequest(final StopScheduleRequest req, final Connection connection)
      throws SQLException, ServiceException, DatabaseException {
    final StopScheduleResponse rv = new StopScheduleResponse();

    // A missing request yields status 105 in the response instead of an exception.
    if (null == req) {
      Log.info("missing 'welroren.secpki.bo.ReqStoppScheduler' in request");
      rv.setStatusCode(105);
      rv.setStatusMsg("missing 'welroren.secpki.bo.ReqStoppScheduler' in request");
      return rv;
    }

    // Stop schedule
    final Long orgId = OrgDao.resolveOrgId(context, settings, connection);
    // The scheduler is notified before the row is disabled.
    context.notifyScheduleChange(req.getScheduleId(), orgId, connection);

    // Update Schedule record enabled:=false
    final Schedule newValues = new Schedule();
    final Schedule criteria = new Schedule();
    newValues.setEnabled(false);
    // The int request ID is widened back to long for the criterion. Only the enabled column is
    // written.
    criteria.setId((long) req.getScheduleId());
    update(newValues, criteria, connection);

    rv.setStatusMsg("OK");
    rv.setStatusCode(0);

    return rv;
  }

  /**
   * Runs the given schedule one time immediately.
   *
   * @param req        request.
   * @param connection database connection.
   * @return response.
   * @throws SQLException     exception accessing the database.
   * @throws ServiceException service not available.
   */
  public RunScheduleOnceResponse runOnce(RunScheduleOnceRequest req, Connection connection) throws SQLException, ServiceException {
    final RunScheduleOnceResponse rv = new RunScheduleOnceResponse();

    // Missing request or schedule both answer with status 105 rather than throwing.
    if (null == req) {
      Log.error("missing 'welroren.secpki.bo.ReqRunScheduleOnce' in request");
      rv.setStatusCode(105);
      rv.setStatusMsg("missing 'welroren.secpki.bo.ReqRunScheduleOnce' in request");
      return rv;
    }

    final Schedule sched = req.getSchedule();

    if (null == sched) {
      Log.info("missing schedule in request");
      rv.setStatusCode(105);
      rv.setStatusMsg("missing schedule in request");
      return rv;
    }

    // getServerProcess is dereferenced, so the schedule in the request must carry a server
    // process. The CRL setting is checked only when a context is present, and a refusal answers
    // with status -1.
    if (sched.getServerProcess().contains("requestCertificateRevocationList")) {
      if (null != context && !context.getConfig().isCrlDownloadEnabled()) {
        rv.setStatusMsg("The configuration of this SecPKIServer disables CRL downloads.");
        rv.setStatusCode(-1);
        return rv;
      }
    }

    if (null != sched.getCertificateIds())
      sched.setCertificates(new CertificateDao(context, settings).findCertificates(sched.getCertificateIds(), connection));

    // Assign user's org
    sched.setOrgId(OrgDao.resolveOrgId(context, settings, connection));
    // Any org ID sent in the request has already been replaced by the one resolved from the
    // context.
    Log.info("Assigned orgID " + sched.getOrgId() + " to schedule " + sched.getName());

    // Run the schedule
    new ScheduleThread(context, sched, null, null, true);

    // The outcome is read from the schedule's error message after the ScheduleThread constructor
    // has returned. Null maps to status 0 "OK", anything else is passed on with status -1.
    final String msg = sched.getErrorMessage();

    if (null == msg) {
      rv.setStatusMsg("OK");
      rv.setStatusCode(0);
    } else {
      rv.setStatusMsg(msg);
      rv.setStatusCode(-1);
    }

    return rv;
  }

  /**
   * Randomizes the running periods of a schedule, and saves the new times points to the database.
   *
   * @param schedule   the schedule.
   * @param connection database connection.
   * @return the running periods.
   * @throws SQLException storage error.
   */
  public SchedulePeriodList randomizeRunningPeriods(final Schedule schedule, final Connection connection)
      throws SQLException, ServiceException {
    final SchedulePeriodDao dao = new SchedulePeriodDao(context, settings);
    // Returns null when the schedule has no periods; handleStartRequest turns that into an error.
    final List<SchedulePeriod> foundPeriods = dao.findBySchedule(schedule.getId(), connection);
    if (foundPeriods.isEmpty())
      return null;
    for (SchedulePeriod period : foundPeriods) {
      String changeMessage = null;
      final Integer maxRunningSeconds = period.getMaxSeconds();
      // A negative start value marks a field to be chosen at random. Each unit (day, hour, minute)
      // is handled on its own.
      if (period.getStartDay() < 0) {
        // calculate random start day
        final double days = maxRunningSeconds == null ? 7 : Math.min(7, maxRunningSeconds / 60 / 60 / 24);
        final long startDay = 1 + (long) (Math.random() * days); // start day is always in the future
        final long endDay = days > 0 ? (startDay >= days ? 1 : 8) + startDay - (long) days : 7;
        period.setStartDay(startDay);
        period.setEndDay(endDay);
        changeMessage = "Start day=" + startDay + ", end day=" + endDay;
      }
      if (period.getStartHour() < 0) {
        // calculate random start hour
        final double hours = maxRunningSeconds == null ? 24 : Math.min(24, maxRunningSeconds / 60 / 60);
        final int startHour = (int) (Math.random() * hours);
        final int endHour = hours > 0 ? startHour > hours ? startHour - (int) hours : 24 + startHour - (int) hours : 23;
        period.setStartHour(startHour);
        period.setEndHour(endHour);
        changeMessage = "Start hour=" + startHour + ", end hour=" + endHour;
      }
      if (period.getStartMinute() < 0) {
        // Same scheme per minute. With no maximum, endMinute equals startMinute. Under 60 seconds,
        // start is 0 and end is 59.
        final double minutes = maxRunningSeconds == null ? 60 : Math.min(60, maxRunningSeconds / 60);
        final int startMinute = (int) (Math.random() * minutes);
        final int endMinute = minutes > 0 ? startMinute > minutes ? startMinute - (int) minutes : 60 + startMinute - (int) minutes : 59;
        period.setStartMinute(startMinute);
        period.setEndMinute(endMinute);
        // Each unit overwrites changeMessage, so the log shows only the last unit that was
        // randomized.
        changeMessage = "Start minute=" + startMinute + ", end minute=" + endMinute;
      }
      // A period is written back only if at least one field was randomized. A DatabaseException
      // becomes SQLException with its message only.
      if (null != changeMessage) {
        try {
          dao.update(period, connection);
          Log.info("Updated schedule period " + period.getId() + ": " + changeMessage);
        } catch (DatabaseException e) {
          throw new SQLException("Could not update SchedulePeriod: " + e.getMessage());
        }
      }
    }
    // Contains every found period, changed or not.
    final SchedulePeriodList result = new SchedulePeriodList();
    result.addAll(foundPeriods);
    return result;
  }

  /**
   * Starts the given schedule.
   *
   * @param scheduleId the schedule ID.
   * @param connection database connection.
   * @throws ServiceException error.
   */
  public void startSchedule(final Long scheduleId, final Connection connection) throws ServiceException {
    // Same wrapping and int narrowing as stopSchedule.
    if (scheduleId == null)
      throw new ServiceException("Cannot start schedule. Schedule ID is null.");
    final StartScheduleRequest req = new StartScheduleRequest();
    req.setScheduleId(scheduleId.intValue());
    try {
      handleStartRequest(req, connection);
    } catch (ServiceException | SQLException | DatabaseException e) {
      throw new ServiceException("Could not start schedule withb ID '" + scheduleId + "': " + e.getMessage(), e);
    }
  }

  /**
   * Handles request for starting a schedule manually. The request must have the schedule's job id.
   *
   * @param req        request.
   * @param connection database connection.
   * @return response.
   * @throws ServiceException error accessing the storage.
   * @throws SQLException     error accessing the storage.
   */
  public StartScheduleResponse handleStartRequest(final StartScheduleRequest req, final Connection connection) throws ServiceException, SQLException, DatabaseException {
    // The request is not null-checked here. The schedule ID is widened from the request's int.
    final Schedule schedule = findById(Long.valueOf(req.getScheduleId()), connection);

    // check licence
    final String serverProcess = schedule.getServerProcess();
    final Licence licence = context.getLicence();
    // The licence is checked before anything is written, so an unlicensed start leaves the
    // schedule row untouched.
    if (!licence.isAllowed(serverProcess, false, true)) {
      throw new ServiceException(15, "Licence missing for schedule thread '" + schedule.getName() + "'.");
    }

    final CertificateDao certificateDao = new CertificateDao(context, settings);
    if (null != schedule.getCertificateIds())
      schedule.setCertificates(certificateDao.findCertificates(schedule.getCertificateIds(), connection));

    final Schedule values = new Schedule();
    final Schedule criteria = new Schedule();
    values.setEnabled(true);

    // assign schedule to orgid from dao context.
    final Long orgId = settings.getOrgId();
    Log.warn("assign orgId " + orgId + " to schedule '" + schedule.getName() + "'");
    schedule.setOrgId(orgId);
    values.setOrgId(orgId);

    criteria.setId(schedule.getId());
    // The enabled flag and org are written in one update matched by ID.
    update(values, criteria, connection);

    // Runs after the update above, so a schedule without periods fails here with enabled and org
    // already written on this connection.
    final SchedulePeriodList periods = randomizeRunningPeriods(schedule, connection);
    if (null == periods) {
      throw new ServiceException("Cannot find running periods for schedule with ID " + schedule.getId() + " in the data base.");
    }

    // Start/Update scheduling
    if (context.getConfig().isEnabledFor(schedule.getServerProcess())) {
      context.notifyScheduleChange(schedule, periods, connection);
    } else {
      Log.warn("Did not start schedule '" + schedule.getName() + "' because it has been disabled for this server in your configuration file.");
    }

    final StartScheduleResponse res = new StartScheduleResponse();
    res.setStatusMsg("OK");
    res.setStatusCode(0);

    return res;

  }
}
