/*
 * Builds six fixed notification items whose messages come from string resources and whose
 * timestamps are hard-coded display strings. Arrays.asList returns a fixed-size list, so any add
 * or remove throws UnsupportedOperationException, and the list order is the display order.
 */
package com.example.myapplication;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed sample notification list.
 */
public class NotificationDataProvider {

    public static List<NotificationItem> getNotifications(Context context) {
        // Fills only the first two status updates; the later items pass their incident numbers as
        // literals.
        int incidentNumber = 13;
        return Arrays.asList(
                new NotificationItem(
                        context.getString(R.string.notification_status_update, incidentNumber,
                                context.getString(R.string.status_resolved)),
                        "Jun 18, 2026 3:41 PM"),
                new NotificationItem(
                        context.getString(R.string.notification_status_update, incidentNumber,
                                context.getString(R.string.status_under_review)),
                        "Jun 15, 2026 10:22 AM"),
                new NotificationItem(
                        context.getString(R.string.notification_received, 12),
                        "Apr 22, 2026 2:15 PM"),
                new NotificationItem(
                        context.getString(R.string.notification_received, 11),
                        "Apr 20, 2026 9:30 AM"),
                new NotificationItem(
                        context.getString(R.string.notification_received, 10),
                        "Apr 17, 2026 4:45 PM"),
                new NotificationItem(
                        context.getString(R.string.notification_status_update, 9,
                                context.getString(R.string.status_resolved)),
                        "Apr 14, 2026 11:00 AM")
        );
    }
}
