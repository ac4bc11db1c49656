/*
 * Checks the reporter's dashboard, report list and case detail screens against data seeded on the
 * server through JobFixtures. The seed has three reports by the reporter, the first confirmed by a
 * staff account, and one report by a second staff account. The app's session is then signed in as
 * the reporter, so the screens load as that user. Counts, row order, labels and notification texts
 * asserted here are what the server returns for that seed.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReporterScreensTest extends ServerTestBase {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each stat card is a layout whose value sits in tvStatValue, so the card is found first and
     * the value inside it.
     */
    private static String stat(Activity a, int card) {
        return text(a.findViewById(card), R.id.tvStatValue);
    }

    /** Three cases of the reporter (the first verified on site) and one of somebody else. */
    private int threeReportsOneVerified() {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        int dumping = reporter.submit("Illegal Dumping", "Sacks of trash by the road", 10.5401, 122.8402);
        reporter.submit("Air Pollution", "Black smoke from a chimney", 10.5501, 122.8502);
        reporter.submit("Water Pollution", "Foam on the creek", 10.5451, 122.8452);
        // Confirmation by staff turns the first report from pending to verified.
        JobFixtures.signedIn(JobFixtures.STAFF, JobFixtures.STAFF_PW).confirm(dumping);
        // This report belongs to another account, so the reporter's totals stay at three.
        JobFixtures.signedIn(JobFixtures.STAFF2, JobFixtures.STAFF2_PW)
                .submit("Noise Pollution", "Someone else's case", 10.5601, 122.8602);
        // Signing in last leaves the app's own session as the reporter's.
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        return dumping;
    }

    @Test
    public void dashboardShowsServerCountsRecentReportsAndNotifications() {
        threeReportsOneVerified();
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The total reaching three shows the server data has loaded. Two reports are still pending
        // and one is verified.
        waitFor(() -> "3".equals(stat(a, R.id.statTotal)));
        assertEquals("2", stat(a, R.id.statPending));
        assertEquals("1", stat(a, R.id.statVerified));
        assertEquals("0", stat(a, R.id.statResolved));
        // tvWelcome is looked up from the content root.
        assertEquals("Welcome back, Juan", text(a.findViewById(android.R.id.content), R.id.tvWelcome));

        RecyclerView recent = a.findViewById(R.id.rvReports);
        assertEquals(3, JobFixtures.count(recent));
        View row = JobFixtures.row(recent, 0);
        // Rows are newest first, so the third report submitted heads the list.
        assertEquals("#3", text(row, R.id.tvReportId));
        assertEquals("Water Pollution", text(row, R.id.tvCategory));
        assertEquals("Under Review", text(row, R.id.tvStatus));
        assertEquals("High", text(row, R.id.tvPriority));

        RecyclerView notes = a.findViewById(R.id.rvNotifications);
        // Seven notifications arrive, newest first, led by the on-site verification of report #1.
        // The nav badge shows the same count.
        assertEquals(7, JobFixtures.count(notes));
        assertEquals("Report #1 was verified on site by Maria Santos.",
                text(JobFixtures.row(notes, 0), R.id.tvNotificationMessage));
        assertEquals("7", text(a.findViewById(android.R.id.content), R.id.tvNavNotifBadge));
    }

    @Test
    public void myReportsListsOwnCasesWithCountsAndARowOpensItsDetail() {
        int dumping = threeReportsOneVerified();
        // My Reports is opened with internet marked available.
        setInternet(true);
        MyReportsActivity a = Robolectric.buildActivity(MyReportsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rvAllReports);
        waitFor(() -> JobFixtures.count(list) == 3);
        assertEquals("3", stat(a, R.id.statTotal));
        assertEquals("2", stat(a, R.id.statPending));
        assertEquals("1", stat(a, R.id.statVerified));
        assertEquals("0", stat(a, R.id.statResolved));
        assertEquals(View.GONE, a.findViewById(R.id.tvEmptyReports).getVisibility());

        // Newest first again, so the first report, the verified one, is the last row at index 2.
        assertEquals("Water Pollution", text(JobFixtures.row(list, 0), R.id.tvCategory));
        View verified = JobFixtures.row(list, 2);
        assertEquals("Verified", text(verified, R.id.tvStatus));
        verified.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReporterIncidentDetailActivity.class.getName(), next.getComponent().getClassName());
        // The row click passes the incident id as an extra, and 0 is the default when it is
        // missing.
        assertEquals(dumping, next.getIntExtra(ReporterIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));
    }

    @Test
    public void caseDetailShowsFieldsTimelineImagesAndSendsAMessage() {
        // submit returns the server id of the new report, which the detail intent then carries.
        int id = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW)
                .submit("Illegal Dumping", "Sacks of trash by the road", 10.5401, 122.8402);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);

        ReporterIncidentDetailActivity a = Robolectric.buildActivity(ReporterIncidentDetailActivity.class,
                ReporterIncidentDetailActivity.intent(app, id)).setup().get();
        View content = a.findViewById(R.id.layoutContent);
        // Content is made visible only once the case has loaded.
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertEquals("#" + id + " · Illegal Dumping", text(content, R.id.tvDetailTitle));
        assertEquals("Under Review", text(content, R.id.tvDetailStatus));
        assertEquals("Medium", text(content, R.id.tvDetailPriority));
        assertEquals("Sacks of trash by the road", text(content, R.id.tvDetailDescription));
        // The location has three lines: the area name, the area with the city, and the coordinates
        // to five decimals.
        assertEquals("Malingin\nMalingin, Bago City\n10.54010, 122.84020", text(content, R.id.tvDetailLocation));
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.layoutWorkflowSteps)).getChildCount());

        LinearLayout timeline = a.findViewById(R.id.layoutTimelineEvents);
        // Two timeline events. The first records the submission with its evidence count and
        // priority.
        assertEquals(2, timeline.getChildCount());
        assertEquals("Report submitted with 1 evidence file(s). Priority: Medium.",
                text(timeline.getChildAt(0), R.id.tvTimelineMessage));
        LinearLayout images = a.findViewById(R.id.layoutImageGallery);
        assertEquals(1, images.getChildCount());
        assertEquals("Evidence 1 (photo)", text(images.getChildAt(0), R.id.tvImageCaption));
        LinearLayout messages = a.findViewById(R.id.layoutMessageList);
        // With no messages, the only child is a plain TextView placeholder.
        assertEquals("No messages yet.", ((TextView) messages.getChildAt(0)).getText().toString());

        ((TextView) a.findViewById(R.id.etCaseMessage)).setText("Is anyone coming to check?");
        a.findViewById(R.id.btnSendMessage).performClick();
        // The child count is 1 both before and after sending, so the wait also requires a real
        // message row with tvMessageBody.
        waitFor(() -> messages.getChildCount() == 1 && messages.getChildAt(0).findViewById(R.id.tvMessageBody) != null);
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("Is anyone coming to check?", text(messages.getChildAt(0), R.id.tvMessageBody));
        // Message meta starts with the sender's full name and a separator, followed by unchecked
        // text.
        assertTrue(text(messages.getChildAt(0), R.id.tvMessageMeta).startsWith("Juan Dela Cruz · "));
        // The input is cleared after a successful send.
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.etCaseMessage));
    }
}
