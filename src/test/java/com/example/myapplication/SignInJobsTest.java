/*
 * Tests the two ways into the app: the MainActivity gate, which routes a stored session, and
 * LoginActivity's input checks and role routing, both against the per-test server. nextScreen
 * gives the class of the next started activity, or null when none was started.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.net.URI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SignInJobsTest extends ServerTestBase {

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void storedSessionOpensHomeOfServerRoleAndRefusedSessionFallsBackToLanding() {
        signIn("staff@eirs.test", "staffpass1");
        // The local role is overwritten with the wrong one, to show that routing uses the role the
        // server reports.
        new SessionManager(app).saveRole("Reporter");
        MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the gate checks the session, the landing layout with its hero title is not shown.
        assertNull(gate.findViewById(R.id.tvHeroTitle));
        waitFor(gate::isFinishing);
        assertEquals(StaffDashboardActivity.class.getName(), nextScreen(gate));
        // After the check, the stored role has been corrected to staff.
        assertTrue(new SessionManager(app).isStaff());

        server.stop();
        // A newly started server does not know the session cookie, so the gate's check is refused.
        server = StubServer.start(URI.create(ApiConfig.BASE_URL).getPort());
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The landing layout appears, no screen is started, and both the local session and the
        // client's cookies are cleared.
        waitFor(() -> refused.findViewById(R.id.tvHeroTitle) != null);
        assertNull(nextScreen(refused));
        assertFalse(new SessionManager(app).isLoggedIn());
        assertFalse(EirsApiClient.getInstance(app).hasSessionCookies());
    }

    /**
     * Fills both fields and clicks submit, returning the same activity so a call can be chained.
     */
    private LoginActivity submit(LoginActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignInSubmit).performClick();
        return login;
    }

    @Test
    public void signInRefusesBadInputAndOpensTheHomeOfEachRole() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Empty email and malformed email are refused with a toast right away, so nothing is
        // awaited.
        submit(login, "", "x");
        assertEquals("Please fill in all required fields.", ShadowToast.getTextOfLatestToast());
        submit(login, "reporter-at-eirs.test", "reporterpass1");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());

        submit(login, "reporter@eirs.test", "wrongpass1");
        // The wrong-password reply arrives asynchronously. Afterwards the button is usable again
        // and no session is stored.
        waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.btnSignInSubmit).isEnabled());
        assertFalse(new SessionManager(app).isLoggedIn());

        // Spaces around the email still sign in, so the address is trimmed before use.
        submit(login, " reporter@eirs.test ", "reporterpass1");
        waitFor(login::isFinishing);
        assertEquals(DashboardActivity.class.getName(), nextScreen(login));
        assertEquals("Juan Dela Cruz", new SessionManager(app).getDisplayName());

        // Clears the reporter's local session before a second login screen signs in as staff.
        SessionHelper.clearLocalSession(app);
        LoginActivity staff = submit(Robolectric.buildActivity(LoginActivity.class).setup().get(),
                "staff@eirs.test", "staffpass1");
        waitFor(staff::isFinishing);
        assertEquals(StaffDashboardActivity.class.getName(), nextScreen(staff));
        assertEquals("Signed in successfully.", ShadowToast.getTextOfLatestToast());
    }
}
