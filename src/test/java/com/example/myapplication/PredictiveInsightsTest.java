/*
 * Builds three months of reports with rising counts by moving the stub server's clock, then checks
 * the forecast text on the insights screen shown to staff.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PredictiveInsightsTest extends ServerTestBase {

    /**
     * Total time the server clock has been moved, so later calls start from the shifted time
     * rather than the real one.
     */
    private long clockOffset;

    /** Moves the stub's clock to the middle of the next Manila month. */
    private void nextMonth() {
        // The target is the 15th of the next month at midnight in Manila; the server clock is
        // moved by the gap to it.
        long now = System.currentTimeMillis() + clockOffset;
        ZonedDateTime here = Instant.ofEpochMilli(now).atZone(ZoneId.of("Asia/Manila"));
        long target = here.toLocalDate().withDayOfMonth(15).plusMonths(1).atStartOfDay(here.getZone()).toInstant().toEpochMilli();
        server.advanceClock(target - now);
        clockOffset += target - now;
    }

    private static String text(PredictiveInsightsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void forecastFromStoredMonthlyCasesIsShown() {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        // Month m gets m reports (1, 2, 3), so a linear trend of those counts gives 4 for next
        // month, the value the headline shows.
        for (int month = 1; month <= 3; month++) {
            for (int i = 0; i < month; i++) {
                reporter.submit("Illegal Dumping", "Garbage pile " + month + "-" + i, 10.50 + month * 0.02, 122.80 + i * 0.02);
            }
            if (month < 3) nextMonth();
        }
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);

        PredictiveInsightsActivity insights = Robolectric.buildActivity(PredictiveInsightsActivity.class).setup().get();
        // Polls until the barangay list has text before the text fields are read.
        waitFor(() -> !text(insights, R.id.tvPredictiveBarangays).isEmpty());
        assertEquals("Malingin is expected to have the most reports next month (4).", text(insights, R.id.tvPredictiveHeadline));
        assertEquals("Months of data: 3 · Expected next month: 4 · Model: Linear trend of monthly counts (stub)",
                text(insights, R.id.tvPredictiveMeta));
        assertEquals("• Malingin — predicted 4 (Medium risk)", text(insights, R.id.tvPredictiveBarangays));
        assertEquals("• Illegal Dumping — next month 4 · rising", text(insights, R.id.tvPredictiveCategories));
    }
}
