/*
 * One inbox notification as parsed from an API row. It keeps a raw created time for sorting and a
 * display time for the card, and it normalizes null strings to empty ones so later code can
 * compare and display them without null checks.
 */
package com.example.myapplication;

import org.json.JSONObject;

public class NotificationItem {
    public final int id;
    public final Integer incidentId;
    public final String message;
    public final boolean isRead;
    /** Raw API timestamp for sorting (newest first). */
    public final String createdAt;
    /** Display timestamp. */
    public final String submittedAt;
    /** Same value as {@link #submittedAt}. */
    public final String timestamp;

    public NotificationItem(int id, Integer incidentId, String message, boolean isRead,
                            String createdAt, String submittedAt) {
        this.id = id;
        this.incidentId = incidentId;
        this.message = message;
        this.isRead = isRead;
        // Null times become "", which sorts after any non-empty time in the newest-first order.
        this.createdAt = createdAt != null ? createdAt : "";
        this.submittedAt = submittedAt != null ? submittedAt : "";
        this.timestamp = this.submittedAt;
    }

    /** Read notification with no incident, from a message and display timestamp. */
    public NotificationItem(String message, String timestamp) {
        // id 0 and a null incident place this item in the general group; its empty createdAt sorts
        // it last there.
        this(0, null, message, true, "", timestamp);
    }

    public static NotificationItem fromJson(JSONObject row) throws Exception {
        String submittedAt = row.optString("submitted_at", "");
        // When submitted_at is missing, blank or "—", the display time is formatted from
        // created_at instead.
        if (submittedAt == null || submittedAt.trim().isEmpty() || "—".equals(submittedAt)) {
            String created = row.optString("created_at", "");
            submittedAt = EirsDateTime.formatSubmitted(created);
        }
        Integer incidentId = null;
        // An absent or JSON-null incident_id stays null, which makes the item general; a value
        // that is not a number makes getInt throw.
        if (row.has("incident_id") && !row.isNull("incident_id")) {
            incidentId = row.getInt("incident_id");
        }
        return new NotificationItem(
                row.optInt("id", 0),
                incidentId,
                row.optString("message", ""),
                row.optBoolean("is_read", false),
                row.optString("created_at", ""),
                submittedAt
        );
    }
}
