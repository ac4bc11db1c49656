/*
 * Lists a staff member's jobs for the day using StaffJobAdapter. loadJobs reads the most accurate
 * last known location when permission allows, and passes it, or nulls, to fetchStaffJobs. The
 * reply fills the adapter and shows or hides an empty-list message. Card buttons open
 * StaffIncidentDetailActivity or hand navigation to AssignmentNotifier. A non-staff session
 * finishes at once.
 */
package com.example.myapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class StaffTodayJobsActivity extends BaseDrawerActivity {

    private StaffJobAdapter adapter;
    private TextView tvEmpty;

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_staff_jobs;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMyReports;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.staff_jobs_title;
    }

    @Override
    protected void onContentReady() {
        if (!sessionManager.isStaff()) {
            finish();
            return;
        }

        tvEmpty = findViewById(R.id.tvJobsEmpty);
        RecyclerView rv = findViewById(R.id.rvJobs);
        adapter = new StaffJobAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // The listener can be set after setAdapter because it is read when rows are bound. Because
        // one is set, the adapter's own ACTION_VIEW fallback is not used here.
        adapter.setListener(new StaffJobAdapter.OnJobClickListener() {
            @Override
            public void onOpen(JSONObject job) {
                Intent intent = new Intent(StaffTodayJobsActivity.this, StaffIncidentDetailActivity.class);
                // A job with no id sends 0 as the incident id.
                intent.putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, job.optInt("id", 0));
                startActivity(intent);
            }

            @Override
            public void onNavigate(JSONObject job) {
                AssignmentNotifier.openNavigation(StaffTodayJobsActivity.this, job);
            }
        });

        loadJobs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the jobs and runs AssignmentNotifier.sync on every resume, for staff sessions
        // only.
        if (sessionManager.isStaff()) {
            loadJobs();
            AssignmentNotifier.sync(this);
        }
    }

    /**
     * Location is optional. lat and lng stay null when permission is missing, when there is no
     * LocationManager, or when no enabled provider has a cached fix.
     */
    private void loadJobs() {
        Double lat = null;
        Double lng = null;
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm != null) {
                    Location best = null;
                    // Only enabled providers are checked, and the fix with the smallest accuracy
                    // radius wins; for example, a 10 m network fix beats a 50 m GPS fix. No fresh
                    // fix is requested, so an old cached one can be used.
                    for (String provider : lm.getProviders(true)) {
                        Location loc = lm.getLastKnownLocation(provider);
                        if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy())) {
                            best = loc;
                        }
                    }
                    if (best != null) {
                        lat = best.getLatitude();
                        lng = best.getLongitude();
                    }
                }
            }
        } catch (Exception ignored) {
            // Location is optional; jobs are fetched without it
        }

        EirsApiClient.getInstance(this).fetchStaffJobs(lat, lng,
                new EirsApiClient.ApiCallback<List<JSONObject>>() {
                    @Override
                    public void onSuccess(List<JSONObject> jobs) {
                        adapter.setJobs(jobs);
                        // A null list counts as empty; setJobs has already cleared the adapter in
                        // that case.
                        boolean empty = jobs == null || jobs.isEmpty();
                        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        // On error, the previous list and the empty message stay as they were.
                        Toast.makeText(StaffTodayJobsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
