/*
 * Robolectric tests that drive the staff screens end to end. Each test files reports through a
 * reporter fixture, signs the app in as a staff account, builds an activity and waits for its load
 * before asserting on views. The tests cover dashboard counts and the critical list, incident list
 * filters, field photos kept across activity recreation, the confirm-then-resolve workflow as the
 * reporter later sees it, and today's jobs ordered by a simulated GPS fix. Navigation checks read
 * the started intent, so each check comes right after the click that caused it.
 */
package com.example.myapplication;

import static com.example.myapplication.JobFixtures.count;
import static com.example.myapplication.JobFixtures.frames;
import static com.example.myapplication.JobFixtures.row;
import static com.example.myapplication.JobFixtures.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StaffWorkTest extends ServerTestBase {

    /**
     * Fixture signed in as the reporter account, replaced before every test; tests use it only to
     * file reports and keep the ids it returns.
     */
    private JobFixtures reporter;

    @Before
    public void reporterDevice() {
        reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
    }

    /**
     * Throws ClassCastException when the id belongs to a view that is not a TextView, and
     * NullPointerException when root holds no view with that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every stat card holds a view with the id tvStatValue, so the search starts from the card's
     * own view; searching from the activity would return the first match, whichever card that is.
     */
    private static String stat(Activity a, int card) {
        return text(a.findViewById(card), R.id.tvStatValue);
    }

    /**
     * getNextStartedActivity consumes a recorded started intent, so each call must follow the
     * click it checks. It gives null when nothing was started, and the next line then fails with a
     * NullPointerException.
     */
    private static Intent started(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void dashboardShowsCountsCriticalAndRecentAndPendingCardOpensTodaysJobs() {
        int oil = reporter.submit("Oil Spill", "Oil leaking into the river", 10.520, 122.820);
        int water = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        // A separate fixture, signed in as the second staff account, confirms the water report.
        // When this account loads the dashboard, one case is Verified and two are still pending.
        JobFixtures.signedIn(JobFixtures.STAFF2, JobFixtures.STAFF2_PW).confirm(water);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);

        StaffDashboardActivity dash = Robolectric.buildActivity(StaffDashboardActivity.class).setup().get();
        RecyclerView recent = dash.findViewById(R.id.rvReports);
        // The dashboard loads asynchronously, and three rows in the recent list are the sign that
        // its data has arrived before the stat cards are read.
        waitFor(() -> count(recent) == 3);
        assertEquals("3", stat(dash, R.id.statTotal));
        assertEquals("2", stat(dash, R.id.statPending));
        assertEquals("1", stat(dash, R.id.statVerified));
        // On the staff dashboard the card with id statResolved is expected to carry the label
        // Critical and show 1, for the oil report alone.
        assertEquals("Critical", text(dash.findViewById(R.id.statResolved), R.id.tvStatLabel));
        assertEquals("1", stat(dash, R.id.statResolved));
        // Only the oil report is expected in the critical list, so its row 0 is the row clicked
        // below.
        RecyclerView critical = dash.findViewById(R.id.rvCritical);
        assertEquals(1, count(critical));
        assertEquals("Oil Spill", text(row(critical, 0), R.id.tvCategory));

        // The click must open the staff detail screen with oil's id as an int extra; a missing
        // extra would read as the default 0 and fail the comparison.
        row(critical, 0).performClick();
        assertEquals(oil, started(dash, StaffIncidentDetailActivity.class)
                .getIntExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));
        // The pending card is expected to open today's jobs list.
        dash.findViewById(R.id.statPending).performClick();
        started(dash, StaffTodayJobsActivity.class);
    }

    @Test
    public void incidentsListNarrowsByScopeCategoryAndStatus() {
        // The last of the three reports is confirmed by this same staff account before the list
        // opens, so one of the three is Verified.
        reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        int verified = reporter.submit("Illegal Dumping", "Construction debris dumped", 10.560, 122.870);
        JobFixtures.signedIn(JobFixtures.STAFF, JobFixtures.STAFF_PW).confirm(verified);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);

        StaffIncidentsActivity list = Robolectric.buildActivity(StaffIncidentsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvStaffIncidents);
        // Once settled, the default scope is expected to show two cases, and the header to count
        // the same two as this staff account's active cases.
        settle(app);
        assertEquals(2, count(rows));
        assertEquals("My active cases: 2", text(list.getWindow().getDecorView(), R.id.tvMyActiveStat));

        // The All scope button widens the list to all three reports.
        list.findViewById(R.id.btnScopeAll).performClick();
        settle(app);
        assertEquals(3, count(rows));
        ((Spinner) list.findViewById(R.id.spinnerCategoryFilter)).setSelection(1);
        // A spinner delivers its selection to its listener on a later pass rather than inside
        // setSelection, so frames() and then settle(app) run before counting; category index 1 is
        // expected to match two reports.
        frames();
        settle(app);
        assertEquals(2, count(rows));
        ((Spinner) list.findViewById(R.id.spinnerStatusFilter)).setSelection(3);
        // The filters stack. Status index 3 on top of the category filter is expected to leave
        // only the confirmed report, shown as # plus its id with the Verified label.
        frames();
        settle(app);
        assertEquals(1, count(rows));
        View only = row(rows, 0);
        assertEquals("#" + verified, text(only, R.id.tvReportId));
        assertEquals("Verified", text(only, R.id.tvStatus));
    }

    @Test
    public void fieldPhotosSurviveTheScreenBeingRecreatedWhileTheCameraIsOpen() throws Exception {
        int id = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);
        // Granted before the screen is built, so the camera and location code runs without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<StaffIncidentDetailActivity> screen = Robolectric.buildActivity(StaffIncidentDetailActivity.class,
                new Intent(app, StaffIncidentDetailActivity.class).putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, id)).setup();
        // The confirm panel becoming visible shows the case has loaded and can be inspected, so
        // the camera button is pressed only after that.
        waitFor(() -> screen.get().findViewById(R.id.layoutConfirm).getVisibility() == View.VISIBLE);
        // First photo: the camera request that JobFixtures.camera captures is answered with
        // RESULT_OK and no data intent.
        shadowOf(screen.get()).receiveResult(JobFixtures.camera(screen.get(), R.id.btnTakeFieldPhoto).intent, Activity.RESULT_OK, null);

        // Second photo: the camera request is captured on the old instance, and the activity is
        // recreated while that request is still outstanding.
        ShadowActivity.IntentForResult camera = JobFixtures.camera(screen.get(), R.id.btnTakeFieldPhoto);
        screen.recreate();
        // receiveResult looks the request up among intents this instance started, and the
        // recreated instance started none. The result therefore goes straight to onActivityResult
        // with the saved code, and the label must count both photos as 2 of 3.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals("Take field photo (2/3)", text(screen.get().getWindow().getDecorView(), R.id.btnTakeFieldPhoto));
    }

    @Test
    public void caseDetailConfirmsInspectionWithCameraPhotoThenResolvesAndReporterSeesBoth() throws Exception {
        int id = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        Intent open = new Intent(app, StaffIncidentDetailActivity.class).putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, id);
        StaffIncidentDetailActivity detail = Robolectric.buildActivity(StaffIncidentDetailActivity.class, open).setup().get();
        View page = detail.getWindow().getDecorView();
        waitFor(() -> detail.findViewById(R.id.layoutConfirm).getVisibility() == View.VISIBLE);
        // Before confirmation, the meta line is expected to start with Under Review.
        assertTrue(text(page, R.id.tvDetailMeta).startsWith("Under Review"));

        // Clicks on the first two views in the checklist container tick those two items.
        ViewGroup checklist = detail.findViewById(R.id.layoutFieldChecklist);
        checklist.getChildAt(0).performClick();
        checklist.getChildAt(1).performClick();
        ((EditText) detail.findViewById(R.id.etFieldNotes)).setText("Sheen along 50 m of the creek");
        // One camera round trip answered with RESULT_OK should move the button label to 1 of the 3
        // allowed photos.
        ShadowActivity.IntentForResult camera = JobFixtures.camera(detail, R.id.btnTakeFieldPhoto);
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("Take field photo (1/3)", text(page, R.id.btnTakeFieldPhoto));

        // Confirming moves the case to Verified. The test waits for the resolve panel, then checks
        // the toast, the new status and the read-back field notes.
        detail.findViewById(R.id.btnConfirmField).performClick();
        waitFor(() -> detail.findViewById(R.id.layoutResolve).getVisibility() == View.VISIBLE);
        assertEquals("Inspection confirmed. Report #" + id + " is now Verified.", ShadowToast.getTextOfLatestToast());
        assertTrue(text(page, R.id.tvDetailMeta).startsWith("Verified"));
        assertEquals("Field notes: Sheen along 50 m of the creek", text(page, R.id.tvFieldNotesReadback));

        ((Spinner) detail.findViewById(R.id.spinnerResolution)).setSelection(1);
        ((EditText) detail.findViewById(R.id.etResolutionNotes)).setText("Source is the mill outfall");
        // Resolving sends the resolution picked at spinner index 1 and the notes typed above; the
        // meta line turning Resolved is the sign the reply arrived.
        detail.findViewById(R.id.btnResolve).performClick();
        waitFor(() -> text(page, R.id.tvDetailMeta).startsWith("Resolved"));
        // Once the case is resolved, the screen is expected to show tvNoAction in place of further
        // steps.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tvNoAction).getVisibility());

        // The app signs back in as the reporter to view the same case on the reporter's detail
        // screen, opened through that screen's own intent helper.
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        ReporterIncidentDetailActivity mine = Robolectric.buildActivity(ReporterIncidentDetailActivity.class,
                ReporterIncidentDetailActivity.intent(app, id)).setup().get();
        View mineView = mine.getWindow().getDecorView();
        waitFor(() -> mine.findViewById(R.id.layoutContent).getVisibility() == View.VISIBLE);
        assertEquals("Resolved", text(mineView, R.id.tvDetailStatus));
        // The resolution text is the chosen category label, a blank line, then the staff notes.
        assertEquals("Referred to CENRO\n\nSource is the mill outfall", text(mineView, R.id.tvDetailResolution));
        ViewGroup timeline = mine.findViewById(R.id.layoutTimelineEvents);
        // Timeline child 2 is the third entry, and it must record the inspection with the single
        // field photo taken above.
        assertTrue(text(timeline.getChildAt(2), R.id.tvTimelineMessage).startsWith("Field inspection confirmed with 1 photo(s)."));
    }

    @Test
    public void todaysJobsListNearestFirstAndJobOpensCase() {
        // Of these three reports, two are expected in this staff account's job list: the near one
        // and report #1. The literal #1 assumes ids in this test start at 1.
        reporter.submit("Oil Spill", "Oil leaking into the river", 10.600, 122.950);
        reporter.submit("Air Pollution", "Smoke from burning tires", 10.560, 122.870);
        int near = reporter.submit("Noise Pollution", "Karaoke all night", 10.5345, 122.8345);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);
        // Location permission, an enabled GPS provider and a simulated fix at 10.5340, 122.8340
        // give the jobs screen a current position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10.5340);
        here.setLongitude(122.8340);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        StaffTodayJobsActivity jobs = Robolectric.buildActivity(StaffTodayJobsActivity.class).setup().get();
        RecyclerView rows = jobs.findViewById(R.id.rvJobs);
        // The near report lies 0.0005° off the fix in each direction, about 0.08 km, shown as 0.1
        // km. Report #1 is about 14.7 km away, so nearest-first order puts the near report in row
        // 0.
        waitFor(() -> count(rows) == 2);
        View nearest = row(rows, 0);
        assertEquals("#" + near + " · Noise Pollution", text(nearest, R.id.tvJobTitle));
        // The meta line joins status, priority and distance with middle dots, the distance rounded
        // to one decimal.
        assertEquals("Under Review · Low · 0.1 km", text(nearest, R.id.tvJobMeta));
        assertEquals("#1 · Oil Spill", text(row(rows, 1), R.id.tvJobTitle));

        // Each job row has its own open button; the nearest row's button must start the detail
        // screen with that report's id.
        nearest.findViewById(R.id.btnJobOpen).performClick();
        assertEquals(near, started(jobs, StaffIncidentDetailActivity.class)
                .getIntExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));
    }
}
