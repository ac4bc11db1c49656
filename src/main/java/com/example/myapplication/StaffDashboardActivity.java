/*
 * Staff home screen on the dashboard layout. A non-staff session is sent to DashboardActivity;
 * otherwise the new-report button is hidden and the headings get staff text. loadDashboard fetches
 * one DashboardData from EirsApiClient, and its success callback fills four stat cards, the recent
 * and critical incident lists and the notification list, with links to fuller lists. The screen
 * also syncs assignment notifications, registers a device push token, and refetches on resume
 * while the session is staff.
 */
package com.example.myapplication;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class StaffDashboardActivity extends BaseDrawerActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_dashboard;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navDashboard;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.app_name;
    }

    @Override
    protected void onContentReady() {
        // The role check runs before any binding or request, so a non-staff user never loads staff
        // data; finish() takes this screen off the back stack.
        if (!sessionManager.isStaff()) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }

        // Each header lookup is null-checked, so a view the layout lacks is skipped instead of
        // crashing.
        View btnNewReport = findViewById(R.id.btnNewReport);
        if (btnNewReport != null) {
            btnNewReport.setVisibility(View.GONE);
        }

        TextView dashSubtitle = findViewById(R.id.tvDashboardSubtitle);
        if (dashSubtitle != null) {
            dashSubtitle.setText(R.string.staff_dashboard_subtitle);
        }

        TextView recentTitle = findViewById(R.id.tvRecentReportsTitle);
        if (recentTitle != null) {
            recentTitle.setText(R.string.staff_recent_title);
        }

        TextView recentSubtitle = findViewById(R.id.tvRecentReportsSubtitle);
        if (recentSubtitle != null) {
            recentSubtitle.setText(R.string.staff_recent_subtitle);
        }

        loadDashboard();
        AssignmentNotifier.sync(this);
        // The token is local- followed by the device's ANDROID_ID. Both callbacks are empty, so a
        // failed registration shows nothing and does not hold up the screen.
        EirsApiClient.getInstance(this).registerPushToken(
                "local-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override public void onSuccess(JSONObject body) {}
                    @Override public void onError(String message) {}
                });

        // Tapping the pending stat card opens the list of today's jobs.
        View statPending = findViewById(R.id.statPending);
        if (statPending != null) {
            statPending.setOnClickListener(v -> startActivity(
                    new Intent(this, StaffTodayJobsActivity.class)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again whenever the screen returns to the foreground. The check skips the request
        // for a non-staff session, which onContentReady has already redirected.
        if (sessionManager.isStaff()) {
            loadDashboard();
        }
    }

    private void openIncidentDetail(IncidentReport report) {
        Intent intent = new Intent(this, StaffIncidentDetailActivity.class);
        intent.putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, report.id);
        startActivity(intent);
    }

    private void loadDashboard() {
        EirsApiClient.getInstance(this).fetchStaffDashboard(
                new EirsApiClient.ApiCallback<EirsApiClient.DashboardData>() {
                    @Override
                    public void onSuccess(EirsApiClient.DashboardData data) {
                        // The four cards are filled in order: total, pending, verified, and the
                        // statResolved card, which shows the critical count under the critical
                        // label with the pending icon.
                        bindStatCard(R.id.statTotal, R.string.stat_total_reports,
                                String.valueOf(data.total),
                                R.drawable.bg_stat_card_blue, R.drawable.bg_stat_icon_blue,
                                R.drawable.ic_stat_total, R.color.stat_icon_blue);
                        bindStatCard(R.id.statPending, R.string.stat_pending,
                                String.valueOf(data.pending),
                                R.drawable.bg_stat_card_orange, R.drawable.bg_stat_icon_orange,
                                R.drawable.ic_stat_pending, R.color.stat_icon_orange);
                        bindStatCard(R.id.statVerified, R.string.stat_verified,
                                String.valueOf(data.verified),
                                R.drawable.bg_stat_card_green, R.drawable.bg_stat_icon_green,
                                R.drawable.ic_stat_verified, R.color.stat_icon_green);
                        bindStatCard(R.id.statResolved, R.string.stat_critical,
                                String.valueOf(data.critical),
                                R.drawable.bg_stat_card_teal, R.drawable.bg_stat_icon_teal,
                                R.drawable.ic_stat_pending, R.color.stat_icon_teal);

                        // Shows the device's current date when the data arrives, as full month
                        // name, day and four-digit year in the default locale.
                        TextView tvTodayDate = findViewById(R.id.tvTodayDate);
                        if (tvTodayDate != null) {
                            String today = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
                                    .format(new Date());
                            tvTodayDate.setText(today);
                        }

                        // Unlike the header views, rvReports, rvNotifications and both view-all
                        // links are used without null checks, so the layout must provide them.
                        RecyclerView rvReports = findViewById(R.id.rvReports);
                        // A new layout manager and adapter are created on every load, replacing
                        // the previous list instead of updating it.
                        rvReports.setLayoutManager(new LinearLayoutManager(
                                StaffDashboardActivity.this));
                        rvReports.setAdapter(new ReportAdapter(
                                data.recent,
                                StaffDashboardActivity.this::openIncidentDetail));

                        bindCriticalSection(data.criticalIncidents);

                        RecyclerView rvNotifications = findViewById(R.id.rvNotifications);
                        rvNotifications.setLayoutManager(new LinearLayoutManager(
                                StaffDashboardActivity.this));
                        // A null notification list becomes an empty list, so the adapter always
                        // receives one.
                        rvNotifications.setAdapter(new NotificationAdapter(
                                data.notifications != null ? data.notifications
                                        : Collections.emptyList()));
                        findViewById(R.id.tvViewAll).setOnClickListener(v ->
                                startActivity(new Intent(
                                        StaffDashboardActivity.this,
                                        StaffIncidentsActivity.class)));
                        findViewById(R.id.tvViewAllNotifications).setOnClickListener(v ->
                                startActivity(new Intent(
                                        StaffDashboardActivity.this,
                                        NotificationsActivity.class)));
                    }

                    @Override
                    public void onError(String message) {
                        // On error only a long toast appears; the views keep what they showed
                        // before.
                        Toast.makeText(StaffDashboardActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void bindCriticalSection(List<IncidentReport> criticalIncidents) {
        View section = findViewById(R.id.layoutCriticalSection);
        RecyclerView rvCritical = findViewById(R.id.rvCritical);
        TextView tvEmpty = findViewById(R.id.tvCriticalEmpty);
        // Only the section is null-checked; when it exists, rvCritical and tvCriticalEmpty must
        // exist too.
        if (section == null) {
            return;
        }
        section.setVisibility(View.VISIBLE);
        // Null and empty both mean no critical incidents: the list is hidden and the empty message
        // shown.
        if (criticalIncidents == null || criticalIncidents.isEmpty()) {
            rvCritical.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        rvCritical.setVisibility(View.VISIBLE);
        rvCritical.setLayoutManager(new LinearLayoutManager(this));
        rvCritical.setAdapter(new ReportAdapter(criticalIncidents, this::openIncidentDetail));
    }
}
