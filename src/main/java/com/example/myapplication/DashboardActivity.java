/*
 * Reporter home screen built on the drawer host. Staff sessions are sent to
 * StaffDashboardActivity; for reporters it wires the new-report button and loads dashboard data
 * from the API client. The load runs when the content is ready and again on each resume. It fills
 * four stat cards, the unread badge, today's date, the greeting, and the recent-report and
 * notification lists. It also syncs reporter status notifications and registers a push token built
 * from the Android ID.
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

public class DashboardActivity extends BaseDrawerActivity {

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
        return R.string.dashboard_title;
    }

    @Override
    protected void onContentReady() {
        // Staff never stay on this screen: it starts the staff dashboard and finishes without
        // loading any data.
        if (sessionManager.isStaff()) {
            startActivity(new Intent(this, StaffDashboardActivity.class));
            finish();
            return;
        }
        setupActions();
        loadDashboard();
        ReporterStatusNotifier.sync(this);
        // The token is the device's Android ID with a "local-" prefix; both registration callbacks
        // are empty, so success or failure has no visible effect.
        String deviceToken = "local-" + Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        EirsApiClient.getInstance(this).registerPushToken(deviceToken,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes counts and lists each time a reporter comes back to the screen; staff sessions
        // skip this.
        if (!sessionManager.isStaff()) {
            loadDashboard();
            ReporterStatusNotifier.sync(this);
        }
    }

    /**
     * On success every view is rebound from the returned data, including adapters and click
     * listeners, so a repeat call replaces the earlier state. On error the message is shown as a
     * long toast and the views keep their previous contents.
     */
    private void loadDashboard() {
        EirsApiClient.getInstance(this).fetchDashboard(new EirsApiClient.ApiCallback<EirsApiClient.DashboardData>() {
            @Override
            public void onSuccess(EirsApiClient.DashboardData data) {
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
                bindStatCard(R.id.statResolved, R.string.stat_resolved,
                        String.valueOf(data.resolved),
                        R.drawable.bg_stat_card_teal, R.drawable.bg_stat_icon_teal,
                        R.drawable.ic_stat_resolved, R.color.stat_icon_teal);
                setUnreadNotificationBadge(data.unreadNotifications);

                TextView tvTodayDate = findViewById(R.id.tvTodayDate);
                if (tvTodayDate != null) {
                    // Month name, day and four-digit year in the device locale and default time
                    // zone.
                    String todayFormatted = new SimpleDateFormat("MMMM d, yyyy",
                            Locale.getDefault()).format(new Date());
                    tvTodayDate.setText(todayFormatted);
                }

                TextView tvWelcome = findViewById(R.id.tvWelcome);
                if (tvWelcome != null) {
                    // An empty first name shows the plain welcome string, otherwise ", " and the
                    // name are appended; the value is dereferenced without a null check.
                    String first = sessionManager.getFirstName();
                    tvWelcome.setText(first.isEmpty()
                            ? getString(R.string.dashboard_welcome)
                            : getString(R.string.dashboard_welcome) + ", " + first);
                }

                // A null recent list is treated as empty.
                List<IncidentReport> reports = data.recent != null ? data.recent : Collections.emptyList();
                TextView tvEmptyReports = findViewById(R.id.tvEmptyReports);
                RecyclerView rvReports = findViewById(R.id.rvReports);
                rvReports.setLayoutManager(new LinearLayoutManager(DashboardActivity.this));
                if (reports.isEmpty()) {
                    // An empty adapter is still attached so the hidden list is never left without
                    // one.
                    rvReports.setAdapter(new ReportAdapter(Collections.emptyList(), report -> { }));
                    rvReports.setVisibility(View.GONE);
                    if (tvEmptyReports != null) {
                        tvEmptyReports.setVisibility(View.VISIBLE);
                    }
                } else {
                    rvReports.setVisibility(View.VISIBLE);
                    if (tvEmptyReports != null) {
                        tvEmptyReports.setVisibility(View.GONE);
                    }
                    // Tapping a report opens its detail screen by report id.
                    rvReports.setAdapter(new ReportAdapter(reports, report ->
                            startActivity(ReporterIncidentDetailActivity.intent(DashboardActivity.this,
                                    report.id))));
                }

                RecyclerView rvNotifications = findViewById(R.id.rvNotifications);
                rvNotifications.setLayoutManager(new LinearLayoutManager(DashboardActivity.this));
                List<NotificationItem> notifications = data.notifications != null
                        ? data.notifications : Collections.emptyList();
                // Notification taps go through openNotification, which opens only those linked to
                // an incident.
                rvNotifications.setAdapter(new NotificationAdapter(notifications, n -> openNotification(n)));

                // Click listeners are set again on each successful load and replace the previous
                // ones.
                findViewById(R.id.tvViewAll).setOnClickListener(v ->
                        startActivity(new Intent(DashboardActivity.this, MyReportsActivity.class)));
                findViewById(R.id.tvViewAllNotifications).setOnClickListener(v ->
                        startActivity(new Intent(DashboardActivity.this, NotificationsActivity.class)));
            }

            @Override
            public void onError(String message) {
                Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openNotification(NotificationItem item) {
        // Only a non-null, positive incident id opens a detail screen; other notifications do
        // nothing when tapped.
        if (item.incidentId != null && item.incidentId > 0) {
            startActivity(ReporterIncidentDetailActivity.intent(this, item.incidentId));
        }
    }

    private void setupActions() {
        findViewById(R.id.btnNewReport).setOnClickListener(v ->
                startActivity(new Intent(DashboardActivity.this, ReportIncidentActivity.class)));
    }
}
