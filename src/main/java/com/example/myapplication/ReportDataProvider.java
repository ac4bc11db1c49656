/*
 * Supplies the sample reports that seed ReportRepository, plus deprecated static shortcuts that
 * each forward to the repository singleton. The counts and lists returned by those shortcuts
 * therefore reflect the repository's live state, including reports added after startup, not only
 * the seed list.
 */
package com.example.myapplication;

import java.util.Arrays;
import java.util.List;

public class ReportDataProvider {

    /**
     * Ordered newest first, with ids falling from 13 to 8. ReportRepository.addReport derives the
     * next id from the first element, so the highest id must stay at index 0. Arrays.asList gives
     * a fixed-size list, which the repository copies into an ArrayList before it adds anything.
     */
    public static List<IncidentReport> getSeedReports() {
        return Arrays.asList(
                IncidentReport.simple(13, "Illegal Dumping", "dumpsite...",
                        IncidentReport.Status.RESOLVED, "Resolved", IncidentReport.Priority.MEDIUM, "Apr 22, 2026"),
                IncidentReport.simple(12, "Water Pollution", "hdgdgfghggj...",
                        IncidentReport.Status.PENDING, "Pending", IncidentReport.Priority.ANALYZING, "Apr 22, 2026"),
                IncidentReport.simple(11, "Illegal Dumping", "hdgdgfghggj...",
                        IncidentReport.Status.PENDING, "Pending", IncidentReport.Priority.ANALYZING, "Apr 20, 2026"),
                IncidentReport.simple(10, "Illegal Dumping", "Epepe...",
                        IncidentReport.Status.PENDING, "Pending", IncidentReport.Priority.HIGH, "Apr 17, 2026"),
                IncidentReport.simple(9, "Water Pollution", "Petmalu gid...",
                        IncidentReport.Status.RESOLVED, "Resolved", IncidentReport.Priority.ANALYZING, "Apr 14, 2026"),
                IncidentReport.simple(8, "Air Pollution", "Usok sa pabrika...",
                        IncidentReport.Status.PENDING, "Pending", IncidentReport.Priority.MEDIUM, "Apr 10, 2026")
        );
    }

    @Deprecated
    public static int getTotalCount() {
        return ReportRepository.getInstance().getTotalCount();
    }

    @Deprecated
    public static int getPendingCount() {
        return ReportRepository.getInstance().getPendingCount();
    }

    @Deprecated
    public static int getVerifiedCount() {
        return ReportRepository.getInstance().getVerifiedCount();
    }

    @Deprecated
    public static int getResolvedCount() {
        return ReportRepository.getInstance().getResolvedCount();
    }

    @Deprecated
    public static List<IncidentReport> getRecentReports() {
        // Uses a fixed limit of five; with only the seed data that is ids 13 down to 9.
        return ReportRepository.getInstance().getRecentReports(5);
    }

    @Deprecated
    public static List<IncidentReport> getAllReports() {
        return ReportRepository.getInstance().getAllReports();
    }
}
