/*
 * Checks the 12-hour limit on status reports. It sets the stored last-report time in AppSettings,
 * calls StatsReportHelper.reportStatusIfDue and reads the stored time back. An unchanged value
 * means nothing was reported, and a value at or after the test's start means a report went out.
 */
package com.lanrono.cpucooler.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsReportHelperTest {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void statusIsReportedAtMostOnceIn12Hours() {
        long now = System.currentTimeMillis();
        long elevenHoursAgo = now - 11 * HOUR;
        AppSettings.setLastStatusReportTime(elevenHoursAgo);
        StatsReportHelper.reportStatusIfDue();
        assertEquals("held back inside 12 h", elevenHoursAgo, AppSettings.getLastStatusReportTime());

        // One second past 12 h, so the report does not depend on how the exact boundary is
        // treated.
        AppSettings.setLastStatusReportTime(now - 12 * HOUR - 1000);
        StatsReportHelper.reportStatusIfDue();
        long reported = AppSettings.getLastStatusReportTime();
        assertTrue("reported after 12 h", reported >= now);

        // Runs at once after a report, so the new stored time is well inside the next 12 h and
        // must stay as it is.
        StatsReportHelper.reportStatusIfDue();
        assertEquals("the new report starts a new 12 h", reported, AppSettings.getLastStatusReportTime());
    }
}
