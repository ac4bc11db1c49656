package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTestBase {

    /**
     * Reads a view's text by id. The cast covers EditText as well, since it extends TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void settingsLoadsProfileSavesNameAndRefusesWrongCurrentPassword() {
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> text(settings, R.id.etFirstName).equals("Juan"));
        assertEquals("Dela Cruz", text(settings, R.id.etLastName));
        assertEquals(JobFixtures.REPORTER, text(settings, R.id.etEmail));

        type(settings, R.id.etFirstName, "Juanito");
        settings.findViewById(R.id.btnSaveSettings).performClick();
        waitFor(() -> "Settings saved.".equals(ShadowToast.getTextOfLatestToast()));
        // After the save, the header name and the stored session both show the new first name.
        assertEquals("Juanito Dela Cruz", text(settings, R.id.tvUserName));
        assertEquals("Juanito", new SessionManager(app).getFirstName());

        // This second save uses a wrong current password. The toast must be the refusal, and the
        // typed new password must stay in its field so the user can retry.
        type(settings, R.id.etCurrentPassword, "notmypassword");
        type(settings, R.id.etNewPassword, "brandnewpass1");
        type(settings, R.id.etConfirmPassword, "brandnewpass1");
        settings.findViewById(R.id.btnSaveSettings).performClick();
        waitFor(() -> "Current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("brandnewpass1", text(settings, R.id.etNewPassword));
        // A separate client signs in with the old password, which proves the password was not
        // changed. JobFixtures.post throws an AssertionError if the login reply lacks success.
        JobFixtures.signedIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
    }

    @Test
    public void signOutEndsServerSessionOpensLandingAndDrawerScreensSendToSignIn() throws Exception {
        signIn(JobFixtures.REPORTER, JobFixtures.REPORTER_PW);
        // Copies the app's stored SESSION cookie in Cookie-header form so another client can
        // replay it. If no such cookie exists, it stays empty.
        String session = "";
        for (Cookie c : new SharedPrefsCookieJar(app).loadForRequest(HttpUrl.get(ApiConfig.apiUrl("/api/me")))) {
            if (c.name().equals("SESSION")) session = c.name() + "=" + c.value();
        }
        // A 200 here proves the server session is live before sign-out. The later 401 then shows
        // that sign-out ended the session on the server, not just locally.
        assertEquals(200, JobFixtures.statusWithCookie("/api/me", session));

        NotificationsActivity inbox = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        inbox.findViewById(R.id.btnSignOut).performClick();
        // Sign-out finishes asynchronously, so the test waits until the screen has started its
        // next activity.
        waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
        Intent landing = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), landing.getComponent().getClassName());
        assertTrue(inbox.isFinishing());
        assertFalse(new SessionManager(app).isLoggedIn());
        assertEquals(401, JobFixtures.statusWithCookie("/api/me", session));

        // With no local session left, settings redirects to sign-in and finishes during setup, so
        // no wait is needed.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
