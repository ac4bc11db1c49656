/*
 * Exercises the reporter and staff incident maps against the test server. Fixtures create
 * incidents over the API, the map activity loads its bundled HTML page, and the test reads back
 * the JSON the activity pushed into that page. Filter spinners trigger reloads that are read the
 * same way. Marker taps are replayed through the JavaScript bridge on a separate thread, and
 * navigation is checked from the intents the activity starts. pageIncidents has to follow a
 * settled load because it fires the page-finished callback itself.
 */
package com.example.myapplication;

import static com.example.myapplication.JobFixtures.frames;
import static com.example.myapplication.JobFixtures.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class MapsTest extends ServerTestBase {

    /**
     * The incidents of the last loadIncidents(...) call the page received once it reports loaded
     * (Robolectric's WebView never reaches progress 100 by itself, so the data waits for this).
     */
    private static JSONArray pageIncidents(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        // Calling onPageFinished by hand releases the waiting data; the activity is then expected
        // to have evaluated a loadIncidents(...) call, which the shadow keeps as the last script.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js, js != null && js.startsWith("loadIncidents("));
        // The argument is cut out between the prefix and the final two characters, which assumes
        // the script ends in ");". For example, loadIncidents({"incidents":[...]}); yields the
        // object literal.
        return new JSONObject(js.substring("loadIncidents(".length(), js.length() - 2)).getJSONArray("incidents");
    }

    private static JSONArray reload(Activity activity, WebView web, int spinnerId, int position) throws Exception {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        frames();
        settle(activity);
        // Checking that the progress bar is gone makes sure the filtered reload finished before
        // the page is asked for its data.
        assertEquals(View.GONE, activity.findViewById(R.id.progressMap).getVisibility());
        return pageIncidents(web);
    }

    /** Marker taps reach the bridge from the page's own thread. */
    private static void tapMarker(WebView web, int id) throws Exception {
        StaffMapBridge bridge = (StaffMapBridge) shadowOf(web).getJavascriptInterface("AndroidMap");
        // The join makes the tap complete before the test goes on, but the start of the detail
        // screen is still awaited by polling in waitForStart.
        Thread page = new Thread(() -> bridge.onIncidentSelected(id));
        page.start();
        page.join();
    }

    private static Intent waitForStart(Activity activity) {
        // peek leaves the intent queued, so the following get returns the same one.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reporterMapShowsCasesFiltersByCategoryAndOpensMarker() throws Exception {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        int water = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        int dumping = reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        // A second account is registered and files a third report; the count of two below expects
        // the reporter map to list only the signed-in reporter's cases.
        new JobFixtures().post("/api/register", new FormBody.Builder().add("first_name", "Ana").add("last_name", "Lim")
                .add("street_address", "5 Luna St.").add("barangay", "Taloc").add("city", "Bago City")
                .add("mobile_number", "09181234567").add("email", "ana@eirs.test").add("password", "anapass12").build());
        JobFixtures.signedIn("ana@eirs.test", "anapass12").submit("Water Pollution", "Dead fish by the dam", 10.60, 122.95);
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);

        ReporterMapActivity map = Robolectric.buildActivity(ReporterMapActivity.class).setup().get();
        WebView web = map.findViewById(R.id.reporterMapWebView);
        settle(map);
        assertEquals("file:///android_asset/staff_map.html", shadowOf(web).getLastLoadedUrl());
        JSONArray all = pageIncidents(web);
        assertEquals(2, all.length());
        // Index 0 is the later submission, so the page's list is expected newest first.
        assertEquals(dumping, all.getJSONObject(0).getInt("id"));

        // The test expects category position 2 to keep only the water case, whose status reads
        // "Under Review".
        JSONArray waterOnly = reload(map, web, R.id.spinnerMapCategory, 2);
        assertEquals(1, waterOnly.length());
        assertEquals(water, waterOnly.getJSONObject(0).getInt("id"));
        assertEquals("Under Review", waterOnly.getJSONObject(0).getString("status"));

        tapMarker(web, water);
        Intent opened = waitForStart(map);
        assertEquals(ReporterIncidentDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(water, opened.getIntExtra(ReporterIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));
    }

    @Test
    public void staffMapFiltersByStatusOpensMarkerAndPredictive() throws Exception {
        JobFixtures reporter = JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        int verified = reporter.submit("Water Pollution", "Oily sheen on the creek", 10.531, 122.835);
        int open = reporter.submit("Illegal Dumping", "Garbage pile by the road", 10.545, 122.850);
        // Staff confirms only the first case, so status position 3 is expected to keep just that
        // one, with priority "High".
        JobFixtures.signedIn(JobFixtures.STAFF, JobFixtures.STAFF_PW).confirm(verified);
        signIn(JobFixtures.STAFF, JobFixtures.STAFF_PW);

        StaffMapActivity map = Robolectric.buildActivity(StaffMapActivity.class).setup().get();
        WebView web = map.findViewById(R.id.staffMapWebView);
        settle(map);
        JSONArray all = pageIncidents(web);
        assertEquals(2, all.length());
        assertEquals("Juan Dela Cruz", all.getJSONObject(0).getString("reporter_name"));

        JSONArray verifiedOnly = reload(map, web, R.id.spinnerMapStatus, 3);
        assertEquals(1, verifiedOnly.length());
        assertEquals(verified, verifiedOnly.getJSONObject(0).getInt("id"));
        assertEquals("High", verifiedOnly.getJSONObject(0).getString("priority_level"));

        tapMarker(web, open);
        Intent opened = waitForStart(map);
        assertEquals(StaffIncidentDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(open, opened.getIntExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, 0));

        // The predictive button starts its activity directly, so its intent is read without
        // polling.
        map.findViewById(R.id.btnPredictiveFromMap).performClick();
        assertEquals(PredictiveInsightsActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }
}
