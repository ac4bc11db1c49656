/*
 * Keeps reports in one ArrayList owned by a lazily created singleton, with the newest report at
 * index 0, and answers count and list queries by scanning that list.
 */
package com.example.myapplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** In-memory store of the reporter's reports, seeded with sample data. */
public class ReportRepository {

    private static ReportRepository instance;

    private final List<IncidentReport> reports = new ArrayList<>(ReportDataProvider.getSeedReports());

    private ReportRepository() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance; every later call
     * returns the same object.
     */
    public static synchronized ReportRepository getInstance() {
        if (instance == null) {
            instance = new ReportRepository();
        }
        return instance;
    }

    public List<IncidentReport> getAllReports() {
        // Read-only wrapper over the live list, so it shows later additions but rejects changes
        // made through it.
        return Collections.unmodifiableList(reports);
    }

    public List<IncidentReport> getRecentReports(int limit) {
        // Returns a subList view of the first min(limit, size) items, e.g. limit 5 on six reports
        // gives indexes 0 to 4. An ArrayList view throws ConcurrentModificationException after the
        // next structural change such as addReport, so fetch it again after adding.
        return reports.subList(0, Math.min(limit, reports.size()));
    }

    public int getTotalCount() {
        return reports.size();
    }

    public int getPendingCount() {
        int count = 0;
        for (IncidentReport r : reports) {
            if (r.status == IncidentReport.Status.PENDING) {
                count++;
            }
        }
        return count;
    }

    public int getVerifiedCount() {
        return 0;
    }

    public int getResolvedCount() {
        int count = 0;
        for (IncidentReport r : reports) {
            if (r.status == IncidentReport.Status.RESOLVED) {
                count++;
            }
        }
        return count;
    }

    public void addReport(String type, String description) {
        // The next id is one above the head's id, which relies on newest-first order. With the
        // seed list the head is 13, so the new report gets 14; an empty list starts at 1.
        int nextId = reports.isEmpty() ? 1 : reports.get(0).id + 1;
        String date = EirsDateTime.nowDisplay();
        // Inserted at index 0 to keep newest first; new reports always start as PENDING with
        // ANALYZING priority.
        reports.add(0, IncidentReport.simple(nextId, type, description,
                IncidentReport.Status.PENDING, "Pending", IncidentReport.Priority.ANALYZING, date));
    }
}
