/*
 * Checks the time rules of the watch dog and version ordering. The time rules are the cron of the
 * two daily checks, the daily cron built from fire times, and which health reports count as
 * today's first and second check.
 */
package com.galsarex.util.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galsarex.model.distribution.Version;
import com.galsarex.model.watchdog.MonitorParam;
import com.galsarex.service.common.ApplicationContext;
import com.galsarex.service.watchdog.WatchDogService;
import com.mailman.model.common.Scheduling;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

class SchedulingTest {

    @Test
    void theTwoDailyChecksFallInTheirWindows() throws Exception {
        // Ids of different lengths, including the empty id, must each give a valid cron whose
        // hours field, the third in Quartz order after seconds and minutes, holds two values. The
        // first must be from 2 to 4 and the second from 15 to 18.
        for (String id : new String[]{"135", "7", "812", "2040", ""}) {
            MonitorParam param = new MonitorParam();
            param.setId(id);
            String cron = CheckTime.getInstance().cron(param);
            assertTrue(CronExpression.isValidExpression(cron), cron);
            String[] hours = cron.split(" ")[2].split(",");
            int first = Integer.parseInt(hours[0]), second = Integer.parseInt(hours[1]);
            assertTrue(first >= 2 && first < 5 && second >= 15 && second < 19, cron);
        }
        // Two calls for the same id must return the same cron, so the check times stay fixed for
        // an id.
        MonitorParam a = new MonitorParam();
        a.setId("135");
        assertEquals(CheckTime.getInstance().cron(a), CheckTime.getInstance().cron(a));
    }

    @Test
    void fireTimesBecomeDailyCronExpressions() {
        // Scheduling turns HH:mm or HH:mm:ss into Quartz order (seconds, minutes, hours), firing
        // every day with ? for day of week. For example, 07:05:15 becomes 15 5 7 with the leading
        // zeros dropped, and a missing seconds part becomes 0. An hour of 24 and non-time text are
        // rejected with IllegalArgumentException.
        assertEquals("0 40 23 * * ?", new Scheduling("23:40").toCron());
        assertEquals("15 5 7 * * ?", new Scheduling("07:05:15").toCron());
        assertThrows(IllegalArgumentException.class, () -> new Scheduling("24:00").toCron());
        assertThrows(IllegalArgumentException.class, () -> new Scheduling("noon").toCron());
        // Every BackgroundJob's fire time must pass the same conversion.
        for (BackgroundJob job : BackgroundJob.values()) {
            assertTrue(CronExpression.isValidExpression(new Scheduling(job.fireTime()).toCron()));
        }
    }

    @Test
    void aCheckCountsForItsWindowFromTwoAndFromFifteen() throws Exception {
        WatchDogService service = ApplicationContext.getBean(WatchDogService.class);
        // Midnight today in the system zone, in epoch milliseconds; the offsets below are also in
        // milliseconds, 3600_000 being one hour.
        long day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
            // The table is cleared first so only the rows inserted here decide the answers, and
            // the finally block removes them again by id.
            connection.createStatement().execute("DELETE FROM health_report");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO health_report (id, checktime) VALUES (?, ?)");
            insert.setString(1, "early");
            // A report at 01:00 lies before the first window and does not count. One at 02:01
            // counts as the first check but not the second, and one at exactly 15:00 counts as the
            // second, so a window includes its start.
            insert.setLong(2, day + 3600_000L);
            insert.execute();
            assertFalse(service.isFirstCheckPerformed());
            insert.setString(1, "first");
            insert.setLong(2, day + 2 * 3600_000L + 60_000L);
            insert.execute();
            assertTrue(service.isFirstCheckPerformed());
            assertFalse(service.isSecondCheckPerformed());
            insert.setString(1, "second");
            insert.setLong(2, day + 15 * 3600_000L);
            insert.execute();
            assertTrue(service.isSecondCheckPerformed());
        } finally {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:watchdog.db")) {
                connection.createStatement().execute("DELETE FROM health_report WHERE id IN ('early', 'first', 'second')");
            }
        }
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // Parts compare as numbers, not as text, so 10 beats 9. Missing trailing parts act as
        // zero, so 1.0 is below 1.0.1 and 2.0 equals 2.0.0.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.3")) > 0);
        assertTrue(new Version("1.0").compareTo(new Version("1.0.1")) < 0);
        assertEquals(0, new Version("2.0.0").compareTo(new Version("2.0")));
    }
}
