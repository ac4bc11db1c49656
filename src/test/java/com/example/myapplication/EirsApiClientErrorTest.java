package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import stubserver.StubServer;

/** Error replies from the stand-in as the app's API client reports them. */
public class EirsApiClientErrorTest extends ServerTestBase {

    @Test
    public void rejectedLoginShowsServerErrorAndDropsStaleLocalSession() {
        SessionManager session = new SessionManager(app);
        // Saving an email leaves local session state behind, so the test can show that a rejected
        // login removes it.
        session.saveEmail("someone@eirs.test");
        AtomicReference<String> error = new AtomicReference<>();
        EirsApiClient.getInstance(app).login("reporter@eirs.test", "wrongpass", into(error));
        waitFor(() -> error.get() != null);
        assertEquals("Invalid email or password.", error.get());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void forbiddenKeepsSessionButExpiredServerSessionClearsIt() {
        signIn("reporter@eirs.test", "reporterpass1");
        EirsApiClient api = EirsApiClient.getInstance(app);
        SessionManager session = new SessionManager(app);

        AtomicReference<String> error = new AtomicReference<>();
        // A reporter refused a staff-only page keeps both the local session and its cookies,
        // because this error does not mean the sign-in ended.
        api.fetchStaffDashboard(into(error));
        waitFor(() -> error.get() != null);
        assertEquals("This page is for staff accounts only.", error.get());
        assertTrue(session.isLoggedIn());
        assertTrue(api.hasSessionCookies());

        // Restarting the stub on the same port leaves the app holding a cookie the new stub does
        // not recognise, so the next request is answered as not signed in.
        server.stop();
        server = StubServer.start(URI.create(ApiConfig.BASE_URL).getPort());
        error.set(null);
        api.fetchDashboard(into(error));
        waitFor(() -> error.get() != null);
        assertEquals("Not signed in. Please sign in again.", error.get());
        assertFalse(session.isLoggedIn());
        assertFalse(api.hasSessionCookies());
        // Clearing the session after that reply leaves the saved role in place.
        assertEquals("Reporter", session.getRole());
    }

    @Test
    public void sessionCheckRefreshesRoleFromServerAndClearsWhenCookiesAreGone() {
        signIn("staff@eirs.test", "staffpass1");
        SessionManager session = new SessionManager(app);
        // A wrong local role is planted, so the check has to replace it with the staff role the
        // server reports.
        session.saveRole("Reporter");
        AtomicReference<String> outcome = new AtomicReference<>();
        SessionHelper.Callback record = new SessionHelper.Callback() {
            @Override
            public void onValid() {
                outcome.set("valid");
            }

            @Override
            public void onInvalid() {
                outcome.set("invalid");
            }
        };
        SessionHelper.validateOrClear(app, record);
        waitFor(() -> outcome.get() != null);
        assertEquals("valid", outcome.get());
        assertTrue(session.isStaff());

        // With the cookies dropped, validateOrClear reports invalid at once, which is why no
        // waitFor comes before the assertion.
        EirsApiClient.getInstance(app).clearSession();
        outcome.set(null);
        SessionHelper.validateOrClear(app, record);
        assertEquals("invalid", outcome.get());
        assertFalse(session.isLoggedIn());
    }
}
