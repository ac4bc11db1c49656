/*
 * Lists the user's incident reports inside the drawer shell, where the BaseDrawerActivity hooks
 * supply the layout, the active nav item and the title. It shows two sources: reports queued
 * locally in PendingReportStore, drawn as a banner and rows, and server incidents from
 * EirsApiClient.fetchIncidents, drawn in the RecyclerView with four stat cards. When offline only
 * the local queue is shown. Each resume rebinds both sources and calls syncNow(false) when online,
 * and OfflineSyncManager progress callbacks rebind the queue on the UI thread.
 */
package com.example.myapplication;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MyReportsActivity extends BaseDrawerActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_my_reports;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMyReports;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.my_reports_title;
    }

    @Override
    protected void onContentReady() {
        findViewById(R.id.btnNewReport).setOnClickListener(v ->
                startActivity(new Intent(this, ReportIncidentActivity.class)));

        // Null-checked, so the layout may leave out the empty-state and retry views.
        TextView btnEmpty = findViewById(R.id.btnEmptyReport);
        if (btnEmpty != null) {
            btnEmpty.setOnClickListener(v ->
                    startActivity(new Intent(this, ReportIncidentActivity.class)));
        }

        View btnRetry = findViewById(R.id.btnRetryOfflineSync);
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v ->
                    OfflineSyncManager.getInstance(this).syncNow(true));
        }

        // The callback's arguments are ignored and the queue is read again from the store.
        // runOnUiThread keeps the view changes on the main thread whichever thread the manager
        // reports from.
        OfflineSyncManager.getInstance(this).setListener(
                (sent, remaining, message) -> runOnUiThread(this::bindOfflinePending));

        loadReports();
    }

    @Override
    protected void onDestroy() {
        // The sync manager outlives this screen, so it must not keep calling into it.
        OfflineSyncManager.getInstance(this).setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindOfflinePending();
        loadReports();
        if (NetworkUtils.isOnline(this)) {
            OfflineSyncManager.getInstance(this).syncNow(false);
        }
    }

    /**
     * Rebuilds the rows from the store on each call, and removeAllViews keeps the repeated calls
     * during one load from duplicating them. It returns early when the banner or the list is
     * missing.
     */
    private void bindOfflinePending() {
        TextView banner = findViewById(R.id.tvOfflinePendingBanner);
        TextView btnRetry = findViewById(R.id.btnRetryOfflineSync);
        LinearLayout list = findViewById(R.id.layoutPendingOfflineList);
        if (banner == null || list == null) {
            return;
        }

        List<PendingReport> pending = PendingReportStore.getInstance(this).getAll();
        if (pending.isEmpty()) {
            banner.setVisibility(View.GONE);
            if (btnRetry != null) {
                btnRetry.setVisibility(View.GONE);
            }
            list.setVisibility(View.GONE);
            list.removeAllViews();
            return;
        }

        banner.setText(getString(R.string.offline_pending_banner, pending.size()));
        banner.setVisibility(View.VISIBLE);
        if (btnRetry != null) {
            // Retry is offered only while online, since a sync cannot run without a network.
            btnRetry.setVisibility(NetworkUtils.isOnline(this) ? View.VISIBLE : View.GONE);
        }
        list.setVisibility(View.VISIBLE);
        list.removeAllViews();

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        for (PendingReport report : pending) {
            TextView row = new TextView(this);
            String statusLabel;
            // Only the exact values "failed" and "syncing" get their own labels; any other status,
            // null included, shows as pending.
            if ("failed".equals(report.status)) {
                statusLabel = getString(R.string.offline_status_failed);
            } else if ("syncing".equals(report.status)) {
                statusLabel = getString(R.string.offline_status_syncing);
            } else {
                statusLabel = getString(R.string.offline_status_pending);
            }
            // createdAt is read as epoch milliseconds.
            row.setText(getString(R.string.offline_pending_item,
                    report.category,
                    df.format(new Date(report.createdAt)),
                    statusLabel));
            row.setTextColor(getResources().getColor(R.color.eirs_navy));
            row.setTextSize(13f);
            // Padding and margin are raw pixel values, not dp, so they look smaller on denser
            // screens.
            row.setPadding(24, 16, 24, 16);
            row.setBackgroundResource(R.drawable.bg_app_card);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 8;
            list.addView(row, lp);
        }
    }

    private void loadReports() {
        // An empty adapter is set before branching, so rows from an earlier load never stay
        // visible while offline or while the request runs.
        bindOfflinePending();

        RecyclerView rvAllReports = findViewById(R.id.rvAllReports);
        TextView tvEmpty = findViewById(R.id.tvEmptyReports);
        TextView btnEmpty = findViewById(R.id.btnEmptyReport);
        rvAllReports.setLayoutManager(new LinearLayoutManager(this));

        // Offline, the server list is hidden. The empty text shows the offline message only when
        // nothing is queued, and the new-report button is always shown.
        if (!NetworkUtils.isOnline(this)) {
            rvAllReports.setAdapter(new ReportAdapter(Collections.emptyList(), report -> { }));
            boolean hasOffline = PendingReportStore.getInstance(this).countPending() > 0;
            rvAllReports.setVisibility(View.GONE);
            if (tvEmpty != null) {
                tvEmpty.setVisibility(hasOffline ? View.GONE : View.VISIBLE);
                if (!hasOffline) {
                    tvEmpty.setText(R.string.offline_banner);
                }
            }
            if (btnEmpty != null) {
                btnEmpty.setVisibility(View.VISIBLE);
            }
            return;
        }
        rvAllReports.setAdapter(new ReportAdapter(Collections.emptyList(), report -> { }));

        EirsApiClient.getInstance(this).fetchIncidents(new EirsApiClient.ApiCallback<EirsApiClient.IncidentsListResult>() {
            @Override
            public void onSuccess(EirsApiClient.IncidentsListResult result) {
                List<IncidentReport> reports = result.incidents != null ? result.incidents : Collections.emptyList();
                // Server counts win when they are nonzero or when total is above zero, in which
                // case a zero count is taken as real. Counts are rebuilt from the list only when
                // both are zero: with total 0, pending 0 and three PENDING reports, total becomes
                // 3 and pending becomes 3, but with total 5 and pending 0, pending stays 0.
                int total = result.total > 0 ? result.total : reports.size();
                int pending = result.pending > 0 || result.total > 0
                        ? result.pending
                        : countByStatus(reports, IncidentReport.Status.PENDING);
                int verified = result.verified > 0 || result.total > 0
                        ? result.verified
                        : countByStatus(reports, IncidentReport.Status.VERIFIED);
                int resolved = result.resolved > 0 || result.total > 0
                        ? result.resolved
                        : countByStatus(reports, IncidentReport.Status.RESOLVED);

                bindStatCard(R.id.statTotal, R.string.stat_total_reports, String.valueOf(total),
                        R.drawable.bg_stat_card_blue, R.drawable.bg_stat_icon_blue,
                        R.drawable.ic_stat_total, R.color.stat_icon_blue);
                bindStatCard(R.id.statPending, R.string.stat_pending, String.valueOf(pending),
                        R.drawable.bg_stat_card_orange, R.drawable.bg_stat_icon_orange,
                        R.drawable.ic_stat_pending, R.color.stat_icon_orange);
                bindStatCard(R.id.statVerified, R.string.stat_verified, String.valueOf(verified),
                        R.drawable.bg_stat_card_green, R.drawable.bg_stat_icon_green,
                        R.drawable.ic_stat_verified, R.color.stat_icon_green);
                bindStatCard(R.id.statResolved, R.string.stat_resolved, String.valueOf(resolved),
                        R.drawable.bg_stat_card_teal, R.drawable.bg_stat_icon_teal,
                        R.drawable.ic_stat_resolved, R.color.stat_icon_teal);

                boolean empty = reports.isEmpty();
                rvAllReports.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (tvEmpty != null) {
                    // The empty message shows only when the server list is empty and nothing is
                    // queued, while the new-report button follows the server list alone.
                    tvEmpty.setVisibility(empty
                            && PendingReportStore.getInstance(MyReportsActivity.this).countPending() == 0
                            ? View.VISIBLE : View.GONE);
                }
                if (btnEmpty != null) {
                    btnEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                }

                rvAllReports.setAdapter(new ReportAdapter(reports, report -> {
                    startActivity(ReporterIncidentDetailActivity.intent(MyReportsActivity.this, report.id));
                }));
                // The queue may have changed while the request ran, so it is rebound after the
                // server list.
                bindOfflinePending();
            }

            @Override
            public void onError(String message) {
                // On error the list and stat cards keep what they last showed; only the queue is
                // refreshed and the message shown.
                bindOfflinePending();
                Toast.makeText(MyReportsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int countByStatus(List<IncidentReport> reports, IncidentReport.Status status) {
        int count = 0;
        for (IncidentReport report : reports) {
            // Compares enum constants by identity, and a null status matches no status.
            if (report.status == status) {
                count++;
            }
        }
        return count;
    }
}
