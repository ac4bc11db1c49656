/*
 * Shows staff a filterable list of incidents. Three scope buttons pick "mine", "assigned" or
 * "all", and two spinners pick status and category. Every change calls loadIncidents, which
 * fetches page 1 from EirsApiClient and swaps in a new StaffIncidentAdapter. A non-staff session
 * is sent to MyReportsActivity before any view is bound. All fetches share the loadRequest
 * counter, so a slow reply to an older choice cannot overwrite the list for a newer one. The
 * adapter gets loadIncidents as its callback, so a list item can ask for a refresh.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;

public class StaffIncidentsActivity extends BaseDrawerActivity {

    /**
     * loadIncidents sends these three strings to the server as they are, and updateScopeUi
     * compares against them, so each button maps to exactly one of them.
     */
    private static final String SCOPE_MINE = "mine";
    private static final String SCOPE_ASSIGNED = "assigned";
    private static final String SCOPE_ALL = "all";

    private MaterialButton btnScopeMine;
    private MaterialButton btnScopeAssigned;
    private MaterialButton btnScopeAll;
    private Spinner spinnerStatus;
    private Spinner spinnerCategory;
    private TextView tvMyActiveStat;
    private RecyclerView rv;
    /**
     * Starts as "mine", so the first fetch and the first button styling both use the first scope.
     */
    private String currentScope = SCOPE_MINE;
    /** Only the reply to the latest request is shown. */
    private int loadRequest;

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_staff_incidents;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMyReports;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.nav_my_assignments;
    }

    @Override
    protected void onContentReady() {
        // Checked before any findViewById call, so a non-staff user never triggers a fetch; the
        // return stops the rest of setup from running on a finishing activity.
        if (!sessionManager.isStaff()) {
            startActivity(new Intent(this, MyReportsActivity.class));
            finish();
            return;
        }

        btnScopeMine = findViewById(R.id.btnScopeMine);
        btnScopeAssigned = findViewById(R.id.btnScopeAssigned);
        btnScopeAll = findViewById(R.id.btnScopeAll);
        spinnerStatus = findViewById(R.id.spinnerStatusFilter);
        spinnerCategory = findViewById(R.id.spinnerCategoryFilter);
        tvMyActiveStat = findViewById(R.id.tvMyActiveStat);
        rv = findViewById(R.id.rvStaffIncidents);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // An empty adapter is attached at once, so the RecyclerView has one before the first reply
        // arrives.
        rv.setAdapter(new StaffIncidentAdapter(Collections.emptyList(),
                this::loadIncidents));

        // The views must be found before these two calls use them. Attaching spinner adapters may
        // also fire onItemSelected for position 0, which calls loadIncidents; the request counter
        // makes those extra calls harmless.
        setupFilters();
        setupScopeButtons();
        loadIncidents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without this check, loadIncidents would use spinners and views that onContentReady never
        // bound for a non-staff session. For staff, this reloads the list each time they return
        // from another screen.
        if (sessionManager.isStaff()) {
            loadIncidents();
        }
    }

    private void setupFilters() {
        ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(this,
                R.array.incident_status_filters,
                android.R.layout.simple_spinner_dropdown_item);
        spinnerStatus.setAdapter(statusAdapter);

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,
                R.array.report_categories,
                android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);

        // One listener serves both spinners, because a change to either needs the same full reload
        // using both current values.
        AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadIncidents();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spinnerStatus.setOnItemSelectedListener(reload);
        spinnerCategory.setOnItemSelectedListener(reload);
    }

    private void setupScopeButtons() {
        btnScopeMine.setOnClickListener(v -> selectScope(SCOPE_MINE));
        btnScopeAssigned.setOnClickListener(v -> selectScope(SCOPE_ASSIGNED));
        btnScopeAll.setOnClickListener(v -> selectScope(SCOPE_ALL));
        updateScopeUi();
    }

    private void selectScope(String scope) {
        currentScope = scope;
        updateScopeUi();
        loadIncidents();
    }

    private void updateScopeUi() {
        styleScopeButton(btnScopeMine, SCOPE_MINE.equals(currentScope));
        styleScopeButton(btnScopeAssigned, SCOPE_ASSIGNED.equals(currentScope));
        styleScopeButton(btnScopeAll, SCOPE_ALL.equals(currentScope));
    }

    private void styleScopeButton(MaterialButton button, boolean selected) {
        // One dp converted to pixels. At density 2.0 this gives 2 px; the cast truncates, so
        // density 1.5 gives 1 px.
        int strokePx = (int) (1f * getResources().getDisplayMetrics().density);
        // A selected button gets a filled green tint and no border. The others clear the tint and
        // get a thin outline, so only the current scope looks active.
        if (selected) {
            button.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.eirs_green));
            button.setTextColor(Color.WHITE);
            button.setStrokeWidth(0);
        } else {
            button.setBackgroundTintList(null);
            button.setTextColor(ContextCompat.getColor(this, R.color.eirs_navy));
            button.setStrokeColor(ContextCompat.getColorStateList(this, R.color.upload_border));
            button.setStrokeWidth(strokePx);
        }
    }

    /**
     * Position 0 of each spinner array means no filter and maps to an empty string, as does a
     * negative position when nothing is selected. Otherwise the visible label text itself is sent.
     */
    private String filterValue(Spinner spinner) {
        if (spinner.getSelectedItemPosition() <= 0) {
            return "";
        }
        return spinner.getSelectedItem().toString();
    }

    private void loadIncidents() {
        String status = filterValue(spinnerStatus);
        String category = filterValue(spinnerCategory);
        // Each call takes a new number. The callback compares it with the latest, so only the
        // newest reply updates the screen.
        final int request = ++loadRequest;

        // Only page 1 is requested, so the list holds just the first page the server returns for
        // this scope and these filters.
        EirsApiClient.getInstance(this).fetchStaffIncidents(
                currentScope, "", category, status, "", 1,
                new EirsApiClient.ApiCallback<EirsApiClient.StaffIncidentsResult>() {
                    @Override
                    public void onSuccess(EirsApiClient.StaffIncidentsResult result) {
                        // A reply is dropped if a newer loadIncidents has started since. For
                        // example, reply 3 arriving after request 4 was sent is ignored.
                        if (request != loadRequest) {
                            return;
                        }
                        tvMyActiveStat.setText(getString(R.string.stat_my_active, result.myActive));
                        // Each reply gets a fresh adapter rather than updating the old one, and it
                        // again receives loadIncidents as its refresh callback.
                        rv.setAdapter(new StaffIncidentAdapter(result.incidents,
                                StaffIncidentsActivity.this::loadIncidents));
                    }

                    @Override
                    public void onError(String message) {
                        // Errors are not checked against the request counter, so a failure from an
                        // older request still shows a toast.
                        Toast.makeText(StaffIncidentsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
