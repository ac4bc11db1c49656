/*
 * Holds one inbox card's data: report fields copied from an incident or fallbacks, plus its
 * notifications. The constructor normalizes nulls and computes the unread flag and latest time
 * once, and the helper then sorts groups by that time.
 */
package com.example.myapplication;

import java.util.Collections;
import java.util.List;

/** Notifications of one report, or general ones, grouped for the notifications inbox. */
public class NotificationReportGroup {

    /**
     * Any id at or below this marks the general group; isGeneral and the helper both test with <=.
     */
    public static final int NO_INCIDENT_ID = 0;

    public final int incidentId;
    public final String category;
    public final String statusDisplay;
    public final IncidentReport.Status status;
    public final List<IncidentReport.WorkflowStep> workflowSteps;
    public final List<NotificationItem> notifications;
    public final boolean hasUnread;
    public final String latestTimestamp;

    public NotificationReportGroup(int incidentId,
                                   String category,
                                   String statusDisplay,
                                   IncidentReport.Status status,
                                   List<IncidentReport.WorkflowStep> workflowSteps,
                                   List<NotificationItem> notifications) {
        this.incidentId = incidentId;
        // Nulls become empty values, PENDING or empty lists, so the adapter and sorting never see
        // null fields.
        this.category = category != null ? category : "";
        this.statusDisplay = statusDisplay != null ? statusDisplay : "";
        this.status = status != null ? status : IncidentReport.Status.PENDING;
        this.workflowSteps = workflowSteps != null ? workflowSteps : Collections.emptyList();
        this.notifications = notifications != null ? notifications : Collections.emptyList();
        boolean unread = false;
        String latest = "";
        // hasUnread is true if any item is unread. latestTimestamp is the greatest raw createdAt
        // (sortable API time), or "" when there are no messages.
        for (NotificationItem n : this.notifications) {
            if (!n.isRead) {
                unread = true;
            }
            if (n.createdAt != null && n.createdAt.compareTo(latest) > 0) {
                latest = n.createdAt;
            }
        }
        this.hasUnread = unread;
        this.latestTimestamp = latest;
    }

    /**
     * A zero or negative id means no report, so there is nothing to open.
     */
    public boolean isGeneral() {
        return incidentId <= NO_INCIDENT_ID;
    }
}
