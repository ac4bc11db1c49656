/*
 * Formats timestamps in the Asia/Manila zone for display. formatSubmitted reads the "yyyy-MM-dd
 * HH:mm:ss" text as Manila time and rewrites it in the device locale. It returns a dash for blank
 * input and the trimmed raw text when parsing fails. nowDisplay formats the current time with the
 * same pattern and zone.
 */
package com.example.myapplication;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class EirsDateTime {

    /**
     * Used for both parsing and output, so the shown clock time matches the stored time whatever
     * the device zone is.
     */
    private static final TimeZone MANILA = TimeZone.getTimeZone("Asia/Manila");

    private EirsDateTime() {
    }

    /** Display API timestamps (stored as Asia/Manila) in Philippine time. */
    @NonNull
    public static String formatSubmitted(String createdAt) {
        if (createdAt == null || createdAt.trim().isEmpty()) {
            return "—";
        }
        String raw = createdAt.trim();
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            in.setTimeZone(MANILA);
            Date parsed = in.parse(raw);
            if (parsed == null) {
                return raw;
            }
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
            out.setTimeZone(MANILA);
            return out.format(parsed);
        } catch (Exception ignored) {
            return raw;
        }
    }

    /** Current time in Philippine time. */
    @NonNull
    public static String nowDisplay() {
        SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault());
        out.setTimeZone(MANILA);
        return out.format(new Date());
    }
}
