/*
 * Runs the in-app notification inbox and the two background alert paths against the test server.
 * Fixtures submit reports, signIn switches the app's session, and each screen is built with
 * Robolectric and settled before its rows or posted notifications are read. The inbox test covers
 * grouping, marking messages read on resume, and opening a case for both roles. The alert tests
 * show that the first sync only records notification ids in shared preferences, and that a later
 * sync posts system notifications for ids not seen before.
 */
package com.example.myapplication;

import static com.example.myapplication.JobFixtures.count;
import static com.example.myapplication.JobFixtures.row;
import static com.example.myapplication.JobFixtures.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends ServerTestBase {

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.tvReportTitle)).getText().toString();
    }

    /**
     * Finds the unread dot of the message at the given position inside a report card's message
     * list.
     */
    private static View unreadDot(View card, int message) {
        return ((ViewGroup) card.findViewById(R.id.layoutMessages)).getChildAt(message).findViewById(R.id.notificationDot);
    }

    private List<Notification> posted() {
        // Reads every notification posted through the system NotificationManager, via its
        // Robolectric shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void inboxGroupsPerReportMarksReadAndOpensCaseForReporterAndStaff() {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        int water = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        int dumping = reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);

        ActivityController<NotificationsActivity> controller =
                Robolectric.buildActivity(NotificationsActivity.class).setup();
        NotificationsActivity inbox = controller.get();
        RecyclerView list = inbox.findViewById(R.id.rvNotifications);
        settle(app);
        assertEquals(2, count(list));
        View newest = row(list, 0);
        // Two submissions give two cards, and the later report comes first.
        assertEquals("Report #" + dumping + " · Illegal Dumping", title(newest));
        assertEquals("Under Review", ((TextView) newest.findViewById(R.id.tvReportStatus)).getText().toString());
        // The newest card holds two messages for its report, and its first message is unread on
        // first display.
        assertEquals(2, ((ViewGroup) newest.findViewById(R.id.layoutMessages)).getChildCount());
        assertEquals(View.VISIBLE, unreadDot(newest, 0).getVisibility());
        assertEquals("Report #" + water + " · Water Pollution", title(row(list, 1)));

        // Pausing and resuming reloads the inbox; after settling, the first message's dot is
        // INVISIBLE, so it is now shown as read.
        controller.pause().resume();
        settle(app);
        assertEquals(View.INVISIBLE, unreadDot(row(list, 0), 0).getVisibility());

        // The view-report link on the second card opens the reporter detail screen with that
        // card's incident passed as an int extra.
        row(list, 1).findViewById(R.id.tvViewReport).performClick();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ReporterIncidentDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(water, opened.getIntExtra(ReporterIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));

        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);
        NotificationsActivity staffInbox = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView staffList = staffInbox.findViewById(R.id.rvNotifications);
        // The staff inbox fills asynchronously, so the test polls until it shows one card, for the
        // water case only.
        waitFor(() -> count(staffList) == 1);
        View assigned = row(staffList, 0);
        assertEquals("Report #" + water + " · Water Pollution", title(assigned));
        assigned.performClick();
        waitFor(() -> shadowOf(staffInbox).peekNextStartedActivity() != null);
        Intent staffOpened = shadowOf(staffInbox).getNextStartedActivity();
        assertEquals(StaffIncidentDetailActivity.class.getName(), staffOpened.getComponent().getClassName());
        // For staff the case travels as a serialized IncidentReport, not as a bare id.
        assertEquals(water, ((IncidentReport) staffOpened.getSerializableExtra(StaffIncidentDetailActivity.EXTRA_REPORT)).id);
    }

    @Test
    public void reporterStatusAlertPostedForNewServerNotificationAfterFirstSync() {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);

        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        settle(app);
        // The first sync records two notification ids for the one submitted report and posts
        // nothing, so existing history raises no alert.
        assertEquals(2, app.getSharedPreferences("reporter_status_notifier", Context.MODE_PRIVATE)
                .getStringSet("known_notification_ids", null).size());
        assertEquals(0, posted().size());

        int second = reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        dashboard.pause().resume();
        settle(app);
        // One new report leads to two posted alerts, both titled for it; only the first is checked
        // to begin with "Report #" and its number.
        assertEquals(2, posted().size());
        for (Notification n : posted()) {
            assertEquals("Update on report #" + second, n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(posted().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Report #" + second));
    }

    @Test
    public void assignmentAlertPostedForNewJobAfterFirstSync() {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);

        Robolectric.buildActivity(StaffDashboardActivity.class).setup();
        settle(app);
        // The first staff sync records one known assignment id and posts nothing.
        assertEquals(1, app.getSharedPreferences("assignment_notifier", Context.MODE_PRIVATE)
                .getStringSet("known_assignment_ids", null).size());
        assertEquals(0, posted().size());

        reporter.submit("Noise Pollution", "Karaoke all night", 10.560, 122.870);
        int mine = reporter.submit("Oil Spill", "Oil leaking into the river", 10.520, 122.820);
        Robolectric.buildActivity(StaffTodayJobsActivity.class).setup();
        settle(app);
        // Two reports were added but exactly one alert follows, and it is for the second new
        // report.
        assertEquals(1, posted().size());
        Notification alert = posted().get(0);
        assertEquals("New assignment: incident #" + mine, alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert text joins the category and the priority with a middle dot.
        assertEquals("Oil Spill · Critical", alert.extras.getString(Notification.EXTRA_TEXT));
    }
}
