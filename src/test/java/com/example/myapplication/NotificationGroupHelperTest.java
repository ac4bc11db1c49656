/*
 * Unit-checks how notification rows are grouped per incident and how a workflow is derived from a
 * status word, using JSON built in memory under Robolectric. Each row goes through
 * NotificationItem.fromJson, and buildGroups is given a list of known reports that fills in
 * matching groups.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationGroupHelperTest {

    /**
     * When incident is null, incident_id is left out of the row; submitted_at is formatted from
     * the same timestamp as created_at.
     */
    private static NotificationItem note(int id, Integer incident, String message, boolean read, String createdAt)
            throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("message", message).put("is_read", read)
                .put("created_at", createdAt).put("submitted_at", EirsDateTime.formatSubmitted(createdAt));
        // Incident 0 is still written, yet note 6 ends up in the general group, so an id of 0 is
        // treated like a missing one.
        if (incident != null) row.put("incident_id", incident);
        return NotificationItem.fromJson(row);
    }

    private static List<Integer> ids(List<NotificationItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (NotificationItem n : items) ids.add(n.id);
        return ids;
    }

    @Test
    public void groupsByReportNewestFirstWithGeneralNotesLast() throws Exception {
        String longMessage = "Your report about burning tires near the Bago river bridge was received.";
        // Incident 9 is listed before incident 7 because its newest note is later than any of
        // incident 7's.
        List<NotificationItem> notes = Arrays.asList(
                note(1, 7, "Report #7 verified", true, "2024-03-01 09:00:00"),
                note(2, 9, longMessage, false, "2025-01-15 08:00:00"),
                note(3, null, "Welcome aboard", true, "2025-02-01 10:00:00"),
                note(4, 7, "Report #7 received", true, "2024-02-28 16:00:00"),
                note(5, 9, "Older note", true, "2025-01-10 08:00:00"),
                note(6, 0, "System maintenance", false, "2024-12-24 07:00:00"));
        IncidentReport seven = IncidentReport.fromJson(new JSONObject("{\"id\":7,\"category\":\"Flooding\","
                + "\"status\":\"Verified\",\"status_display\":\"Verified\","
                + "\"workflow_steps\":[{\"label\":\"Submitted\",\"done\":true}]}"));

        List<NotificationReportGroup> groups = NotificationGroupHelper.buildGroups(notes, Arrays.asList(seven));

        assertEquals(3, groups.size());
        NotificationReportGroup nine = groups.get(0);
        assertEquals(9, nine.incidentId);
        assertEquals(Arrays.asList(2, 5), ids(nine.notifications));
        // No report is supplied for incident 9, so its label falls back to the first 48 characters
        // of its newest message plus an ellipsis. Its status defaults to pending, with four steps
        // and the second one active.
        assertEquals(longMessage.substring(0, 48) + "…", nine.category);
        assertEquals(IncidentReport.Status.PENDING, nine.status);
        assertEquals(4, nine.workflowSteps.size());
        assertTrue(nine.workflowSteps.get(1).active);
        assertTrue(nine.hasUnread);

        NotificationReportGroup sevenGroup = groups.get(1);
        assertEquals(7, sevenGroup.incidentId);
        assertEquals("Flooding", sevenGroup.category);
        // Incident 7 matches the supplied report, so its category, status and single workflow step
        // come from that report.
        assertEquals(IncidentReport.Status.VERIFIED, sevenGroup.status);
        assertEquals(1, sevenGroup.workflowSteps.size());
        // Within a group, notes run newest first: note 1 was created after note 4.
        assertEquals(Arrays.asList(1, 4), ids(sevenGroup.notifications));
        // Both incident 7 notes are read, whereas group 9 holds the unread note 2.
        assertFalse(sevenGroup.hasUnread);

        NotificationReportGroup general = groups.get(2);
        assertTrue(general.isGeneral());
        assertEquals(Arrays.asList(3, 6), ids(general.notifications));

        // An empty list together with a null report list gives no groups.
        assertTrue(NotificationGroupHelper.buildGroups(Collections.emptyList(), null).isEmpty());
    }

    @Test
    public void workflowStepsFollowTheStatusWord() {
        List<IncidentReport.WorkflowStep> rejected = NotificationGroupHelper.buildWorkflowFromStatus("rejected", false);
        assertEquals(3, rejected.size());
        // A rejected status gives three steps, with the last one both done and active.
        assertTrue(rejected.get(2).done && rejected.get(2).active);

        List<IncidentReport.WorkflowStep> pending = NotificationGroupHelper.buildWorkflowFromStatus("Pending", false);
        // Each entry reads done/active. Pending marks step one done and step two active. With
        // true, "Under Review" makes the third step active. Verified makes the fourth active, and
        // resolved marks all four done with none active.
        assertEquals("[true/false, false/true, false/false, false/false]", flags(pending));
        List<IncidentReport.WorkflowStep> review = NotificationGroupHelper.buildWorkflowFromStatus("Under Review", true);
        assertEquals("[true/false, true/false, true/true, false/false]", flags(review));
        List<IncidentReport.WorkflowStep> verified = NotificationGroupHelper.buildWorkflowFromStatus("Verified", false);
        assertEquals("[true/false, true/false, true/false, false/true]", flags(verified));
        List<IncidentReport.WorkflowStep> resolved = NotificationGroupHelper.buildWorkflowFromStatus("Resolved", false);
        assertEquals("[true/false, true/false, true/false, true/false]", flags(resolved));
    }

    private static String flags(List<IncidentReport.WorkflowStep> steps) {
        List<String> out = new ArrayList<>();
        for (IncidentReport.WorkflowStep s : steps) out.add(s.done + "/" + s.active);
        return out.toString();
    }
}
