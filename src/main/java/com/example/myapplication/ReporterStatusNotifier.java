/*
 * Turns new server notifications into Android system notifications for users who are not staff.
 * sync fetches the notification list and compares each id with the set of ids already seen, which
 * is kept in private shared preferences. It posts a notification for each unseen id and then saves
 * the larger set. The channel is created before any post. Each notification opens the related
 * incident, or the notifications list when there is no incident.
 */
package com.example.myapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ReporterStatusNotifier {

    /**
     * This channel id is shared by ensureChannel and the builder, and the two must match for posts
     * to appear on Android 8 and later.
     */
    private static final String CHANNEL_ID = "eirs_reporter_updates";
    private static final String PREFS = "reporter_status_notifier";
    private static final String KEY_IDS = "known_notification_ids";

    private ReporterStatusNotifier() {
    }

    public static void sync(Context context) {
        SessionManager session = new SessionManager(context);
        if (session.isStaff()) {
            return;
        }

        ensureChannel(context);
        EirsApiClient.getInstance(context).fetchNotifications(new EirsApiClient.ApiCallback<List<NotificationItem>>() {
            @Override
            public void onSuccess(List<NotificationItem> notifications) {
                if (notifications == null || notifications.isEmpty()) {
                    return;
                }

                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The stored set is copied into a new HashSet before it is changed, because the
                // set returned by getStringSet must not be modified.
                Set<String> known = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<>()));
                // On the first run existing notifications are only recorded, not shown.
                boolean firstRun = known.isEmpty();

                for (NotificationItem item : notifications) {
                    String key = String.valueOf(item.id);
                    // Items with id 0 are neither shown nor stored. If every item has id 0, the
                    // set stays empty and the next sync still counts as a first run.
                    if (key.equals("0")) {
                        continue;
                    }
                    // For example, with known ids {"4","5"} and incoming items 5 and 6, only 6 is
                    // shown and the saved set becomes {"4","5","6"}.
                    if (!known.contains(key) && !firstRun) {
                        show(context, item);
                    }
                    known.add(key);
                }

                prefs.edit().putStringSet(KEY_IDS, known).apply();
            }

            // Errors are dropped and the stored set stays unchanged, so unseen items are handled
            // on the next successful sync.
            @Override
            public void onError(String message) {
            }
        });
    }

    private static void show(Context context, NotificationItem item) {
        // Ids of zero or below fall back to the current time modulo Integer.MAX_VALUE, which
        // always fits in an int.
        int notifId = item.id > 0 ? item.id : (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        int incidentId = item.incidentId != null ? item.incidentId : 0;

        String title = incidentId > 0
                ? context.getString(R.string.reporter_status_alert_title, incidentId)
                : context.getString(R.string.notifications_title);

        String body = item.message != null ? item.message : "";
        Intent intent = incidentId > 0
                ? ReporterIncidentDetailActivity.intent(context, incidentId)
                : new Intent(context, NotificationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notifId as the request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite the intent of another notification.
        PendingIntent pi = PendingIntent.getActivity(context, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_verified)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi);

        NotificationManagerCompat.from(context).notify(notifId, builder.build());
    }

    private static void ensureChannel(Context context) {
        // Notification channels exist only from Android 8. Earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.reporter_status_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.reporter_status_channel_desc));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }
}
