/*
 * Notifies staff of newly assigned jobs. sync fetches the staff job list, compares job ids with a
 * set stored in SharedPreferences, posts a notification for each unseen id, and saves the grown
 * set. ensureChannel runs before each fetch so the channel exists when a notification is posted.
 * openNavigation launches a map or navigation link from a job.
 */
package com.example.myapplication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Polls staff jobs and shows a system notification when new assignments appear.
 */
public final class AssignmentNotifier {

    private static final String PREFS = "assignment_notifier";
    private static final String KEY_IDS = "known_assignment_ids";
    private static final String CHANNEL_ID = "eirs_assignments";

    private AssignmentNotifier() {}

    public static void sync(Context context) {
        // Only staff sessions poll; other users get no fetch and no channel.
        if (!new SessionManager(context).isStaff()) {
            return;
        }
        ensureChannel(context);
        EirsApiClient.getInstance(context).fetchStaffJobs(null, null, new EirsApiClient.ApiCallback<List<JSONObject>>() {
            @Override
            public void onSuccess(List<JSONObject> jobs) {
                if (jobs == null || jobs.isEmpty()) {
                    return;
                }
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The stored set is copied because the set returned by getStringSet must not be
                // modified in place.
                Set<String> known = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<>()));
                // An empty stored set means a first sync, which only records ids. For example,
                // first jobs 5 and 7 notify nothing and store both; a later list of 5, 7 and 9
                // notifies 9 only.
                boolean firstRun = known.isEmpty();
                for (JSONObject job : jobs) {
                    // A missing or zero id is skipped and never stored.
                    String id = String.valueOf(job.optInt("id", 0));
                    if (id.equals("0")) {
                        continue;
                    }
                    if (!known.contains(id) && !firstRun) {
                        show(context, job);
                    }
                    known.add(id);
                }
                // Ids are only added, never removed, so a job that disappears and returns with the
                // same id is not announced again.
                prefs.edit().putStringSet(KEY_IDS, known).apply();
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * Prefers maps_url, falls back to navigation_url, and does nothing when both are empty.
     */
    public static void openNavigation(Context context, JSONObject job) {
        String maps = job.optString("maps_url", "");
        if (maps.isEmpty()) {
            String nav = job.optString("navigation_url", "");
            if (!nav.isEmpty()) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(nav)));
            }
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(maps)));
    }

    private static void show(Context context, JSONObject job) {
        int id = job.optInt("id", 0);
        String title = context.getString(R.string.staff_assignment_alert_title, id);
        String body = job.optString("category", "") + " · " + job.optString("priority", "");
        if (job.optBoolean("sla_overdue", false)) {
            body += " · SLA overdue";
        }

        Intent open = new Intent(context, StaffTodayJobsActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The job id serves as both the request code and the notification id. Each job therefore
        // gets its own notification and tap intent, and a repeat replaces the earlier one.
        PendingIntent pi = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pending)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(context).notify(id, nb.build());
    }

    private static void ensureChannel(Context context) {
        // Channels exist only from Android O. Creating one with an existing id does not duplicate
        // it, so calling this on every sync is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.staff_assignment_channel),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(context.getString(R.string.staff_assignment_channel_desc));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(ch);
        }
    }
}
