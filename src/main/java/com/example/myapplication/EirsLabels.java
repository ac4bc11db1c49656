/*
 * Maps incident status to display text and badge styling resources. The report overload uses the
 * server's statusDisplay text when it is not blank, and maps the enum otherwise. The string
 * overload matches exact trimmed server values, with blank or unknown ones shown as pending. Each
 * enum switch falls back to pending for any status it does not list.
 */
package com.example.myapplication;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

public final class EirsLabels {

    private EirsLabels() {
    }

    @NonNull
    public static String statusDisplay(Context context, IncidentReport report) {
        // Display text that is only whitespace counts as absent.
        if (report.statusDisplay != null && !report.statusDisplay.trim().isEmpty()) {
            return report.statusDisplay;
        }
        return statusDisplay(context, report.status);
    }

    @NonNull
    public static String statusDisplay(Context context, IncidentReport.Status status) {
        return context.getString(statusLabelRes(status));
    }

    @NonNull
    public static String statusDisplay(Context context, String serverStatus) {
        if (serverStatus == null || serverStatus.trim().isEmpty()) {
            return context.getString(R.string.status_pending);
        }
        // Matching is case-sensitive, so "verified" in lower case falls to the default and shows
        // as pending.
        switch (serverStatus.trim()) {
            case "Verified":
                return context.getString(R.string.status_verified);
            case "Under Review":
                return context.getString(R.string.status_under_review);
            case "Resolved":
                return context.getString(R.string.status_resolved);
            case "Rejected":
                return context.getString(R.string.status_rejected);
            case "Pending":
            default:
                return context.getString(R.string.status_pending);
        }
    }

    @StringRes
    public static int statusLabelRes(IncidentReport.Status status) {
        // A null status throws NullPointerException at the switch, as it does in the two badge
        // methods below.
        switch (status) {
            case VERIFIED:
                return R.string.status_verified;
            case UNDER_REVIEW:
                return R.string.status_under_review;
            case RESOLVED:
                return R.string.status_resolved;
            case REJECTED:
                return R.string.status_rejected;
            default:
                return R.string.status_pending;
        }
    }

    @DrawableRes
    public static int statusBadgeBackground(IncidentReport.Status status) {
        switch (status) {
            case RESOLVED:
                return R.drawable.bg_badge_resolved;
            case REJECTED:
                return R.drawable.bg_badge_rejected;
            case UNDER_REVIEW:
                // Under review uses the assigned badge and verified uses the field-confirmed
                // badge; statusBadgeTextColor pairs its colours the same way.
                return R.drawable.bg_badge_assigned;
            case VERIFIED:
                return R.drawable.bg_badge_field_confirmed;
            default:
                return R.drawable.bg_badge_pending;
        }
    }

    @ColorRes
    public static int statusBadgeTextColor(IncidentReport.Status status) {
        switch (status) {
            case RESOLVED:
                return R.color.status_resolved_text;
            case REJECTED:
                return R.color.status_rejected_text;
            case UNDER_REVIEW:
                return R.color.status_assigned_text;
            case VERIFIED:
                return R.color.status_field_confirmed_text;
            default:
                return R.color.status_pending_text;
        }
    }
}
