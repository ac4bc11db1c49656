/*
 * Exercises the incident report screen. Before each test, camera and fine-location permissions are
 * granted, GPS is enabled, a reporter is signed in and internet is available. fillReport fills the
 * form as a user would: a category, a description, a map pick delivered through the WebView's
 * JavaScript bridge from another thread, and one camera capture followed by a GPS fix. It keeps
 * the ActivityController in screen so a test can recreate the activity. The tests cover the online
 * photo check and submission, an edit during a running check, evidence kept across recreation, and
 * the offline queue that uploads once internet returns.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ShadowFdImageDecoder.class)
public class ReportIncidentActivityTest extends ServerTestBase {

    @Before
    public void signedInReporterWithCameraAndLocation() {
        // Permissions and the GPS provider are set before fillReport builds the activity, so its
        // checks at creation already pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        // Online is the default. The offline test switches it off before calling fillReport.
        setInternet(true);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Set by fillReport. The recreate test needs the controller, because after recreation
     * screen.get() returns the new instance.
     */
    private ActivityController<ReportIncidentActivity> screen;

    /** The GPS fix that a capture waits for, then the verification debounce. */
    private void gpsFixAfterCapture() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.5389);
        fix.setLongitude(122.8390);
        // A 6-metre accuracy and a current timestamp give the screen a recent, precise fix for the
        // capture.
        fix.setAccuracy(6f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Robolectric's paused main looper advances its clock by 700 ms and runs only the tasks
        // due in that span, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Fills the form as the user does: category, description, a map pick and one camera photo. */
    private ReportIncidentActivity fillReport() throws Exception {
        screen = Robolectric.buildActivity(ReportIncidentActivity.class).setup();
        ReportIncidentActivity activity = screen.get();
        ((Spinner) activity.findViewById(R.id.spinnerCategory)).setSelection(1);
        ((TextView) activity.findViewById(R.id.etDescription)).setText("Garbage dumped by the river bank");

        // Fetches the object the activity registered under the name AndroidMap and casts it to
        // MapBridge.
        MapBridge bridge = (MapBridge) shadowOf((WebView) activity.findViewById(R.id.mapWebView))
                .getJavascriptInterface("AndroidMap");
        // Calls the bridge off the main thread, as page JavaScript would. join makes sure the call
        // has returned before frames() runs and the label is read.
        Thread page = new Thread(() -> bridge.onLocationSelected(10.53871, 122.83912));
        page.start();
        page.join();
        JobFixtures.frames();
        // The label shows the picked coordinates to five decimals.
        assertEquals("📍 10.53871, 122.83912", text(activity, R.id.tvLocationAddress));

        // camera() clicks the photo button and returns the started intent. The data is null, so
        // the activity has to count the capture from its own state, not from result data.
        shadowOf(activity).receiveResult(JobFixtures.camera(activity, R.id.btnTakePhoto).intent, Activity.RESULT_OK, null);
        gpsFixAfterCapture();
        // One capture out of a maximum of three, with one row in the evidence list.
        assertEquals("Evidence: 1 of 3", text(activity, R.id.tvEvidenceCount));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.layoutEvidenceList)).getChildCount());
        return activity;
    }

    @Test
    public void onlineReportIsPhotoCheckedSubmittedAndShownInMyReports() throws Exception {
        ReportIncidentActivity activity = fillReport();
        View submit = activity.findViewById(R.id.btnSubmitReport);
        // Submission is enabled only after the photo check reports that the evidence matches the
        // category.
        waitFor(submit::isEnabled);
        assertEquals("Evidence matches the category: Illegal Dumping", text(activity, R.id.tvAiPhotoStatus));
        assertEquals("Submit Report", text(activity, R.id.btnSubmitReport));

        submit.performClick();
        // Submission is asynchronous. Finishing marks success, and the toast and next screen are
        // read after it.
        waitFor(activity::isFinishing);
        assertEquals("Report submitted. Thank you!", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyReportsActivity.class.getName(), next.getComponent().getClassName());

        // Builds My Reports from the very intent the report screen started, with any extras it
        // carries.
        MyReportsActivity reports = Robolectric.buildActivity(MyReportsActivity.class, next).setup().get();
        RecyclerView list = reports.findViewById(R.id.rvAllReports);
        // The list fills asynchronously from the server, so the test polls until one row appears.
        waitFor(() -> JobFixtures.count(list) == 1);
        View row = JobFixtures.row(list, 0);
        assertEquals("Illegal Dumping", ((TextView) row.findViewById(R.id.tvCategory)).getText().toString());
        assertEquals("Garbage dumped by the river bank",
                ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
    }

    @Test
    public void checkStillRunningWhenTheDescriptionChangesDoesNotCountForTheNewText() throws Exception {
        ReportIncidentActivity activity = fillReport();
        ((TextView) activity.findViewById(R.id.etDescription)).setText("Garbage dumped and burned by the river bank");
        // OkHttp runs calls on its own threads, which idling the looper cannot drain. The loop
        // sleeps in real time until nothing is running or queued.
        okhttp3.Dispatcher calls = JobFixtures.calls(app);
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) Thread.sleep(10);
        // Delivers the callbacks those calls posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        View submit = activity.findViewById(R.id.btnSubmitReport);
        // The check that started for the old description finished, but submission stays disabled,
        // so its result was not applied to the edited text.
        assertFalse(submit.isEnabled());

        // Advancing 700 ms lets the delayed re-check for the new text start, and waitFor then sees
        // it pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(submit::isEnabled);
        assertEquals("Evidence matches the category: Illegal Dumping", text(activity, R.id.tvAiPhotoStatus));
    }

    @Test
    public void evidenceSurvivesTheScreenBeingRecreatedWhileTheCameraIsOpen() throws Exception {
        // fillReport leaves one capture; the camera is opened again before recreation.
        ShadowActivity.IntentForResult camera = JobFixtures.camera(fillReport(), R.id.btnTakePhoto);
        // Destroys the activity and builds a new one through the controller, so the camera result
        // reaches a fresh instance.
        screen.recreate();
        // Delivers the result straight to the new instance with the request code of the camera
        // intent started before recreation.
        shadowOf(screen.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        gpsFixAfterCapture();
        // Two captures show that the first one carried over into the recreated screen.
        assertEquals("Evidence: 2 of 3", text(screen.get(), R.id.tvEvidenceCount));
        assertEquals(2, ((LinearLayout) screen.get().findViewById(R.id.layoutEvidenceList)).getChildCount());
    }

    @Test
    public void offlineReportIsQueuedShownAndUploadedWhenBackOnline() throws Exception {
        // Offline before the screen is built, so it starts in offline mode.
        setInternet(false);
        ReportIncidentActivity activity = fillReport();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvOfflineBanner).getVisibility());
        assertEquals("Offline: evidence will be checked after upload.", text(activity, R.id.tvAiPhotoStatus));
        assertEquals("Save Offline", text(activity, R.id.btnSubmitReport));

        // Saving offline is synchronous. The toast and queue count are checked without waiting.
        activity.findViewById(R.id.btnSubmitReport).performClick();
        assertEquals("Saved on this device. It will upload when you are online.", ShadowToast.getTextOfLatestToast());
        // The store is a process-wide singleton, and the base class resets it after each test.
        assertEquals(1, PendingReportStore.getInstance(app).countPending());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyReportsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MyReportsActivity> controller = Robolectric.buildActivity(MyReportsActivity.class, next).setup();
        MyReportsActivity reports = controller.get();
        assertEquals("Reports waiting to upload: 1", text(reports, R.id.tvOfflinePendingBanner));
        LinearLayout queued = reports.findViewById(R.id.layoutPendingOfflineList);
        assertEquals(1, queued.getChildCount());
        String row = ((TextView) queued.getChildAt(0)).getText().toString();
        // Only the category prefix and the Waiting suffix are fixed. The middle part of the row is
        // not checked.
        assertTrue(row, row.startsWith("Illegal Dumping · ") && row.endsWith(" · Waiting"));

        // Going online also notifies the registered network callbacks, which is how the queue
        // learns it can upload.
        setInternet(true);
        // Two seconds of looper time lets any delayed upload trigger run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> PendingReportStore.getInstance(app).countPending() == 0
                && reports.findViewById(R.id.tvOfflinePendingBanner).getVisibility() == View.GONE);
        assertEquals("Uploaded: 1. Still waiting: 0.", ShadowToast.getTextOfLatestToast());

        // The uploaded report is expected in the server list only after a pause and resume cycle.
        controller.pause().resume();
        RecyclerView list = reports.findViewById(R.id.rvAllReports);
        waitFor(() -> JobFixtures.count(list) == 1);
        assertEquals("Garbage dumped by the river bank",
                ((TextView) JobFixtures.row(list, 0).findViewById(R.id.tvDescription)).getText().toString());
    }
}
