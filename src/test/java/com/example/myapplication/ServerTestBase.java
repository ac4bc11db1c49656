package com.example.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Job tests run the app against a fresh in-process server stand-in at eirs.api.url (set by the pom),
 * with the app's process-wide singletons dropped after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(URI.create(ApiConfig.BASE_URL).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        resetSingleton(EirsApiClient.class);
        resetSingleton(OfflineSyncManager.class);
        resetSingleton(PendingReportStore.class);
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, where OkHttp's callbacks land, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** A callback that puts "ok" or the error message the app would show into out. */
    static <T> EirsApiClient.ApiCallback<T> into(AtomicReference<String> out) {
        return new EirsApiClient.ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                out.set("ok");
            }

            @Override
            public void onError(String message) {
                out.set(message);
            }
        };
    }

    /** Signs in through the app's API client and stores the session as LoginActivity does. */
    protected void signIn(String email, String password) {
        JSONObject[] user = new JSONObject[1];
        EirsApiClient.getInstance(app).login(email, password, new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                user[0] = data.optJSONObject("user");
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        waitFor(() -> user[0] != null);
        SessionManager session = new SessionManager(app);
        session.saveEmail(email);
        session.applyUser(user[0]);
    }

    /**
     * Gives the active network internet (validated) or takes it away, as NetworkUtils sees it; going
     * online also tells the registered network callbacks, as the system does.
     */
    protected void setInternet(boolean online) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.Network network = cm.getActiveNetwork();
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(network, caps);
        if (online) {
            for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(network, caps);
            }
        }
    }
}
