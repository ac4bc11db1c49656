/*
 * Parses incident JSON through IncidentReport.fromJson, with Robolectric supplying a working
 * org.json on the JVM. The tests check status and priority words, nested lists, flags derived from
 * fields, the display date fallback, and inputs that must throw.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncidentReportTest {

    private static IncidentReport parse(String json) throws Exception {
        return IncidentReport.fromJson(new JSONObject(json));
    }

    @Test
    public void statusAndPriorityWordsMapIgnoringCaseAndUnknownsFallBack() throws Exception {
        // Each row pairs a server word with the expected enum name. Matching ignores case, "under
        // review" maps to UNDER_REVIEW, and an unknown word such as Archived falls back to
        // PENDING.
        String[][] cases = {
                {"under review", "UNDER_REVIEW"}, {"REJECTED", "REJECTED"}, {"Verified", "VERIFIED"},
                {"resolved", "RESOLVED"}, {"Archived", "PENDING"}};
        for (String[] c : cases) {
            IncidentReport r = parse("{\"id\":1,\"status\":\"" + c[0] + "\"}");
            assertEquals(c[0], IncidentReport.Status.valueOf(c[1]), r.status);
            // The raw server word is kept as sent, alongside the mapped enum.
            assertEquals(c[0], r.serverStatus);
        }
        // With no status or priority key, the defaults are PENDING and ANALYZING.
        IncidentReport bare = parse("{\"id\":1}");
        assertEquals(IncidentReport.Status.PENDING, bare.status);
        assertEquals(IncidentReport.Priority.ANALYZING, bare.priority);

        String[][] priorities = {
                {"critical", "CRITICAL"}, {"HIGH", "HIGH"}, {"Medium", "MEDIUM"}, {"low", "LOW"},
                {"Urgent", "ANALYZING"}};
        for (String[] p : priorities) {
            IncidentReport r = parse("{\"id\":1,\"priority\":\"" + p[0] + "\"}");
            assertEquals(p[0], IncidentReport.Priority.valueOf(p[1]), r.priority);
        }
    }

    @Test
    public void detailReplyMapsNestedListsFlagsAndFallbackDate() throws Exception {
        // submitted_at holds only a dash, so the display date is formatted from created_at
        // instead. longitude is an explicit null and sla_escalated_at is blank.
        IncidentReport r = parse("{\"id\":42,\"category\":\"Illegal Dumping\",\"status\":\"Under Review\","
                + "\"priority\":\"High\",\"created_at\":\"2024-03-05 14:30:00\",\"submitted_at\":\"—\","
                + "\"latitude\":10.53,\"longitude\":null,\"confidence_score\":0.87,"
                + "\"assignment_accepted_at\":\"2024-03-05 15:00:00\",\"sla_escalated_at\":\" \","
                + "\"sla_hours\":48,\"is_assigned\":true,"
                + "\"images\":[{\"id\":3,\"image_url\":\"/u/a.jpg\",\"image_type\":\"photo\"}],"
                + "\"field_images\":[{\"image_url\":\"/u/f1.jpg\"},{\"image_url\":\"/u/f2.jpg\"}],"
                + "\"timeline\":[{\"message\":\"Submitted\",\"event_type\":\"created\"},"
                + "{\"message\":\"Assigned\",\"actor_name\":\"Admin\"}],"
                + "\"messages\":[{\"id\":9,\"sender_name\":\"Maria Santos\",\"sender_role\":\"Staff\","
                + "\"body\":\"On my way\",\"display_at\":\"Mar 5, 2024 3:10 PM\"}],"
                + "\"workflow_steps\":[{\"label\":\"Submitted\",\"done\":true},"
                + "{\"label\":\"Triage\",\"active\":true}],"
                + "\"photo_verification\":{\"accepted\":true,\"image_category\":\"Garbage\","
                + "\"reported_category\":\"Illegal Dumping\",\"provider_label\":\"AI\"}}");

        assertEquals(42, r.id);
        assertEquals(IncidentReport.Status.UNDER_REVIEW, r.status);
        assertEquals(IncidentReport.Priority.HIGH, r.priority);
        // The fallback date is formatted the way EirsDateTime.formatSubmitted shows 14:30, as 2:30
        // PM.
        assertEquals("Mar 5, 2024 2:30 PM", r.date);
        assertEquals(10.53, r.latitude, 1e-9);
        // JSON null becomes a Java null rather than 0.0, so a missing coordinate can be told apart
        // from a real zero.
        assertNull(r.longitude);
        assertEquals(0.87, r.confidenceScore, 1e-9);
        // A non-blank assignment_accepted_at sets assignmentAccepted, while the blank
        // sla_escalated_at leaves slaEscalated false.
        assertTrue(r.assignmentAccepted);
        assertFalse(r.slaEscalated);
        assertEquals(48, r.slaHours);
        assertTrue(r.isAssigned);

        assertEquals(1, r.images.size());
        assertEquals("/u/a.jpg", r.images.get(0).imageUrl);
        assertEquals(3, r.images.get(0).id);
        assertEquals("/u/f2.jpg", r.fieldImages.get(1).imageUrl);
        // No reporter images key was sent, so that list is empty rather than null.
        assertTrue(r.reporterImages.isEmpty());
        assertEquals("Assigned", r.timeline.get(1).message);
        assertEquals("Admin", r.timeline.get(1).actorName);
        // A timeline entry without event_type reads as an empty string, not null.
        assertEquals("", r.timeline.get(1).eventType);
        assertEquals("On my way", r.messages.get(0).body);
        assertEquals("Maria Santos", r.messages.get(0).senderName);
        assertEquals("Staff", r.messages.get(0).senderRole);
        assertTrue(r.workflowSteps.get(0).done);
        // A flag missing from a workflow step defaults to false.
        assertFalse(r.workflowSteps.get(0).active);
        assertTrue(r.workflowSteps.get(1).active);
        assertTrue(r.photoVerification.accepted);
        assertEquals("Garbage", r.photoVerification.imageCategory);
        assertEquals("Illegal Dumping", r.photoVerification.reportedCategory);
    }

    @Test
    public void sparseReplyGivesEmptyListsAndBadNumbersThrow() throws Exception {
        // With no created_at, an already formatted submitted_at is used unchanged as the date. The
        // sla_escalated boolean sets the flag when there is no timestamp.
        IncidentReport r = parse("{\"id\":7,\"submitted_at\":\"Jan 2, 2024 8:00 AM\",\"sla_escalated\":true}");
        assertEquals("Jan 2, 2024 8:00 AM", r.date);
        assertTrue(r.slaEscalated);
        assertFalse(r.assignmentAccepted);
        assertTrue(r.images.isEmpty() && r.timeline.isEmpty() && r.messages.isEmpty()
                && r.workflowSteps.isEmpty() && r.fieldImages.isEmpty());
        assertNull(r.photoVerification);
        assertNull(r.latitude);
        assertNull(r.confidenceScore);
        // With no date field at all, the date is a dash.
        assertEquals("—", parse("{\"id\":8}").date);

        // Both a reply without id and a non-numeric latitude must throw, so no report is built
        // from them.
        for (String bad : new String[]{"{\"category\":\"Flood\"}", "{\"id\":1,\"latitude\":\"north\"}"}) {
            try {
                parse(bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
                // rejected as documented
            }
        }
    }
}
