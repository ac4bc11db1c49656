/*
 * Shows staff incidents on a map page loaded from the app's assets into a WebView. The category
 * and status spinners trigger loadMapData, which fetches from EirsApiClient. pushIncidentsToMap
 * turns the reply into a JSON payload and calls the page's loadIncidents function. The page may
 * still be loading when data arrives, so the script is held in pendingMapJs and run by
 * onPageFinished. In the other direction, the page calls StaffMapBridge through the "AndroidMap"
 * object, and the chosen incident id opens StaffIncidentDetailActivity on the UI thread.
 */
package com.example.myapplication;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffMapActivity extends BaseDrawerActivity {

    private WebView mapWebView;
    private ProgressBar progressMap;
    private Spinner spinnerCategory;
    private Spinner spinnerStatus;
    /**
     * Holds at most one script. A newer payload replaces one that has not been sent, so only the
     * latest data is pushed when the page finishes loading.
     */
    private String pendingMapJs;

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_staff_map;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMap;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.nav_gis_map;
    }

    @Override
    protected void onContentReady() {
        // A non-staff session simply closes, before any view is bound or any network call is made.
        if (!sessionManager.isStaff()) {
            finish();
            return;
        }

        mapWebView = findViewById(R.id.staffMapWebView);
        progressMap = findViewById(R.id.progressMap);
        spinnerCategory = findViewById(R.id.spinnerMapCategory);
        spinnerStatus = findViewById(R.id.spinnerMapStatus);

        // The spinner listeners may call loadMapData while the page is still loading; pendingMapJs
        // covers that, so this order is safe.
        setupFilters();
        setupMap();
        loadMapData();

        MaterialButton btnPredictive = findViewById(R.id.btnPredictiveFromMap);
        btnPredictive.setOnClickListener(v -> startActivity(
                new Intent(this, PredictiveInsightsActivity.class)));
    }

    private void setupFilters() {
        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,
                R.array.report_categories, android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);

        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(this,
                R.array.incident_status_filters, android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);

        // As in the list screen, a change to either spinner reloads using both current values.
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
        // The page's loadIncidents function and the bridge both need JavaScript; DOM storage is
        // enabled as well.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // WebView calls JavascriptInterface methods on a background thread, so the selected id is
        // moved to the UI thread before an activity is started.
        mapWebView.addJavascriptInterface(new StaffMapBridge(incidentId ->
                runOnUiThread(() -> openIncident(incidentId))), "AndroidMap");

        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the held script once the page is ready, then clears it so later page loads
                // do not replay it.
                if (pendingMapJs != null) {
                    view.evaluateJavascript(pendingMapJs, null);
                    pendingMapJs = null;
                }
            }
        });
        // The client is set before this load so that onPageFinished fires for it.
        mapWebView.loadUrl("file:///android_asset/staff_map.html");
    }

    private void openIncident(int incidentId) {
        Intent intent = new Intent(this, StaffIncidentDetailActivity.class);
        intent.putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, incidentId);
        startActivity(intent);
    }

    private void loadMapData() {
        // The progress bar is shown for every fetch and hidden on both success and error.
        progressMap.setVisibility(View.VISIBLE);
        String categoryFilter = filterValue(spinnerCategory);
        String statusFilter = filterValue(spinnerStatus);

        EirsApiClient.getInstance(this).fetchMapData(categoryFilter, statusFilter,
                new EirsApiClient.ApiCallback<EirsApiClient.MapData>() {
                    @Override
                    public void onSuccess(EirsApiClient.MapData data) {
                        progressMap.setVisibility(View.GONE);
                        pushIncidentsToMap(data);
                    }

                    @Override
                    public void onError(String message) {
                        progressMap.setVisibility(View.GONE);
                        Toast.makeText(StaffMapActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Same rule as the list screen: position 0, or nothing selected, means no filter.
     */
    private String filterValue(Spinner spinner) {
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
            // Reports with no latitude or longitude cannot be placed, so they are left off the map
            // entirely.
            for (IncidentReport report : data.incidents) {
                if (report.latitude == null || report.longitude == null) {
                    continue;
                }
                JSONObject row = new JSONObject();
                row.put("id", report.id);
                row.put("category", report.category);
                row.put("status", report.serverStatus);
                row.put("status_display", report.statusDisplay);
                // Sends both the enum name, such as "HIGH", and the readable label from
                // priorityLabel, such as "High".
                row.put("priority", report.priority.name());
                row.put("priority_level", priorityLabel(report));
                row.put("reporter_name", report.reporterName);
                row.put("barangay", report.barangay);
                row.put("latitude", report.latitude);
                row.put("longitude", report.longitude);
                incidents.put(row);
            }
            payload.put("incidents", incidents);

            // The payload becomes a JavaScript object literal argument, for example
            // loadIncidents({"center":{...},"incidents":[...]});
            String js = "loadIncidents(" + payload.toString() + ");";
            // Defer until the page has finished loading
            if (mapWebView.getProgress() < 100) {
                // If several replies arrive while the page loads, only the last one is kept and
                // run.
                pendingMapJs = js;
            } else {
                mapWebView.evaluateJavascript(js, null);
            }
        } catch (Exception e) {
            // Any failure while building the payload, such as a null priority at name(), shows a
            // generic toast instead of crashing.
            Toast.makeText(this, R.string.map_load_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps each priority to a title-case label; any other value gives an empty string.
     */
    private static String priorityLabel(IncidentReport report) {
        switch (report.priority) {
            case CRITICAL:
                return "Critical";
            case HIGH:
                return "High";
            case MEDIUM:
                return "Medium";
            case LOW:
                return "Low";
            default:
                return "";
        }
    }
}
