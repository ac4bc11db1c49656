/*
 * Turns a flat notification list into the inbox groups the adapter shows. Notifications with a
 * positive incident id are bucketed per report; the rest go into one general group. Each bucket
 * takes its category, status and workflow from the matching fetched report if there is one, and
 * from fallback values otherwise. Report groups are ordered by newest message, with the general
 * group appended last.
 */
package com.example.myapplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NotificationGroupHelper {

    private NotificationGroupHelper() {}

    public static List<NotificationReportGroup> buildGroups(
            List<NotificationItem> notifications,
            List<IncidentReport> incidents) {
        // No notifications gives an empty list, so the activity shows its empty state.
        if (notifications == null || notifications.isEmpty()) {
            return Collections.emptyList();
        }

        // If two reports share an id, the later one in the list wins.
        Map<Integer, IncidentReport> reportById = new HashMap<>();
        if (incidents != null) {
            for (IncidentReport report : incidents) {
                reportById.put(report.id, report);
            }
        }

        // Insertion order is kept; the stable sort below keeps it for groups whose latest times
        // tie.
        Map<Integer, List<NotificationItem>> byIncident = new LinkedHashMap<>();
        List<NotificationItem> general = new ArrayList<>();

        for (NotificationItem item : notifications) {
            Integer incidentId = item.incidentId;
            // Null, zero or negative ids count as general, matching
            // NotificationReportGroup.isGeneral.
            if (incidentId == null || incidentId <= NotificationReportGroup.NO_INCIDENT_ID) {
                general.add(item);
            } else {
                List<NotificationItem> list = byIncident.get(incidentId);
                if (list == null) {
                    list = new ArrayList<>();
                    byIncident.put(incidentId, list);
                }
                list.add(item);
            }
        }

        List<NotificationReportGroup> groups = new ArrayList<>();
        for (Map.Entry<Integer, List<NotificationItem>> entry : byIncident.entrySet()) {
            int incidentId = entry.getKey();
            List<NotificationItem> messages = sortNewestFirst(entry.getValue());
            IncidentReport report = reportById.get(incidentId);
            if (report != null) {
                groups.add(new NotificationReportGroup(
                        incidentId,
                        report.category,
                        report.statusDisplay,
                        report.status,
                        report.workflowSteps,
                        messages));
            } else {
                // Fallback for a report missing from the fetched list: category from the first
                // message, empty display text so the adapter derives the label from PENDING, and
                // the pending workflow.
                groups.add(new NotificationReportGroup(
                        incidentId,
                        guessCategory(messages),
                        "",
                        IncidentReport.Status.PENDING,
                        buildWorkflowFromStatus("Pending", false),
                        messages));
            }
        }

        // Sorts newest first by comparing latestTimestamp strings, so order follows time only as
        // far as those strings sort that way.
        groups.sort((a, b) -> b.latestTimestamp.compareTo(a.latestTimestamp));

        // Appended after sorting, so the general group is always last.
        if (!general.isEmpty()) {
            groups.add(new NotificationReportGroup(
                    NotificationReportGroup.NO_INCIDENT_ID,
                    "",
                    "",
                    IncidentReport.Status.PENDING,
                    Collections.<IncidentReport.WorkflowStep>emptyList(),
                    sortNewestFirst(general)));
        }

        return groups;
    }

    /**
     * Sorts a copy, leaving the caller's list unchanged; null createdAt counts as "", so it sorts
     * after every non-empty time.
     */
    private static List<NotificationItem> sortNewestFirst(List<NotificationItem> items) {
        List<NotificationItem> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> {
            String at = a.createdAt != null ? a.createdAt : "";
            String bt = b.createdAt != null ? b.createdAt : "";
            return bt.compareTo(at);
        });
        return sorted;
    }

    /**
     * The first non-empty message, cut to 48 characters plus an ellipsis: a 60-character message
     * gives its first 48 and "…".
     */
    private static String guessCategory(List<NotificationItem> items) {
        for (NotificationItem item : items) {
            if (item.message != null && !item.message.isEmpty()) {
                return item.message.length() > 48
                        ? item.message.substring(0, 48) + "…"
                        : item.message;
            }
        }
        return "";
    }

    public static List<IncidentReport.WorkflowStep> buildWorkflowFromStatus(
            String status,
            boolean staffConfirmed) {
        // "Rejected" matches in any case and gives a fixed three-step list with the last step
        // marked done and active. The other statuses must match exactly.
        boolean rejected = "Rejected".equalsIgnoreCase(status);

        if (rejected) {
            List<IncidentReport.WorkflowStep> rejectedSteps = new ArrayList<>();
            rejectedSteps.add(new IncidentReport.WorkflowStep("Submitted", true, false));
            rejectedSteps.add(new IncidentReport.WorkflowStep("Admin triage", true, false));
            rejectedSteps.add(new IncidentReport.WorkflowStep("Rejected", true, true));
            return rejectedSteps;
        }

        // Worked case, "Under Review" with staffConfirmed false: submitted done, triage done,
        // field report active, closing neither. For "Pending", triage is the active step.
        boolean triageDone = "Under Review".equals(status)
                || "Verified".equals(status)
                || "Resolved".equals(status);
        boolean fieldDone = "Verified".equals(status)
                || "Resolved".equals(status)
                || staffConfirmed;

        List<IncidentReport.WorkflowStep> steps = new ArrayList<>();
        steps.add(new IncidentReport.WorkflowStep(
                "Reporter submitted (AI photo gate)", true, false));
        steps.add(new IncidentReport.WorkflowStep(
                "Admin triages & assigns one responder",
                triageDone,
                "Pending".equals(status)));
        steps.add(new IncidentReport.WorkflowStep(
                "Responder field report (photo + notes → auto-confirmed)",
                fieldDone,
                "Under Review".equals(status)));
        steps.add(new IncidentReport.WorkflowStep(
                "Responder closes on-site · Case PDF audit",
                "Resolved".equals(status),
                "Verified".equals(status)));
        return steps;
    }
}
