/*
 * Runs the schedule service on the registered test database, with a context whose configuration
 * turns CRL downloads off. One test saves an enabled, auto-starting schedule and sees a thread
 * named after it appear. It then deletes the schedule and checks that the CA link, the log rows
 * and the thread are gone. The other test saves a schedule that does not auto-start. Starting it
 * and running it once are refused for lack of a licence, while stopping still succeeds and
 * disables it.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.bo.Schedule;
import welroren.bo.ScheduleLog;
import welroren.bo.SchedulePeriod;
import welroren.secpki.bo.TrustedCA;

/** Schedule control: saving starts the schedule's thread, deleting stops it; no licence, no run. */
class ScheduleServiceTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();
    /**
     * Built once before the tests and handed to every service and DAO they create.
     */
    private static RequestContext context;

    @BeforeAll
    static void createContext() throws Exception {
        Properties p = new Properties();
        // With this off, a one-off run of a schedule whose process is
        // requestCertificateRevocationList answers with a message about disabled CRL downloads, as
        // the second test checks.
        p.setProperty("crl.download.enabled", "false");
        context = new RequestContext(new ConfigProperties(p));
    }

    /**
     * Builds an enabled, auto-starting schedule with the given name and server process. A test
     * that must not start it switches auto-start off afterwards.
     */
    private static Schedule schedule(String name, String process) {
        Schedule schedule = new Schedule();
        schedule.setName(name);
        schedule.setServerProcess(process);
        schedule.setAutoStart(true);
        schedule.setEnabled(true);
        return schedule;
    }

    /**
     * Looks among all live threads of the JVM for one named "Schedule " followed by the schedule's
     * name. This is how the tests see whether the service started or stopped it.
     */
    private static boolean threadRuns(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Schedule " + name) && t.isAlive());
    }

    @Test
    void savedScheduleRunsInItsThreadUntilDeleted() throws Exception {
        try (Connection con = db.connect()) {
            ScheduleService service = new ScheduleService(context, null);
            Schedule schedule = schedule("nightly", "seltato.NoSuchProcess");
            SchedulePeriodList periods = new SchedulePeriodList();
            SchedulePeriod period = new SchedulePeriod();
            period.setStartDay(1L);
            period.setStartHour(2);
            period.setStartMinute(0);
            periods.add(period);
            // Saving stores the schedule with its single period and sets its id on the passed
            // object, which findById uses next. The thread check below shows that it also started
            // the schedule.
            service.save(con, periods, schedule);

            Schedule found = service.findById(schedule.getId(), con);
            assertEquals(1, found.getPeriods().length);
            assertEquals("nightly", service.findByServerProcess("seltato.NoSuchProcess", con).getName());
            assertTrue(threadRuns("nightly"));

            // A trusted CA and a log row both refer to the schedule, so the delete can be checked
            // on each.
            TrustedCA ca = new TrustedCA();
            ca.setName("root");
            ca.setScheduleId(schedule.getId());
            TrustedCaDao caDao = new TrustedCaDao(context, null);
            caDao.insert(ca, con);
            ScheduleLog log = new ScheduleLog();
            log.setScheduleId(schedule.getId());
            ScheduleLogDao logDao = new ScheduleLogDao(context, null);
            logDao.insert(log, con);

            // Deleting clears the CA's schedule id but keeps the CA, removes the schedule's log
            // rows and ends its thread.
            service.deleteSchedule(schedule.getId(), con);
            assertNull(service.findByServerProcess("seltato.NoSuchProcess", con));
            assertNull(caDao.findById(ca.getId(), con).getScheduleId());
            assertEquals(0, logDao.count(log, con));
            // The thread is given 200 ms to end before the check.
            Thread.sleep(200);
            assertFalse(threadRuns("nightly"));
        }
    }

    @Test
    void withoutLicenceNothingStartsOrRuns() throws Exception {
        try (Connection con = db.connect()) {
            ScheduleService service = new ScheduleService(context, null);
            Schedule schedule = schedule("once", "seltato.NoSuchProcess");
            schedule.setAutoStart(false);
            service.save(con, new SchedulePeriodList(), schedule);

            StartScheduleRequest start = new StartScheduleRequest();
            // The request takes an int id while the schedule id is a Long, hence the narrowing.
            start.setScheduleId(schedule.getId().intValue());
            ServiceException refused = assertThrows(ServiceException.class, () -> service.handleStartRequest(start, con));
            assertTrue(refused.getMessage().contains("Licence missing"));

            RunScheduleOnceRequest run = new RunScheduleOnceRequest();
            run.setSchedule(schedule);
            // A one-off run does not throw; the refusal comes back as status code -1 with a
            // message.
            RunScheduleOnceResponse response = service.runOnce(run, con);
            assertEquals(-1, response.getStatusCode());
            assertTrue(response.getStatusMsg().contains("Licence missing"));

            // A schedule for the CRL process gets a different refusal, caused by the setting made
            // in createContext.
            run.setSchedule(schedule("crl", "requestCertificateRevocationList"));
            assertTrue(service.runOnce(run, con).getStatusMsg().contains("disables CRL downloads"));

            StopScheduleRequest stop = new StopScheduleRequest();
            stop.setScheduleId(schedule.getId().intValue());
            // Stopping needs no licence: it answers status 0 and stores the schedule as disabled.
            assertEquals(0, service.handleStopRequest(stop, con).getStatusCode());
            assertFalse(service.findById(schedule.getId(), con).getEnabled());
        }
    }
}
