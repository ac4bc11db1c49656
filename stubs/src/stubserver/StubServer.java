// Server stand-in for the Android app: HTTP routes, cookie session, ID OCR and app version.
// Runs in-process from tests (StubServer.start(port)) or standalone (main, default port 8080).
//
// System properties read at start:
//   stub.accounts        seed file of accounts (default stubs/accounts.json, relative to the working dir)
//   stub.version_code    app version offered by /api/app-version (default: the app's BuildConfig, 18)
//   stub.version_name    (default: the app's BuildConfig, "1.3.0")
//   stub.force_update    true/false (default false)
//   stub.update_message  text shown in the update dialog (default: none, so the app shows its own)
//   stub.apk_url         absolute or "/..." path; default <stub>/downloads/EIRS-Bago-Android.apk
//   stub.apk_file        local file served at /downloads/EIRS-Bago-Android.apk (404 when unset)
//   stub.tesseract       OCR command (default "tesseract"; Debian package tesseract-ocr)
package stubserver;

import com.example.myapplication.BuildConfig;
import com.example.myapplication.PhilIdOcrParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {
    public static final String COOKIE = "SESSION";
    private static final Pattern ID_ROUTE = Pattern.compile("/api/(staff/)?incidents/(\\d+)(/messages)?");
    private static final Pattern PDF_ROUTE = Pattern.compile("/case-pdf/(\\d+)");

    private final HttpServer http;
    private final Store store;
    private final Map<String, Store.Account> sessions = new ConcurrentHashMap<>();
    private volatile int versionCode;
    private volatile String versionName, updateMessage, apkUrl, apkFile, tesseract;
    private volatile boolean forceUpdate, ocrWarm;

    private StubServer(int port) throws Exception {
        store = new Store(Paths.get(System.getProperty("stub.accounts", "stubs/accounts.json")));
        versionCode = Integer.parseInt(System.getProperty("stub.version_code", String.valueOf(BuildConfig.VERSION_CODE)));
        versionName = System.getProperty("stub.version_name", versionCode == BuildConfig.VERSION_CODE ? BuildConfig.VERSION_NAME : String.valueOf(versionCode));
        forceUpdate = Boolean.parseBoolean(System.getProperty("stub.force_update", "false"));
        updateMessage = System.getProperty("stub.update_message", "");
        apkUrl = System.getProperty("stub.apk_url", "");
        apkFile = System.getProperty("stub.apk_file", "");
        tesseract = System.getProperty("stub.tesseract", "tesseract");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** Changes what /api/app-version offers; a null apkUrl keeps the current one. */
    public void setAppVersion(int code, String name, boolean force, String message, String apkUrl) {
        this.versionCode = code;
        this.versionName = name;
        this.forceUpdate = force;
        this.updateMessage = message == null ? "" : message;
        if (apkUrl != null) this.apkUrl = apkUrl;
    }

    /** Moves the stub's clock forward (SLA ages, forecast months) without waiting. */
    public void advanceClock(long millis) {
        store.advance(millis);
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            String base = ex.getRequestHeaders().getFirst("Host") != null
                    ? "http://" + ex.getRequestHeaders().getFirst("Host") : baseUrl();
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Multipart f = Multipart.parse(ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
            try {
                if (!path.startsWith("/api/")) {
                    serveFile(ex, path, f);
                    return;
                }
                JSONObject reply = route(ex, method, path, f, base);
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Store.Fail fail) {
                sendError(ex, fail.status, fail.getMessage());
            } catch (Exception err) {
                err.printStackTrace();
                sendError(ex, 500, "Server error: " + err.getMessage());
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private void sendError(HttpExchange ex, int status, String message) throws Exception {
        JSONObject o = new JSONObject().put("success", false).put("error", message);
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String path, Multipart q) throws Exception {
        Matcher pdf = PDF_ROUTE.matcher(path);
        if (pdf.matches()) {
            // Opened by the device's PDF viewer, which has no session cookie: the key in the URL
            // (handed out only in staff replies) is the check.
            byte[] data = store.casePdf(Integer.parseInt(pdf.group(1)), q.get("key"));
            ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"case-" + pdf.group(1) + ".pdf\"");
            send(ex, 200, "application/pdf", data);
            return;
        }
        if (path.equals("/downloads/EIRS-Bago-Android.apk")) {
            File apk = new File(apkFile);
            if (apkFile.isEmpty() || !apk.isFile()) throw new Store.Fail(404, "No APK is published on this server.");
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            return;
        }
        byte[] data;
        String type;
        synchronized (store) {
            data = store.files.get(path);
            type = store.fileTypes.get(path);
        }
        if (data == null) throw new Store.Fail(404, "Not found: " + path);
        send(ex, 200, type, data);
    }

    private String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=") && sessions.containsKey(p.substring(COOKIE.length() + 1))) {
                    return p.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    private JSONObject route(HttpExchange ex, String method, String path, Multipart f, String base) throws Exception {
        if (path.length() > 5 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String key = method.toUpperCase(Locale.US) + " " + path;
        switch (key) {
            case "POST /api/login": {
                Store.Account a = store.login(f.get("email"), f.get("password"));
                String fresh = store.token();
                sessions.put(fresh, a);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + fresh + "; Path=/; HttpOnly; SameSite=Lax");
                return Store.ok().put("message", "Signed in.").put("user", store.user(a, base));
            }
            case "POST /api/register": return store.register(f);
            case "GET /api/register/ocr/warm": return warmOcr();
            case "POST /api/register/ocr": return readId(f);
            case "GET /api/app-version": return appVersion(base);
            default:
        }
        String token = sessionToken(ex);
        Store.Account me = token == null ? null : sessions.get(token);
        if (me == null) throw new Store.Fail(401, "Not signed in. Please sign in again.");
        if ((path.startsWith("/api/staff/") || path.equals("/api/predictive")) && !me.staff()) {
            throw new Store.Fail(403, "This page is for staff accounts only.");
        }
        switch (key) {
            case "POST /api/logout":
                sessions.remove(token);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; HttpOnly");
                return Store.ok().put("message", "Signed out.");
            case "GET /api/me": return Store.ok().put("user", store.user(me, base));
            case "POST /api/settings": return store.updateSettings(me, f, base);
            case "POST /api/push/register": return store.pushToken(me, f.get("token"), f.get("platform"));
            case "GET /api/dashboard": return store.dashboard(me, base);
            case "GET /api/notifications": return store.notifications(me);
            case "POST /api/notifications/read": return store.markRead(me);
            case "POST /api/incidents": return store.submit(me, f, base);
            case "GET /api/incidents": return store.myIncidents(me, base);
            case "POST /api/incidents/verify-photo": return store.verifyPhoto(f);
            case "GET /api/map/data": return store.mapData(me, f, base);
            case "GET /api/staff/dashboard": return store.staffDashboard(me, base);
            case "GET /api/staff/incidents": return store.staffIncidents(me, f, base);
            case "GET /api/staff/jobs": return store.staffJobs(me, f, base);
            case "POST /api/staff/confirm-inspection": return store.confirmInspection(me, f, base);
            case "POST /api/staff/report-resolved": return store.resolve(me, f, base);
            case "GET /api/predictive": return store.predictive();
            default:
        }
        Matcher m = ID_ROUTE.matcher(path);
        if (m.matches() && m.group(3) == null && method.equalsIgnoreCase("GET")) {
            return store.detail(me, Integer.parseInt(m.group(2)), base);
        }
        if (m.matches() && m.group(3) != null && m.group(1) == null && method.equalsIgnoreCase("POST")) {
            return store.postMessage(me, Integer.parseInt(m.group(2)), f);
        }
        throw new Store.Fail(404, "No such route: " + key);
    }

    private JSONObject appVersion(String base) throws Exception {
        String url = apkUrl.isEmpty() ? "/downloads/EIRS-Bago-Android.apk?v=" + versionCode : apkUrl;
        if (url.startsWith("/")) url = base + url;
        // With no message set, none goes out, so the app shows its own default text.
        return Store.ok().put("version_code", versionCode).put("version_name", versionName)
                .putOpt("message", updateMessage.isEmpty() ? null : updateMessage)
                .put("force_update", forceUpdate).put("apk_url", url);
    }

    // ---- ID OCR ---------------------------------------------------------------------------

    private String runTesseract(Path image) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(tesseract, image.toString(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (java.io.IOException e) {
            throw new Store.Fail(503, "The ID reader (tesseract) is not installed on the server.");
        }
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new Store.Fail(504, "ID scan timed out.");
        }
        return p.exitValue() == 0 ? new String(out, StandardCharsets.UTF_8) : "";
    }

    private JSONObject warmOcr() throws Exception {
        // Starting the engine once (version check) is the warm-up; a missing engine is refused.
        Process p;
        try {
            p = new ProcessBuilder(tesseract, "--version").redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            throw new Store.Fail(503, "The ID reader (tesseract) is not installed on the server.");
        }
        String version = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")[0].trim();
        p.waitFor(30, TimeUnit.SECONDS);
        boolean already = ocrWarm;
        ocrWarm = true;
        return Store.ok().put("already_warm", already).put("engine", version);
    }

    private JSONObject readId(Multipart f) throws Exception {
        Multipart.Part id = f.file("id_image");
        if (id == null || id.data.length == 0) throw new Store.Fail(422, "Please upload a photo of your Philippine National ID.");
        if (Store.decode(id.data) == null) throw new Store.Fail(422, "The uploaded file is not a readable image.");
        Path tmp = Files.createTempFile("eirs-id", id.filename.toLowerCase(Locale.US).endsWith(".png") ? ".png" : ".jpg");
        String text;
        try {
            Files.write(tmp, id.data);
            text = runTesseract(tmp);
        } finally {
            Files.deleteIfExists(tmp);
        }
        ocrWarm = true;
        PhilIdOcrParser.OcrResult r = PhilIdOcrParser.parse(text);
        if (!r.hasAnyField()) {
            throw new Store.Fail(422, "Could not read the ID. Please upload a clearer, well-lit photo of the front of your National ID.");
        }
        String city = "";
        if (r.address.toLowerCase(Locale.US).contains("bago")) {
            city = "Bago City";
        } else {
            for (String part : r.address.split("\\s*,\\s*")) {
                if (part.toLowerCase(Locale.US).contains("city")) city = part.trim();
            }
        }
        String first = r.givenNames, last = r.lastName;
        if (first.isEmpty() && last.isEmpty() && !r.fullName.isEmpty()) {
            int sp = r.fullName.lastIndexOf(' ');
            first = sp > 0 ? r.fullName.substring(0, sp) : r.fullName;
            last = sp > 0 ? r.fullName.substring(sp + 1) : "";
        }
        return Store.ok().put("id_type", "Philippine National ID").put("first_name", first).put("last_name", last)
                .put("middle_name", r.middleName).put("full_name", r.fullName).put("national_id", r.nationalId)
                .put("street_address", r.street).put("barangay", r.barangay).put("address", r.address).put("city", city);
    }
}
