/*
 * Exercises two schedule DAOs against the registered test database, both built with null
 * constructor arguments. Replacing a schedule's periods removes its old ones and leaves other
 * schedules alone. Log lookups take a schedule, a start time and a server id. Each test opens its
 * own connection and writes its rows through it.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.bo.ScheduleLog;

/** The schedule DAOs: periods replaced per schedule, log entries by time and server. */
class ScheduleDaoTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    /**
     * Builds a period starting on the given day and hour at minute zero. The tests read back only
     * the start day.
     */
    private static SchedulePeriod period(long startDay, int startHour) {
        SchedulePeriod p = new SchedulePeriod();
        p.setStartDay(startDay);
        p.setStartHour(startHour);
        p.setStartMinute(0);
        return p;
    }

    @Test
    void replacePeriodsKeepsOnlyTheNewPeriodsOfTheSchedule() throws Exception {
        try (Connection con = db.connect()) {
            SchedulePeriodDao dao = new SchedulePeriodDao(null, null);
            Schedule schedule = new Schedule();
            schedule.setId(11L);
            Schedule other = new Schedule();
            other.setId(12L);

            SchedulePeriodList first = new SchedulePeriodList();
            first.add(period(1, 2));
            first.add(period(2, 3));
            // Schedule 11 gets two periods and schedule 12 gets one, so the replacement below can
            // show that it touches only its own schedule.
            dao.replacePeriods(schedule, first, con);
            SchedulePeriodList kept = new SchedulePeriodList();
            kept.add(period(9, 9));
            dao.replacePeriods(other, kept, con);

            SchedulePeriodList second = new SchedulePeriodList();
            second.add(period(5, 6));
            dao.replacePeriods(schedule, second, con);

            List<SchedulePeriod> found = dao.findBySchedule(schedule.getId(), con);
            assertEquals(1, found.size());
            // Only the new period, on day 5, remains; the periods on days 1 and 2 were removed by
            // the second replace.
            assertEquals(5L, found.get(0).getStartDay());
            assertEquals(1, dao.findBySchedule(other.getId(), con).size());
            // A schedule without an id, and a null schedule id for the lookup, are both refused
            // with a ServiceException.
            assertThrows(ServiceException.class, () -> dao.replacePeriods(new Schedule(), second, con));
            assertThrows(ServiceException.class, () -> dao.findBySchedule(null, con));
        }
    }

    @Test
    void logEntriesOfOtherServersFromATime() throws Exception {
        try (Connection con = db.connect()) {
            ScheduleLogDao dao = new ScheduleLogDao(null, null);
            // Each row is a server id and a timestamp in milliseconds, all for schedule 7.
            long[][] rows = { { 1, 1000 }, { 2, 1000 }, { 2, 3000 }, { 2, 5000 } };
            for (long[] row : rows) {
                ScheduleLog log = new ScheduleLog();
                log.setScheduleId(7L);
                log.setServerId(row[0]);
                log.setTimestamp(new Timestamp(row[1]));
                dao.insert(log, con);
            }
            // The rows at or after 3000 are those of server 2 at 3000 and 5000. So the start time
            // is inclusive, the count is 2, and the 3000 row comes first.
            List<ScheduleLog> found = dao.findByTimestamp(con, 7L, new Timestamp(3000), 1L);
            assertEquals(2, found.size());
            assertEquals(3000, found.get(0).getTimestamp().getTime());

            // The query from time 3000 already found two rows, but the query from time 0 after
            // this call finds one, so addEntry does more than append a row.
            dao.addEntry(con, 7L, 2L, new Timestamp(4000));
            assertEquals(1, dao.findByTimestamp(con, 7L, new Timestamp(0), 1L).size());
        }
    }
}
