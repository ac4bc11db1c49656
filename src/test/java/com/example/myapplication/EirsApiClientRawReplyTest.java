/*
 * Binds a JDK HttpServer to the API port and has it answer every path with the status, content
 * type and body the test set last. This shows which message the client's read and post paths
 * produce for each unusable reply. The fields are volatile because the server's thread reads them
 * while the test thread writes them. After each test the server stops and the client singleton is
 * cleared, so the next getInstance builds a fresh client.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Replies the stand-in never gives (HTML pages, 200 with success:false, non-JSON bodies), served by
 * a tiny server bound to the API port in place of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EirsApiClientRawReplyTest {

    private HttpServer http;
    private Application app;
    private volatile int status;
    private volatile String type;
    private volatile String body;

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The port comes from ApiConfig.BASE_URL, so the client reaches this server unchanged. A
        // backlog of 0 asks for the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(ApiConfig.BASE_URL).getPort()), 0);
        http.createContext("/", ex -> {
            // The fields are read when each request arrives, so a reply(...) call just before a
            // request decides that request's answer. The exact byte count is passed as the
            // response length.
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        http.start();
    }

    @After
    public void unbind() throws Exception {
        http.stop(0);
        // Nulling the static instance keeps this test's client and cookies from carrying over into
        // the next test.
        Field field = EirsApiClient.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private void reply(int status, String type, String body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    /**
     * Pumps the main looper until the callback sets a value. After 15 seconds it fails with "no
     * reply" instead of hanging.
     */
    private static String await(AtomicReference<String> out) {
        long end = System.currentTimeMillis() + 15000;
        while (out.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("no reply", out.get() != null);
        return out.get();
    }

    private String fetchDashboardError() {
        AtomicReference<String> out = new AtomicReference<>();
        EirsApiClient.getInstance(app).fetchDashboard(ServerTestBase.into(out));
        return await(out);
    }

    private String loginError() {
        AtomicReference<String> out = new AtomicReference<>();
        EirsApiClient.getInstance(app).login("reporter@eirs.test", "reporterpass1", ServerTestBase.into(out));
        return await(out);
    }

    @Test
    public void readRepliesThatAreNotUsableJsonBecomeErrors() {
        // A non-2xx HTML reply falls back to a message with the status code. A non-2xx JSON reply
        // with an error field shows that field, and so does a 200 with success false.
        reply(500, "text/html", "<html><body>Internal Server Error</body></html>");
        assertEquals("Request failed (500).", fetchDashboardError());
        reply(503, "application/json", "{\"success\":false,\"error\":\"Down for maintenance.\"}");
        assertEquals("Down for maintenance.", fetchDashboardError());
        reply(200, "application/json", "{\"success\":false,\"error\":\"Dashboard is locked.\"}");
        assertEquals("Dashboard is locked.", fetchDashboardError());
        // A 200 HTML page, such as a Wi-Fi sign-in page, is reported as an invalid server
        // response.
        reply(200, "text/html", "<!DOCTYPE html><html><body>Wi-Fi login</body></html>");
        assertEquals("Invalid server response.", fetchDashboardError());
        // A reply with success true but no dashboard data gives a message specific to the
        // dashboard read.
        reply(200, "application/json", "{\"success\":true}");
        assertEquals("Could not read dashboard data.", fetchDashboardError());
    }

    @Test
    public void postRepliesThatAreNotUsableJsonBecomeErrors() {
        SessionManager session = new SessionManager(app);
        session.saveEmail("reporter@eirs.test");
        reply(502, "text/html", "<html>Bad Gateway</html>");
        assertEquals("Request failed (502).", loginError());
        reply(200, "text/html", "<html><body>Gateway timeout page</body></html>");
        assertEquals("Invalid server response.", loginError());
        // On the post path, a reason field supplies the message when error is absent.
        reply(200, "application/json", "{\"success\":false,\"reason\":\"Account suspended.\"}");
        assertEquals("Account suspended.", loginError());
        // A 200 plain-text reply to login appends a sign-in prompt to the message, and the saved
        // local session is still kept.
        reply(200, "text/plain", "OK");
        assertEquals("Invalid server response. Please sign in again.", loginError());
        assertTrue(session.isLoggedIn());
    }
}
