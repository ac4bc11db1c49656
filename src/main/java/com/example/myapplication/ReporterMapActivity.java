/*
 * Shows a reporter's incidents on a map drawn by a local HTML page inside a WebView, filtered by a
 * category spinner and a status spinner. Staff users are sent away at once because the activity
 * finishes. On the first load and on each filter change, it asks the API client for map data,
 * builds a JSON payload and calls the page's loadIncidents function. If the page is still loading,
 * that script waits in pendingMapJs and onPageFinished runs it. Taps on the page come back through
 * a JavaScript bridge and open the incident detail screen.
 */
package com.example.myapplication;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReporterMapActivity extends BaseDrawerActivity {

    private WebView mapWebView;
    private ProgressBar progressMap;
    private Spinner spinnerCategory;
    private Spinner spinnerStatus;
    /**
     * Holds a script built before the page finished loading. onPageFinished runs it once and then
     * sets it back to null so it is not run again.
     */
    private String pendingMapJs;

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_reporter_map;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMap;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.reporter_map_title;
    }

    @Override
    protected void onContentReady() {
        // Finishing and returning here skips all view setup, so nothing below runs for staff.
        if (sessionManager.isStaff()) {
            finish();
            return;
        }

        mapWebView = findViewById(R.id.reporterMapWebView);
        progressMap = findViewById(R.id.progressMap);
        spinnerCategory = findViewById(R.id.spinnerMapCategory);
        spinnerStatus = findViewById(R.id.spinnerMapStatus);

        // The filters must be set up before loading, since loadMapData reads the selected spinner
        // positions.
        setupFilters();
        setupMap();
        loadMapData();
    }

    private void setupFilters() {
        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,
                R.array.report_categories, android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);

        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(this,
                R.array.incident_status_filters, android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);

        // One listener serves both spinners, so changing either filter fetches again with both
        // current values.
        AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadMapData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        spinnerCategory.setOnItemSelectedListener(reload);
        spinnerStatus.setOnItemSelectedListener(reload);
    }

    private void setupMap() {
        WebSettings settings = mapWebView.getSettings();
        // JavaScript must be enabled for loadIncidents to run and for the page to reach the
        // bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The bridge is exposed to page scripts as AndroidMap. Its callback moves to the UI thread
        // through runOnUiThread before starting the detail activity, because bridge calls arrive
        // off the main thread.
        mapWebView.addJavascriptInterface(new StaffMapBridge(incidentId -> runOnUiThread(() -> startActivity(
                ReporterIncidentDetailActivity.intent(ReporterMapActivity.this, incidentId)))), "AndroidMap");

        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pendingMapJs != null) {
                    view.evaluateJavascript(pendingMapJs, null);
                    pendingMapJs = null;
                }
            }
        });

        mapWebView.loadUrl("file:///android_asset/staff_map.html");
    }

    private void loadMapData() {
        // The progress bar stays visible until one of the two callbacks hides it.
        progressMap.setVisibility(View.VISIBLE);
        String category = filterValue(spinnerCategory);
        String status = filterValue(spinnerStatus);

        EirsApiClient.getInstance(this).fetchMapData(category, status, new EirsApiClient.ApiCallback<EirsApiClient.MapData>() {
            @Override
            public void onSuccess(EirsApiClient.MapData data) {
                progressMap.setVisibility(View.GONE);
                pushIncidentsToMap(data);
            }

            @Override
            public void onError(String message) {
                progressMap.setVisibility(View.GONE);
                Toast.makeText(ReporterMapActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String filterValue(Spinner spinner) {
        // Position 0, or -1 when nothing is selected, means no filter and gives an empty string.
        // Position 2 gives the text of the third entry.
        if (spinner.getSelectedItemPosition() <= 0) {
            return "";
        }
        return spinner.getSelectedItem().toString();
    }

    private void pushIncidentsToMap(EirsApiClient.MapData data) {
        try {
            JSONObject payload = new JSONObject();
            JSONObject center = new JSONObject();
            center.put("lat", data.centerLat);
            center.put("lng", data.centerLng);
            payload.put("center", center);

            JSONArray incidents = new JSONArray();
            for (IncidentReport report : data.incidents) {
                // Incidents without both coordinates cannot be placed, so they are left out of the
                // payload instead of being sent with nulls.
                if (report.latitude == null || report.longitude == null) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("id", report.id);
                row.put("category", report.category);
                row.put("status", report.serverStatus);
                row.put("status_display", report.statusDisplay);
                row.put("barangay", report.barangay);
                row.put("latitude", report.latitude);
                row.put("longitude", report.longitude);
                incidents.put(row);
            }
            payload.put("incidents", incidents);

            // JSONObject.toString gives a literal that JavaScript reads directly, producing for
            // example loadIncidents({"center":{...},"incidents":[...]});.
            String js = "loadIncidents(" + payload + ");";
            // Defer until the page has finished loading.
            if (mapWebView.getProgress() < 100) {
                pendingMapJs = js;
            } else {
                mapWebView.evaluateJavascript(js, null);
            }
        } catch (Exception ex) {
            // Any failure while building the payload shows a short error toast and leaves the map
            // as it was.
            Toast.makeText(this, R.string.map_load_error, Toast.LENGTH_SHORT).show();
        }
    }
}
