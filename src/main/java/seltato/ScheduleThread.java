package seltato;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;
import welroren.bo.SchedulePeriod;

/**
 * The scheduler engine: runs the server process of one schedule at the minutes of its periods, or
 * once at once when it is made with runOnce. A period runs from its start day (1 Monday ... 7
 * Sunday), hour and minute to its end, at its start and then every interval minutes. The server
 * process is the class of that name; the licence must allow it. A schedule that checks for
 * concurrent runs takes its lock first, so that no other server runs it within its conflict
 * timeout; each run is written to the schedule log. On failure the schedule carries the error
 * message, which is null after a run that succeeded.
 */
public class ScheduleThread extends Thread {

  /** The work of a server process, done for the schedule on the connection. */
  public interface ServerProcess {
    void run(RequestContext context, Schedule schedule, Connection connection) throws Exception;
  }

  private static final int MINUTES_PER_WEEK = 7 * 24 * 60;

  /** The threads that run schedules on this server, by schedule ID. */
  private static final Map<Long, ScheduleThread> RUNNING = new ConcurrentHashMap<>();

  private final RequestContext context;
  private final Schedule schedule;
  private final List<SchedulePeriod> periods;
  private final Long serverId;
  private volatile boolean stopped;

  /**
   * Runs the schedule once now, or starts running it in its periods in place of a thread that ran
   * it before. Periods null are the schedule's own; serverId null is this server's.
   */
  public ScheduleThread(RequestContext context, Schedule schedule, SchedulePeriodList periods, Long serverId, boolean runOnce) {
    super("Schedule " + schedule.getName());
    this.context = context;
    this.schedule = schedule;
    this.periods = periods != null ? periods
        : schedule.getPeriods() != null ? Arrays.asList(schedule.getPeriods()) : new ArrayList<>();
    this.serverId = serverId != null ? serverId : context == null ? null : Long.valueOf(context.getServerId());
    setDaemon(true);
    if (runOnce) {
      runProcess();
    } else {
      ScheduleThread before = RUNNING.put(schedule.getId(), this);
      if (before != null)
        before.halt();
      Log.info("Schedule '" + schedule.getName() + "' runs in " + this.periods.size() + " periods.");
      start();
    }
  }

  /** Stops the thread that runs the schedule on this server, if there is one. */
  public static void stopSchedule(long scheduleId) {
    ScheduleThread thread = RUNNING.remove(scheduleId);
    if (thread != null) {
      Log.info("Stopping schedule '" + thread.schedule.getName() + "'.");
      thread.halt();
    }
  }

  private void halt() {
    stopped = true;
    interrupt();
  }

  @Override
  public void run() {
    while (!stopped) {
      long next = nextRun(periods, System.currentTimeMillis());
      if (next < 0) {
        Log.warn("Schedule '" + schedule.getName() + "' has no running time in its periods.");
        break;
      }
      try {
        sleep(Math.max(0, next - System.currentTimeMillis()));
      } catch (InterruptedException e) {
        continue;
      }
      if (!stopped)
        runProcess();
    }
    RUNNING.remove(schedule.getId(), this);
  }

  /** The first minute after the time at which a period runs the schedule, or -1 if none does. */
  static long nextRun(List<SchedulePeriod> periods, long fromMillis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(fromMillis);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    for (int i = 0; i < MINUTES_PER_WEEK; i++) {
      cal.add(Calendar.MINUTE, 1);
      int minute = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) * 1440 + cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
      for (SchedulePeriod period : periods) {
        if (isDue(period, minute))
          return cal.getTimeInMillis();
      }
    }
    return -1;
  }

  private static boolean isDue(SchedulePeriod period, int minuteOfWeek) {
    int start = minuteOfWeek(period.getStartDay(), period.getStartHour(), period.getStartMinute());
    int end = period.getEndDay() == null ? start : minuteOfWeek(period.getEndDay(), period.getEndHour(), period.getEndMinute());
    int offset = Math.floorMod(minuteOfWeek - start, MINUTES_PER_WEEK);
    Integer interval = period.getInterval();
    return offset <= Math.floorMod(end - start, MINUTES_PER_WEEK)
        && (offset == 0 || interval != null && interval > 0 && offset % interval == 0);
  }

  private static int minuteOfWeek(Long day, Integer hour, Integer minute) {
    return (int) Math.floorMod(day == null ? 1 : day - 1, 7L) * 1440 + (hour == null ? 0 : hour) * 60 + (minute == null ? 0 : minute);
  }

  /** Runs the server process once, if the licence allows it and no other server holds the lock. */
  private void runProcess() {
    String process = schedule.getServerProcess();
    if (!LicenceManager.getInstance().getLicence().isAllowed(process, false, true)) {
      fail("Licence missing for schedule thread '" + schedule.getName() + "'.", null);
      return;
    }
    Connection connection = null;
    try {
      connection = context.getConnection();
      boolean locking = Boolean.TRUE.equals(schedule.getCheckConcurrent());
      if (locking && !lock(connection)) {
        Log.info("Schedule '" + schedule.getName() + "' is running on another server.");
        return;
      }
      boolean done = false;
      try {
        ((ServerProcess) Class.forName(process).getDeclaredConstructor().newInstance()).run(context, schedule, connection);
        done = true;
        schedule.setErrorMessage(null);
      } finally {
        if (!done)
          connection.rollback();
        if (locking)
          new ScheduleLockDao(context, null).deleteByExample(lockOf(), connection);
        ScheduleLog entry = new ScheduleLog();
        entry.setScheduleId(schedule.getId());
        entry.setServerId(serverId);
        entry.setTimestamp(new Timestamp(System.currentTimeMillis()));
        new ScheduleLogDao(context, null).store(entry, connection);
        connection.commit();
      }
    } catch (Exception e) {
      context.rollback(connection, e);
      fail("Server process '" + process + "' of schedule '" + schedule.getName() + "' failed: " + e, e);
    } finally {
      context.release(connection);
    }
  }

  /** Takes the schedule's lock unless another server took it within the conflict timeout. */
  private boolean lock(Connection connection) throws Exception {
    ScheduleLockDao dao = new ScheduleLockDao(context, null);
    long timeoutMillis = 1000L * (schedule.getConflictTimeout() == null ? 0 : schedule.getConflictTimeout());
    for (ScheduleLock held : dao.findByExample(lockOf(), connection)) {
      if (!serverId.equals(held.getSecPKIServerId()) && held.getTimestamp() != null
          && held.getTimestamp().getTime() + timeoutMillis > System.currentTimeMillis())
        return false;
    }
    dao.deleteByExample(lockOf(), connection);
    ScheduleLock lock = lockOf();
    lock.setSecPKIServerId(serverId);
    lock.setTimestamp(new Timestamp(System.currentTimeMillis()));
    dao.store(lock, connection);
    connection.commit();
    return true;
  }

  private ScheduleLock lockOf() {
    ScheduleLock lock = new ScheduleLock();
    lock.setScheduleId(schedule.getId());
    return lock;
  }

  private void fail(String message, Exception cause) {
    schedule.setErrorMessage(message);
    if (cause == null)
      Log.warn(message);
    else
      Log.error(cause, message);
  }
}
