/*
 * Keeps the signed-in user's profile and role in a private SharedPreferences file and answers role
 * and login questions from it. applyUser writes every field from an API user object at once, while
 * the save methods each write a single field. Getters fall back to empty strings, and the role
 * falls back to "Reporter". Every write uses apply, so later reads see the new values at once
 * while the disk write happens in the background.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SessionManager {

    private static final String PREFS = "eirs_session";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_PROFILE_PHOTO_URL = "profile_photo_url";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveEmail(String email) {
        // The logged_in flag follows the email: a null or empty email marks the session as logged
        // out.
        prefs.edit()
                .putString(KEY_EMAIL, email)
                .putBoolean(KEY_LOGGED_IN, email != null && !email.isEmpty())
                .apply();
    }

    public void saveDisplayName(String displayName) {
        prefs.edit().putString(KEY_DISPLAY_NAME, displayName).apply();
    }

    public void saveRole(String role) {
        prefs.edit().putString(KEY_ROLE, role).apply();
    }

    /** Persists the user fields returned by the API and marks the session as logged in. */
    public void applyUser(JSONObject user) {
        // A null user leaves all stored values untouched.
        if (user == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_EMAIL, user.optString("email", ""));
        editor.putString(KEY_DISPLAY_NAME, user.optString("display_name", ""));
        editor.putString(KEY_FIRST_NAME, user.optString("first_name", ""));
        editor.putString(KEY_LAST_NAME, user.optString("last_name", ""));
        editor.putString(KEY_PROFILE_PHOTO_URL, user.optString("profile_photo_url", ""));
        editor.putString(KEY_ROLE, user.optString("role", "Reporter"));
        editor.putBoolean(KEY_LOGGED_IN, true);
        editor.apply();
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getDisplayName() {
        String name = prefs.getString(KEY_DISPLAY_NAME, "");
        // An empty display name falls back to the email, so the result is empty only when both are
        // empty.
        return name.isEmpty() ? getEmail() : name;
    }

    public String getFirstName() {
        return prefs.getString(KEY_FIRST_NAME, "");
    }

    public String getLastName() {
        return prefs.getString(KEY_LAST_NAME, "");
    }

    public String getProfilePhotoUrl() {
        return prefs.getString(KEY_PROFILE_PHOTO_URL, "");
    }

    public String getRole() {
        return prefs.getString(KEY_ROLE, "Reporter");
    }

    public boolean isStaff() {
        // The comparison is case-sensitive, so "staff" does not count. With no stored role, the
        // default Reporter makes this false.
        return "Staff".equals(getRole());
    }

    public boolean isReporter() {
        return "Reporter".equals(getRole());
    }

    public boolean isLoggedIn() {
        // A non-empty email counts as logged in even when the flag is false or missing.
        if (prefs.getBoolean(KEY_LOGGED_IN, false)) {
            return true;
        }
        return !getEmail().isEmpty();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public Class<?> homeActivityClass() {
        return isStaff() ? StaffDashboardActivity.class : DashboardActivity.class;
    }

    public String getAvatarLetter() {
        String name = getDisplayName();
        // For example, the display name "ana" gives "A", and an empty name with an empty email
        // gives "?".
        if (name.isEmpty()) {
            return "?";
        }
        return String.valueOf(Character.toUpperCase(name.charAt(0)));
    }
}
