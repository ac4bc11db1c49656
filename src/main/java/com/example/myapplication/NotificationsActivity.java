/*
 * Shows the notifications inbox for the current user and marks everything read once it is shown.
 * Every resume fetches notifications, then fetches incidents from the staff or reporter endpoint,
 * based on the session, to fill report details, and builds the groups from both. If the incident
 * fetch fails, groups are still built with fallback values. Tapping a report group opens the
 * matching detail screen for the role.
 */
package com.example.myapplication;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

public class NotificationsActivity extends BaseDrawerActivity {

    private RecyclerView rvNotifications;
    private TextView tvEmpty;

    @Override protected int getContentLayoutId() { return R.layout.content_notifications; }
    @Override protected int getActiveNavId()     { return R.id.navNotifications; }
    @Override protected int getToolbarTitleRes() { return R.string.notifications_title; }

    @Override
    protected void onContentReady() {
        rvNotifications = findViewById(R.id.rvNotifications);
        tvEmpty         = findViewById(R.id.tvEmptyNotifications);
        rvNotifications.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty adapter so the list has one before the first load; showGroups later
        // swaps in a filled one.
        rvNotifications.setAdapter(new NotificationGroupAdapter(
                Collections.<NotificationReportGroup>emptyList(), this::openGroup));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return to the screen, so new notifications appear and are marked read on
        // each visit.
        loadNotifications();
    }

    private void loadNotifications() {
        EirsApiClient api = EirsApiClient.getInstance(this);
        api.fetchNotifications(new EirsApiClient.ApiCallback<java.util.List<NotificationItem>>() {
            @Override
            public void onSuccess(java.util.List<NotificationItem> notifications) {
                java.util.List<NotificationItem> notes = notifications != null
                        ? notifications
                        : Collections.<NotificationItem>emptyList();

                // Staff and reporters get incidents from different endpoints; both feed the same
                // grouping step.
                if (sessionManager.isStaff()) {
                    api.fetchStaffIncidents("all", "", "", "", "", 1,
                            new EirsApiClient.ApiCallback<EirsApiClient.StaffIncidentsResult>() {
                                @Override
                                public void onSuccess(EirsApiClient.StaffIncidentsResult result) {
                                    java.util.List<IncidentReport> reports = result != null
                                            && result.incidents != null
                                            ? result.incidents
                                            : Collections.<IncidentReport>emptyList();
                                    showGroups(NotificationGroupHelper.buildGroups(notes, reports));
                                    // Marking read comes after the groups are built, so this
                                    // screen still shows which messages were unread.
                                    markRead();
                                }
                                @Override
                                public void onError(String msg) {
                                    // A failed incident fetch still shows the notifications, with
                                    // every report group using fallback details.
                                    showGroups(NotificationGroupHelper.buildGroups(notes,
                                            Collections.<IncidentReport>emptyList()));
                                    markRead();
                                }
                            });
                } else {
                    api.fetchIncidents(new EirsApiClient.ApiCallback<EirsApiClient.IncidentsListResult>() {
                        @Override
                        public void onSuccess(EirsApiClient.IncidentsListResult result) {
                            java.util.List<IncidentReport> reports = result != null
                                    && result.incidents != null
                                    ? result.incidents
                                    : Collections.<IncidentReport>emptyList();
                            showGroups(NotificationGroupHelper.buildGroups(notes, reports));
                            markRead();
                        }
                        @Override
                        public void onError(String msg) {
                            showGroups(NotificationGroupHelper.buildGroups(notes,
                                    Collections.<IncidentReport>emptyList()));
                            markRead();
                        }
                    });
                }
            }

            @Override
            public void onError(String msg) {
                // A failed notification fetch only shows a toast: the list keeps its earlier
                // content and nothing is marked read.
                Toast.makeText(NotificationsActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showGroups(java.util.List<NotificationReportGroup> groups) {
        boolean empty = groups == null || groups.isEmpty();
        rvNotifications.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (tvEmpty != null) {
            tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        // A new adapter is set only when there is data; when empty, the old adapter stays behind
        // the hidden list.
        if (!empty) {
            rvNotifications.setAdapter(new NotificationGroupAdapter(groups, this::openGroup));
        }
    }

    /**
     * The unread badge is cleared only after the server accepts the request; on failure it keeps
     * its value.
     */
    private void markRead() {
        EirsApiClient.getInstance(this).markNotificationsRead(
                new EirsApiClient.ApiCallback<org.json.JSONObject>() {
                    @Override
                    public void onSuccess(org.json.JSONObject result) {
                        setUnreadNotificationBadge(0);
                    }
                    @Override
                    public void onError(String msg) { }
                });
    }

    private void openGroup(NotificationReportGroup group) {
        if (group == null || group.isGeneral()
                || group.incidentId <= NotificationReportGroup.NO_INCIDENT_ID) {
            return;
        }
        // Staff need the full report, fetched before the staff detail screen opens with it as an
        // extra; on error a toast shows and nothing opens.
        if (sessionManager.isStaff()) {
            EirsApiClient.getInstance(this).fetchStaffIncidentDetail(group.incidentId,
                    new EirsApiClient.ApiCallback<IncidentReport>() {
                        @Override
                        public void onSuccess(IncidentReport report) {
                            Intent intent = new Intent(NotificationsActivity.this,
                                    StaffIncidentDetailActivity.class);
                            intent.putExtra(StaffIncidentDetailActivity.EXTRA_REPORT, report);
                            startActivity(intent);
                        }
                        @Override
                        public void onError(String msg) {
                            Toast.makeText(NotificationsActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // Reporters open their detail screen with just the incident id.
            startActivity(ReporterIncidentDetailActivity.intent(this, group.incidentId));
        }
    }
}
