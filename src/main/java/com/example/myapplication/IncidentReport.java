/*
 * Builds an immutable, serializable incident record from one JSON object. fromJson maps the raw
 * status and priority text onto enums, fills a blank submitted date from created_at, and reads
 * optional coordinates and a confidence score. It then hands each nested array to a parse helper
 * that turns every element into a small value class through that class's fromJson. Every list
 * field ends up non-null, so callers can iterate without checks; photoVerification is the only
 * nested value that may be null.
 */
package com.example.myapplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidentReport implements Serializable {

    /**
     * Declaration order is not severity order, so ordinal() or a natural sort does not rank
     * urgency. ANALYZING is the value fromJson uses when no known priority is given.
     */
    public enum Priority { MEDIUM, HIGH, ANALYZING, LOW, CRITICAL }

    public enum Status {
        RESOLVED,
        REJECTED,
        PENDING,
        UNDER_REVIEW,
        VERIFIED
    }

    public final int id;
    public final String category;
    public final String description;
    public final Status status;
    /**
     * Keeps the raw status text from the server, for example "In Progress", even when status
     * collapses it to PENDING.
     */
    public final String serverStatus;
    public final String statusDisplay;
    public final Priority priority;
    public final String date;
    public final String barangay;
    public final String reporterName;
    public final String locationName;
    public final Double confidenceScore;
    public final String assigneeDisplay;
    public final boolean staffFieldConfirmed;
    public final boolean assignedToMe;
    /**
     * Kept separate from assignedToMe, so a case can be assigned to someone other than the current
     * user.
     */
    public final boolean isAssigned;
    /**
     * Derived in fromJson: true only when assignment_accepted_at is non-blank after trimming.
     */
    public final boolean assignmentAccepted;
    public final String slaDueDisplay;
    public final String slaDueAt;
    public final boolean slaOverdue;
    public final int slaHours;
    public final String slaStatusLabel;
    /**
     * Derived in fromJson: true if sla_escalated is true or sla_escalated_at holds non-blank text.
     */
    public final boolean slaEscalated;
    public final String fieldNotes;
    public final String resolutionCategory;
    public final String resolutionNotes;
    public final String staffConfirmedAt;
    public final String staffConfirmerName;
    public final String casePdfUrl;
    public final Double latitude;
    public final Double longitude;
    /**
     * Each list field below is never null after construction, because the constructor substitutes
     * an empty list for null.
     */
    public final List<WorkflowStep> workflowSteps;
    public final List<IncidentImage> images;
    public final List<IncidentImage> fieldImages;
    public final List<IncidentImage> reporterImages;
    public final List<TimelineEvent> timeline;
    public final List<CaseMessage> messages;
    /**
     * Null when the JSON had no photo_verification object; unlike the lists, it has no empty
     * default.
     */
    public final PhotoVerification photoVerification;

    public IncidentReport(int id, String category, String description,
                          Status status, String serverStatus, String statusDisplay,
                          Priority priority, String date, String barangay, String reporterName,
                          String locationName, Double confidenceScore, String assigneeDisplay,
                          boolean staffFieldConfirmed, boolean assignedToMe,
                          boolean isAssigned, boolean assignmentAccepted,
                          String slaDueDisplay, String slaDueAt, boolean slaOverdue,
                          int slaHours, String slaStatusLabel, boolean slaEscalated,
                          String fieldNotes, String resolutionCategory, String resolutionNotes,
                          String staffConfirmedAt, String staffConfirmerName,
                          String casePdfUrl,
                          Double latitude, Double longitude,
                          List<WorkflowStep> workflowSteps,
                          List<IncidentImage> images,
                          List<IncidentImage> fieldImages,
                          List<IncidentImage> reporterImages,
                          List<TimelineEvent> timeline,
                          List<CaseMessage> messages,
                          PhotoVerification photoVerification) {
        this.id = id;
        this.category = category;
        this.description = description;
        this.status = status;
        this.serverStatus = serverStatus;
        this.statusDisplay = statusDisplay;
        this.priority = priority;
        this.date = date;
        this.barangay = barangay;
        this.reporterName = reporterName;
        this.locationName = locationName;
        this.confidenceScore = confidenceScore;
        this.assigneeDisplay = assigneeDisplay;
        this.staffFieldConfirmed = staffFieldConfirmed;
        this.assignedToMe = assignedToMe;
        this.isAssigned = isAssigned;
        this.assignmentAccepted = assignmentAccepted;
        this.slaDueDisplay = slaDueDisplay;
        this.slaDueAt = slaDueAt;
        this.slaOverdue = slaOverdue;
        this.slaHours = slaHours;
        this.slaStatusLabel = slaStatusLabel;
        this.slaEscalated = slaEscalated;
        this.fieldNotes = fieldNotes;
        this.resolutionCategory = resolutionCategory;
        this.resolutionNotes = resolutionNotes;
        this.staffConfirmedAt = staffConfirmedAt;
        this.staffConfirmerName = staffConfirmerName;
        this.casePdfUrl = casePdfUrl;
        this.latitude = latitude;
        this.longitude = longitude;
        // Non-null lists are stored as given, while a null becomes the shared immutable empty
        // list, so adding to such a list throws.
        this.workflowSteps = workflowSteps != null ? workflowSteps : Collections.emptyList();
        this.images = images != null ? images : Collections.emptyList();
        this.fieldImages = fieldImages != null ? fieldImages : Collections.emptyList();
        this.reporterImages = reporterImages != null ? reporterImages : Collections.emptyList();
        this.timeline = timeline != null ? timeline : Collections.emptyList();
        this.messages = messages != null ? messages : Collections.emptyList();
        this.photoVerification = photoVerification;
    }

    /**
     * Builds a report with only the core fields set. Strings default to "", numbers to 0 or null,
     * booleans to false, lists to empty, and photoVerification to null.
     */
    public static IncidentReport simple(int id, String category, String description,
                                        Status status, String serverStatus,
                                        Priority priority, String date) {
        return new IncidentReport(id, category, description, status, serverStatus, "",
                priority, date, "", "", "", null, "", false, false, false, false,
                "", "", false, 0, "", false,
                "", "", "",
                "", "", "", null, null,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                null);
    }

    public static IncidentReport fromJson(JSONObject o) throws Exception {
        // Text missing from the JSON reads as "Pending", so an absent status maps to PENDING.
        String statusText = o.optString("status", "Pending");
        // Matching is case-insensitive, and any unlisted text stays PENDING: "resolved" gives
        // RESOLVED, while "In Progress" gives PENDING.
        Status status = Status.PENDING;
        if ("Resolved".equalsIgnoreCase(statusText)) status = Status.RESOLVED;
        else if ("Rejected".equalsIgnoreCase(statusText)) status = Status.REJECTED;
        else if ("Under Review".equalsIgnoreCase(statusText)) status = Status.UNDER_REVIEW;
        else if ("Verified".equalsIgnoreCase(statusText)) status = Status.VERIFIED;

        // Empty or unrecognised priority text leaves ANALYZING: "high" gives HIGH, "Urgent" gives
        // ANALYZING.
        Priority priority = Priority.ANALYZING;
        String priorityText = o.optString("priority", "");
        if ("Critical".equalsIgnoreCase(priorityText)) priority = Priority.CRITICAL;
        else if ("High".equalsIgnoreCase(priorityText)) priority = Priority.HIGH;
        else if ("Medium".equalsIgnoreCase(priorityText)) priority = Priority.MEDIUM;
        else if ("Low".equalsIgnoreCase(priorityText)) priority = Priority.LOW;

        String createdIso = o.optString("created_at", "");
        String submittedDisplay = o.optString("submitted_at", "");
        // A blank value or the dash placeholder counts as no date. In that case the display string
        // is rebuilt from created_at by EirsDateTime.formatSubmitted.
        if (submittedDisplay == null || submittedDisplay.trim().isEmpty() || "—".equals(submittedDisplay)) {
            submittedDisplay = EirsDateTime.formatSubmitted(createdIso);
        }

        // Each numeric field is read only when the key exists and is not JSON null, so absent
        // values stay null rather than defaulting to 0.
        Double lat = null;
        if (o.has("latitude") && !o.isNull("latitude")) lat = o.getDouble("latitude");
        Double lng = null;
        if (o.has("longitude") && !o.isNull("longitude")) lng = o.getDouble("longitude");
        Double confidence = null;
        if (o.has("confidence_score") && !o.isNull("confidence_score")) {
            confidence = o.getDouble("confidence_score");
        }

        // id is the only required key: a missing id makes getInt throw out of fromJson, while
        // every other key has a default. Absent arrays become empty lists through the parse
        // helpers.
        return new IncidentReport(
                o.getInt("id"),
                o.optString("category", ""),
                o.optString("description", ""),
                status,
                statusText,
                o.optString("status_display", ""),
                priority,
                submittedDisplay,
                o.optString("barangay", ""),
                o.optString("reporter_name", ""),
                o.optString("location_name", ""),
                confidence,
                o.optString("assignee_display", ""),
                o.optBoolean("staff_field_confirmed", false),
                o.optBoolean("assigned_to_me", false),
                o.optBoolean("is_assigned", false),
                o.optString("assignment_accepted_at", "").trim().length() > 0,
                o.optString("sla_due_display", ""),
                o.optString("sla_due_at", ""),
                o.optBoolean("sla_overdue", false),
                o.optInt("sla_hours", 0),
                o.optString("sla_status_label", ""),
                o.optBoolean("sla_escalated", false)
                        || o.optString("sla_escalated_at", "").trim().length() > 0,
                o.optString("field_notes", ""),
                o.optString("resolution_category", ""),
                o.optString("resolution_notes", ""),
                o.optString("staff_confirmed_at", ""),
                o.optString("staff_confirmer_name", ""),
                o.optString("case_pdf_url", ""),
                lat,
                lng,
                parseWorkflowSteps(o.optJSONArray("workflow_steps")),
                parseImages(o.optJSONArray("images")),
                parseImages(o.optJSONArray("field_images")),
                parseImages(o.optJSONArray("reporter_images")),
                parseTimeline(o.optJSONArray("timeline")),
                parseMessages(o.optJSONArray("messages")),
                parsePhotoVerification(o.optJSONObject("photo_verification")));
    }

    /**
     * A null array gives the immutable empty list. Otherwise one CaseMessage is built per index in
     * array order, through CaseMessage.fromJson.
     */
    private static List<CaseMessage> parseMessages(JSONArray arr) {
        if (arr == null) return Collections.emptyList();
        List<CaseMessage> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(CaseMessage.fromJson(arr.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Follows the same pattern as parseMessages: null gives an empty list, and otherwise each
     * element becomes one WorkflowStep in array order.
     */
    private static List<WorkflowStep> parseWorkflowSteps(JSONArray arr) {
        if (arr == null) return Collections.emptyList();
        List<WorkflowStep> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(WorkflowStep.fromJson(arr.optJSONObject(i)));
        }
        return list;
    }

    /**
     * One entry of the progress display; done and active are stored independently, with nothing
     * here forcing only one of them to be true.
     */
    public static class WorkflowStep implements Serializable {
        public final String label;
        public final boolean done;
        public final boolean active;

        public WorkflowStep(String label, boolean done, boolean active) {
            this.label = label;
            this.done = done;
            this.active = active;
        }

        /**
         * Missing keys default to an empty label and to false for both flags.
         */
        static WorkflowStep fromJson(JSONObject o) {
            return new WorkflowStep(
                    o.optString("label", ""),
                    o.optBoolean("done", false),
                    o.optBoolean("active", false));
        }
    }

    /**
     * One message in the case thread. senderRole is kept as raw text, and displayAt is a
     * ready-made display string.
     */
    public static class CaseMessage implements Serializable {
        public final int id;
        public final String senderName;
        public final String senderRole;
        public final String body;
        public final String displayAt;

        public CaseMessage(int id, String senderName, String senderRole, String body, String displayAt) {
            this.id = id;
            this.senderName = senderName;
            this.senderRole = senderRole;
            this.body = body;
            this.displayAt = displayAt;
        }

        /**
         * Missing keys give id 0 and empty strings, so a message with no id cannot be told apart
         * by id alone.
         */
        static CaseMessage fromJson(JSONObject o) {
            return new CaseMessage(
                    o.optInt("id", 0),
                    o.optString("sender_name", ""),
                    o.optString("sender_role", ""),
                    o.optString("body", ""),
                    o.optString("display_at", ""));
        }
    }

    /**
     * One image reference. fromJson reads the same shape for the images, field_images and
     * reporter_images arrays.
     */
    public static class IncidentImage implements Serializable {
        public final int id;
        public final String imageUrl;
        public final String imageType;
        public final String caption;

        public IncidentImage(int id, String imageUrl, String imageType, String caption) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.imageType = imageType;
            this.caption = caption;
        }

        /**
         * Missing keys default to id 0 and empty strings, so imageUrl may be "" and must be
         * checked before loading.
         */
        static IncidentImage fromJson(JSONObject o) {
            return new IncidentImage(
                    o.optInt("id", 0),
                    o.optString("image_url", ""),
                    o.optString("image_type", ""),
                    o.optString("caption", ""));
        }
    }

    /**
     * One history entry. All four values are display text taken straight from the JSON.
     */
    public static class TimelineEvent implements Serializable {
        public final String message;
        public final String displayAt;
        public final String eventType;
        public final String actorName;

        public TimelineEvent(String message, String displayAt, String eventType, String actorName) {
            this.message = message;
            this.displayAt = displayAt;
            this.eventType = eventType;
            this.actorName = actorName;
        }

        /**
         * Each missing key becomes an empty string.
         */
        static TimelineEvent fromJson(JSONObject o) {
            return new TimelineEvent(
                    o.optString("message", ""),
                    o.optString("display_at", ""),
                    o.optString("event_type", ""),
                    o.optString("actor_name", ""));
        }
    }

    /**
     * Result of checking a submitted photo: accepted, a message, and the category read from the
     * image next to the one the reporter chose.
     */
    public static class PhotoVerification implements Serializable {
        public final boolean accepted;
        public final String message;
        public final String imageCategory;
        public final String reportedCategory;
        public final String providerLabel;

        public PhotoVerification(boolean accepted, String message, String imageCategory,
                          String reportedCategory, String providerLabel) {
            this.accepted = accepted;
            this.message = message;
            this.imageCategory = imageCategory;
            this.reportedCategory = reportedCategory;
            this.providerLabel = providerLabel;
        }

        /**
         * An object without the accepted key counts as not accepted.
         */
        static PhotoVerification fromJson(JSONObject o) {
            return new PhotoVerification(
                    o.optBoolean("accepted", false),
                    o.optString("message", ""),
                    o.optString("image_category", ""),
                    o.optString("reported_category", ""),
                    o.optString("provider_label", ""));
        }
    }

    /**
     * Shared by the images, field_images and reporter_images arrays. A null array gives an empty
     * list; otherwise one IncidentImage is built per index.
     */
    private static List<IncidentImage> parseImages(JSONArray arr) {
        if (arr == null) return Collections.emptyList();
        List<IncidentImage> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(IncidentImage.fromJson(arr.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Keeps array order. A null array gives an empty list.
     */
    private static List<TimelineEvent> parseTimeline(JSONArray arr) {
        if (arr == null) return Collections.emptyList();
        List<TimelineEvent> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(TimelineEvent.fromJson(arr.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Maps a missing object to null rather than to a default PhotoVerification, so accepted=false
     * is seen only when the server sent the object.
     */
    private static PhotoVerification parsePhotoVerification(JSONObject o) {
        if (o == null) return null;
        return PhotoVerification.fromJson(o);
    }
}
