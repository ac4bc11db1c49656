/*
 * Mutable record for one queued incident report, built with the full constructor for a new entry
 * or filled field by field from a stored row with the empty one.
 */
package com.example.myapplication;

/** Offline queue entry (synced when back online). */
public class PendingReport {
    /**
     * Set only when the object is read back from the store; a newly built report keeps 0.
     */
    public long id;
    public String category;
    public String description;
    public double latitude;
    public double longitude;
    public double captureLatitude;
    public double captureLongitude;
    /** JSON array string of evidence rows, or a single file path. */
    public String photoPath;
    public long createdAt;
    /**
     * The constructor writes pending; the store later writes syncing or failed.
     */
    public String status;
    public String lastError;

    public PendingReport() {
    }

    public PendingReport(String category, String description, double latitude, double longitude,
                         double captureLatitude, double captureLongitude, String photoPath) {
        this.category = category;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.captureLatitude = captureLatitude;
        this.captureLongitude = captureLongitude;
        this.photoPath = photoPath;
        // Epoch milliseconds; the store uses it as the queue order.
        this.createdAt = System.currentTimeMillis();
        this.status = "pending";
        this.lastError = "";
    }
}
