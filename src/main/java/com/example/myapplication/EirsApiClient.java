/*
 * Wraps the app's HTTP API in one shared client object whose methods build GET, form or multipart
 * requests and deliver results to an ApiCallback. Most calls go through getJson, postForm or
 * postMultipart, which enqueue on OkHttp and then send every outcome back to the main thread
 * through mainHandler. JSON replies count as successful only when they parse and carry "success":
 * true, and any 401 also clears the local session. All requests share one cookie jar, so login,
 * logout and clearSession change the session seen by every later call. The registration ID scan
 * has its own path: it wakes the OCR service first, then retries once after a timeout-like
 * failure.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one OkHttpClient and one main-thread Handler for the whole process; obtain it through
 * getInstance rather than constructing it.
 */
public class EirsApiClient {
    /**
     * Results arrive on the main thread when they go through postMain; the early file checks in
     * verifyRegistrationId and analyzeUrgency call onError directly on the calling thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Guarded by the synchronized getInstance; stays null until the first call.
     */
    private static EirsApiClient instance;

    /**
     * Base client; the warm and OCR clients are derived from it with newBuilder, so they keep its
     * cookie jar and header interceptor and change only the timeouts.
     */
    private final OkHttpClient client;
    /**
     * Bound to the main looper, so every runnable posted through postMain runs on the UI thread,
     * whatever OkHttp thread finished the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stores the application context rather than the passed one, so the long-lived singleton keeps
     * no activity alive; notifyUnauthorized uses it.
     */
    private final Context appContext;

    /**
     * OkHttp saves response cookies here and attaches them to later requests, so the server
     * session lives in this jar.
     */
    private final SharedPrefsCookieJar cookieJar;

    private EirsApiClient(Context context) {
        this.appContext = context.getApplicationContext();
        cookieJar = new SharedPrefsCookieJar(context);
        // The read and write timeouts of 120 seconds cover slow uploads on ordinary calls; the OCR
        // paths replace them with their own values.
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> {
                    // Sets the User-Agent and Accept headers on every request, including those
                    // sent by clients derived from this one, and replaces any values a caller set.
                    Request request = chain.request().newBuilder()
                            .header("User-Agent", "EIRS-Android/1.2.6")
                            .header("Accept", "application/json")
                            .build();
                    return chain.proceed(request);
                })
                .build();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized EirsApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new EirsApiClient(context);
        }
        return instance;
    }

    /**
     * Drops the stored cookies, so the next request goes out without a session; it sends nothing
     * to the server.
     */
    public void clearSession() {
        cookieJar.clear();
    }

    public boolean hasSessionCookies() {
        return cookieJar.hasCookies();
    }

    /**
     * Any session cookie in the reply goes into cookieJar through the client, and the parsed JSON
     * reaches the callback only if "success" is true.
     */
    public void login(String email, String password, ApiCallback<JSONObject> callback) {
        FormBody body = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build();
        postForm(ApiConfig.apiUrl("/api/login"), body, callback);
    }

    /**
     * Sends the given fields as a URL-encoded form together with a fixed city value the caller
     * cannot change; the server's JSON goes through the same success check as login.
     */
    public void register(
            String firstName,
            String lastName,
            String streetAddress,
            String barangay,
            String mobileNumber,
            String email,
            String password,
            ApiCallback<JSONObject> callback
    ) {
        FormBody body = new FormBody.Builder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("street_address", streetAddress)
                .add("barangay", barangay)
                .add("city", "Bago City")
                .add("mobile_number", mobileNumber)
                .add("email", email)
                .add("password", password)
                .build();
        postForm(ApiConfig.apiUrl("/api/register"), body, callback);
    }

    /** Wakes the registration OCR service; the callback may be null. */
    public void warmRegistrationOcr(ApiCallback<JSONObject> callback) {
        // Uses a 150-second read timeout, longer than the base 120, so a slow server start can
        // finish before the client gives up.
        OkHttpClient warmClient = client.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(150, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConfig.apiUrl("/api/register/ocr/warm"))
                .get()
                .build();
        // Errors and replies are ignored when callback is null; otherwise they take the same
        // success and error handling as other object calls.
        warmClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    postError(callback, networkMessage(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed by hand here because nothing reads its body; with a
                // callback, reading the body in handleObjectResponse closes it.
                if (callback == null) {
                    response.close();
                    return;
                }
                handleObjectResponse(response, callback);
            }
        });
    }

    /**
     * Always wakes the OCR service first and ignores the wake result, then starts the scan with
     * one automatic retry allowed; the scan therefore starts on the main thread, from the posted
     * wake callback.
     */
    public void verifyRegistrationId(File idImage, ApiCallback<JSONObject> callback) {
        warmRegistrationOcr(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                verifyRegistrationId(idImage, callback, true);
            }

            @Override
            public void onError(String message) {
                verifyRegistrationId(idImage, callback, true);
            }
        });
    }

    /**
     * With allowAutoRetry true, a timeout leads to one warm-up and a second attempt with the flag
     * false, so at most two scan requests are sent per public call.
     */
    private void verifyRegistrationId(File idImage, ApiCallback<JSONObject> callback, boolean allowAutoRetry) {
        // Reports the problem directly without a request; reached from the public method, this
        // already runs on the main thread.
        if (idImage == null || !idImage.isFile()) {
            callback.onError("Please choose a clear photo of your Philippine National ID.");
            return;
        }
        String fileName = idImage.getName();
        // The type is chosen only from the file extension: "ID.PNG" becomes image/png, while
        // ".jpg", ".webp" or no extension all become image/jpeg.
        String mime = fileName.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        "id_image",
                        fileName,
                        RequestBody.create(idImage, MediaType.parse(mime))
                )
                .build();
        // The 240-second read timeout is the longest in this class and covers the server running
        // the scan before it replies.
        OkHttpClient ocrClient = client.newBuilder()
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(240, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(ApiConfig.apiUrl("/api/register/ocr"))
                .post(body)
                .build();
        ocrClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A timeout on the first try goes to warm-and-retry; other I/O errors, or any
                // error on the retry, reach the callback as an error message.
                if (allowAutoRetry && isOcrTimeout(e)) {
                    retryOcrAfterWarm(idImage, callback);
                    return;
                }
                postError(callback, ocrNetworkMessage(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before any check, because both the timeout test and
                // handleObjectResponseBody need its text and it can be read only once.
                String body = response.body() != null ? response.body().string() : "";
                // On the first try, a gateway status or an HTML body counts as a timeout; for
                // example, a 504 leads to a warm-up and then a second scan with retries off.
                if (allowAutoRetry && looksLikeOcrTimeout(response.code(), body)) {
                    retryOcrAfterWarm(idImage, callback);
                    return;
                }
                // After the retry, an HTML page in a 2xx reply still means the scan ran out of time.
                if (response.isSuccessful() && body.trim().startsWith("<")) {
                    postError(callback, "Server timed out while reading the ID. Please upload the same photo again.");
                    return;
                }
                // On the second try a 504 reaches here and becomes the server's "error" text or
                // "Request failed (504).".
                handleObjectResponseBody(response.code(), body, callback);
            }
        });
    }

    /**
     * Calls the private scan with allowAutoRetry false whatever the warm-up result, which is what
     * stops the retry chain after one repeat.
     */
    private void retryOcrAfterWarm(File idImage, ApiCallback<JSONObject> callback) {
        warmRegistrationOcr(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                verifyRegistrationId(idImage, callback, false);
            }

            @Override
            public void onError(String message) {
                verifyRegistrationId(idImage, callback, false);
            }
        });
    }

    /**
     * Checks the exception type first, then the message text, so an IOException whose message
     * holds "timeout" or "timed out" also counts.
     */
    private boolean isOcrTimeout(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        String message = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        return message.contains("timeout") || message.contains("timed out");
    }

    /**
     * Treats 408, 502, 504 and 524 as timeouts whatever the body, and any other status as a
     * timeout when the body starts with "<", as an HTML error page does.
     */
    private boolean looksLikeOcrTimeout(int code, String body) {
        if (code == 504 || code == 408 || code == 502 || code == 524) {
            return true;
        }
        String trimmed = body != null ? body.trim() : "";
        return trimmed.startsWith("<") || trimmed.startsWith("<!");
    }

    /**
     * Adds a "please retry" message for timeouts and falls back to the generic connectivity text
     * for other errors.
     */
    private String ocrNetworkMessage(IOException e) {
        if (isOcrTimeout(e)) {
            return "ID scan timed out. Please upload the same photo again — the AI model is warming up.";
        }
        return networkMessage(e);
    }

    /**
     * Posts an empty form; clearing the stored cookies is left to the server reply or to
     * clearSession.
     */
    public void logout(ApiCallback<JSONObject> callback) {
        postForm(ApiConfig.apiUrl("/api/logout"), new FormBody.Builder().build(), callback);
    }

    /**
     * Passes the whole JSON object through unchanged once the "success" check in wrapJson has
     * passed.
     */
    public void fetchAppVersion(ApiCallback<JSONObject> callback) {
        getJson(ApiConfig.apiUrl("/api/app-version"), callback::onSuccess, callback::onError);
    }

    /**
     * Returns only the nested "user" object; if it is missing or not an object, the callback gets
     * a profile read error instead.
     */
    public void fetchMe(ApiCallback<JSONObject> callback) {
        getJson(ApiConfig.apiUrl("/api/me"), json -> {
            try {
                callback.onSuccess(json.getJSONObject("user"));
            } catch (Exception e) {
                callback.onError("Could not read profile.");
            }
        }, callback::onError);
    }

    /**
     * Null password fields are sent as empty strings, so the parts are always present and the
     * server can treat empty as "no change"; name and email are sent as given.
     */
    public void updateSettings(
            String firstName,
            String lastName,
            String email,
            String currentPassword,
            String newPassword,
            String confirmPassword,
            File profilePhoto,
            ApiCallback<JSONObject> callback
    ) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("first_name", firstName)
                .addFormDataPart("last_name", lastName)
                .addFormDataPart("email", email)
                .addFormDataPart("current_password", currentPassword != null ? currentPassword : "")
                .addFormDataPart("new_password", newPassword != null ? newPassword : "")
                .addFormDataPart("confirm_password", confirmPassword != null ? confirmPassword : "");
        // The photo part is added only for a file that exists, and it is labelled image/jpeg
        // whatever its real format.
        if (profilePhoto != null && profilePhoto.exists()) {
            builder.addFormDataPart(
                    "profile_photo",
                    profilePhoto.getName(),
                    RequestBody.create(profilePhoto, MediaType.parse("image/jpeg"))
            );
        }
        postMultipart(ApiConfig.apiUrl("/api/settings"), builder.build(), callback);
    }

    /**
     * Uses parseDashboard with staff false, so any "critical" list in the reply is ignored and
     * criticalIncidents stays empty.
     */
    public void fetchDashboard(ApiCallback<DashboardData> callback) {
        getJson(ApiConfig.apiUrl("/api/dashboard"), json -> {
            try {
                callback.onSuccess(parseDashboard(json, false));
            } catch (Exception e) {
                callback.onError("Could not read dashboard data.");
            }
        }, callback::onError);
    }

    /**
     * Missing stats or counts become 0, but a missing "incidents" array throws and ends in the
     * read error.
     */
    public void fetchIncidents(ApiCallback<IncidentsListResult> callback) {
        getJson(ApiConfig.apiUrl("/api/incidents"), json -> {
            try {
                JSONObject stats = json.optJSONObject("stats");
                IncidentsListResult result = new IncidentsListResult(
                        stats != null ? stats.optInt("total", 0) : 0,
                        stats != null ? stats.optInt("pending", 0) : 0,
                        stats != null ? stats.optInt("verified", 0) : 0,
                        stats != null ? stats.optInt("resolved", 0) : 0,
                        parseIncidents(json.getJSONArray("incidents"))
                );
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onError("Could not read reports.");
            }
        }, callback::onError);
    }

    /**
     * Parsing runs on the main thread inside the consumer; any exception from
     * IncidentReport.fromJson becomes the read error message.
     */
    public void fetchIncidentDetail(int id, ApiCallback<IncidentReport> callback) {
        getJson(ApiConfig.apiUrl("/api/incidents/" + id), json -> {
            try {
                callback.onSuccess(IncidentReport.fromJson(json.getJSONObject("incident")));
            } catch (Exception e) {
                callback.onError("Could not read report details.");
            }
        }, callback::onError);
    }

    /**
     * The "notifications" array is required; if it is missing, the callback gets the read error
     * rather than an empty list.
     */
    public void fetchNotifications(ApiCallback<List<NotificationItem>> callback) {
        getJson(ApiConfig.apiUrl("/api/notifications"), json -> {
            try {
                callback.onSuccess(parseNotifications(json.getJSONArray("notifications")));
            } catch (Exception e) {
                callback.onError("Could not read notifications.");
            }
        }, callback::onError);
    }

    /**
     * Posts an empty form; whether the server marks all notifications or only some is decided by
     * the server.
     */
    public void markNotificationsRead(ApiCallback<JSONObject> callback) {
        postForm(ApiConfig.apiUrl("/api/notifications/read"), new FormBody.Builder().build(), callback);
    }

    /**
     * Same parsing as fetchDashboard, except that staff true also reads the optional "critical"
     * array.
     */
    public void fetchStaffDashboard(ApiCallback<DashboardData> callback) {
        getJson(ApiConfig.apiUrl("/api/staff/dashboard"), json -> {
            try {
                callback.onSuccess(parseDashboard(json, true));
            } catch (Exception e) {
                callback.onError("Could not read responder dashboard.");
            }
        }, callback::onError);
    }

    /** Fetches the first page of incidents in the "mine" scope. */
    public void fetchStaffIncidents(ApiCallback<List<IncidentReport>> callback) {
        // Leaves every filter blank, so only scope=mine and page=1 reach the query string, and it
        // returns just the incident list from the paged result.
        fetchStaffIncidents("mine", "", "", "", "", 1, new ApiCallback<StaffIncidentsResult>() {
            @Override
            public void onSuccess(StaffIncidentsResult result) {
                callback.onSuccess(result.incidents);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Each filter is trimmed and sent only when non-blank; for example, scope " all " with empty
     * filters and page 2 gives "?scope=all&page=2".
     */
    public void fetchStaffIncidents(
            String scope,
            String search,
            String category,
            String status,
            String priorityLevel,
            int page,
            ApiCallback<StaffIncidentsResult> callback
    ) {
        HttpUrl.Builder url = HttpUrl.parse(ApiConfig.apiUrl("/api/staff/incidents")).newBuilder();
        if (scope != null && !scope.trim().isEmpty()) {
            url.addQueryParameter("scope", scope.trim());
        }
        if (search != null && !search.trim().isEmpty()) {
            url.addQueryParameter("search", search.trim());
        }
        if (category != null && !category.trim().isEmpty()) {
            url.addQueryParameter("category", category.trim());
        }
        if (status != null && !status.trim().isEmpty()) {
            url.addQueryParameter("status", status.trim());
        }
        if (priorityLevel != null && !priorityLevel.trim().isEmpty()) {
            url.addQueryParameter("priority_level", priorityLevel.trim());
        }
        // A page of zero or less is left out, so the server picks its default page.
        if (page > 0) {
            url.addQueryParameter("page", String.valueOf(page));
        }
        getJson(url.build().toString(), json -> {
            try {
                // Fields missing from the reply fall back to the request values: scope to the
                // requested one or "mine", page to the requested page, total_pages to 1, total and
                // my_active to 0.
                StaffIncidentsResult result = new StaffIncidentsResult(
                        parseIncidents(json.getJSONArray("incidents")),
                        json.optString("scope", scope != null ? scope : "mine"),
                        json.optInt("page", page),
                        json.optInt("total", 0),
                        json.optInt("total_pages", 1),
                        json.optJSONObject("stats") != null
                                ? json.optJSONObject("stats").optInt("my_active", 0)
                                : 0
                );
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onError("Could not read incidents.");
            }
        }, callback::onError);
    }

    public void fetchStaffIncidentDetail(int id, ApiCallback<IncidentReport> callback) {
        getJson(ApiConfig.apiUrl("/api/staff/incidents/" + id), json -> {
            try {
                callback.onSuccess(IncidentReport.fromJson(json.getJSONObject("incident")));
            } catch (Exception e) {
                callback.onError("Could not read incident details.");
            }
        }, callback::onError);
    }

    /**
     * Calls the same endpoint as fetchStaffIncidentDetail but returns the raw "incident" object
     * rather than an IncidentReport.
     */
    public void fetchStaffIncidentDetailJson(int id, ApiCallback<JSONObject> callback) {
        getJson(ApiConfig.apiUrl("/api/staff/incidents/" + id), json -> {
            try {
                callback.onSuccess(json.getJSONObject("incident"));
            } catch (Exception e) {
                callback.onError("Could not read incident details.");
            }
        }, callback::onError);
    }

    /**
     * Returns the job objects as raw JSON; a missing "jobs" array gives an empty list rather than
     * an error.
     */
    public void fetchStaffJobs(Double lat, Double lng, ApiCallback<List<JSONObject>> callback) {
        HttpUrl.Builder url = HttpUrl.parse(ApiConfig.apiUrl("/api/staff/jobs")).newBuilder();
        // Both coordinates are sent only when both are present; a single coordinate is dropped.
        if (lat != null && lng != null) {
            url.addQueryParameter("lat", String.valueOf(lat));
            url.addQueryParameter("lng", String.valueOf(lng));
        }
        getJson(url.build().toString(), json -> {
            try {
                JSONArray jobs = json.optJSONArray("jobs");
                List<JSONObject> items = new ArrayList<>();
                if (jobs != null) {
                    for (int i = 0; i < jobs.length(); i++) {
                        items.add(jobs.getJSONObject(i));
                    }
                }
                callback.onSuccess(items);
            } catch (Exception e) {
                callback.onError("Could not load today's jobs.");
            }
        }, callback::onError);
    }

    /**
     * A null token is sent as an empty string, and the platform is always "android".
     */
    public void registerPushToken(String token, ApiCallback<JSONObject> callback) {
        FormBody body = new FormBody.Builder()
                .add("token", token != null ? token : "")
                .add("platform", "android")
                .build();
        postForm(ApiConfig.apiUrl("/api/push/register"), body, callback);
    }

    /**
     * Every message sent through here has visibility "reporter"; a null message is sent as an
     * empty body.
     */
    public void postIncidentMessage(int incidentId, String message, ApiCallback<JSONObject> callback) {
        FormBody body = new FormBody.Builder()
                .add("body", message != null ? message : "")
                .add("visibility", "reporter")
                .build();
        postForm(ApiConfig.apiUrl("/api/incidents/" + incidentId + "/messages"), body, callback);
    }

    /**
     * A missing checklist becomes "{}", while notes and coordinates are sent only as given or as
     * empty text.
     */
    public void staffConfirmInspection(
            int incidentId,
            String fieldNotes,
            List<File> fieldPhotos,
            String fieldChecklistJson,
            Double fieldLat,
            Double fieldLng,
            ApiCallback<JSONObject> callback
    ) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("incident_id", String.valueOf(incidentId))
                .addFormDataPart("field_notes", fieldNotes != null ? fieldNotes : "")
                .addFormDataPart("field_checklist", fieldChecklistJson != null ? fieldChecklistJson : "{}");
        if (fieldLat != null) {
            builder.addFormDataPart("field_lat", String.valueOf(fieldLat));
        }
        if (fieldLng != null) {
            builder.addFormDataPart("field_lng", String.valueOf(fieldLng));
        }
        // At most three photos are sent: null or missing files are skipped without counting, so
        // with five files where the second is missing, the first, third and fourth are sent.
        if (fieldPhotos != null) {
            int added = 0;
            for (File photo : fieldPhotos) {
                if (photo == null || !photo.exists() || added >= 3) {
                    continue;
                }
                builder.addFormDataPart(
                        "field_photos[]",
                        photo.getName(),
                        RequestBody.create(photo, MediaType.parse("image/jpeg"))
                );
                added++;
            }
        }
        postMultipart(ApiConfig.apiUrl("/api/staff/confirm-inspection"), builder.build(), callback);
    }

    /**
     * Blank filters are left out, just as in fetchStaffIncidents.
     */
    public void fetchMapData(String category, String status, ApiCallback<MapData> callback) {
        HttpUrl.Builder url = HttpUrl.parse(ApiConfig.apiUrl("/api/map/data")).newBuilder();
        if (category != null && !category.trim().isEmpty()) {
            url.addQueryParameter("category", category.trim());
        }
        if (status != null && !status.trim().isEmpty()) {
            url.addQueryParameter("status", status.trim());
        }
        getJson(url.build().toString(), json -> {
            try {
                List<IncidentReport> incidents = parseIncidents(json.getJSONArray("incidents"));
                // If the reply has no "center" or a center field is missing, the fixed fallback
                // coordinates written here are used for that field.
                JSONObject center = json.optJSONObject("center");
                MapData data = new MapData(
                        incidents,
                        center != null ? center.optDouble("lat", 10.5333) : 10.5333,
                        center != null ? center.optDouble("lng", 122.8333) : 122.8333
                );
                callback.onSuccess(data);
            } catch (Exception e) {
                callback.onError("Could not read map data.");
            }
        }, callback::onError);
    }

    /**
     * Reports a missing file right away on the calling thread without sending a request; otherwise
     * it uploads the photo as image/jpeg and returns the server's JSON.
     */
    public void analyzeUrgency(File file, ApiCallback<JSONObject> callback) {
        if (file == null || !file.exists()) {
            callback.onError("Photo file is required.");
            return;
        }
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("image/jpeg")))
                .build();
        postMultipart(ApiConfig.apiUrl("/api/incidents/analyze-urgency"), body, callback);
    }

    /**
     * The five-argument call matches the single-File overload, which turns the null photo into an
     * empty list and sends "{}" as the checklist.
     */
    public void staffConfirmInspection(int incidentId, ApiCallback<JSONObject> callback) {
        staffConfirmInspection(incidentId, "", null, null, null, callback);
    }

    /**
     * Sends only the incident id; the assignment is decided on the server and reported back
     * through the success check.
     */
    public void staffAcceptAssignment(int incidentId, ApiCallback<JSONObject> callback) {
        FormBody body = new FormBody.Builder()
                .add("incident_id", String.valueOf(incidentId))
                .build();
        postForm(ApiConfig.apiUrl("/api/staff/accept-assignment"), body, callback);
    }

    /**
     * Wraps the single photo in a list, leaving it empty when null, and always sends "{}" as the
     * checklist.
     */
    public void staffConfirmInspection(
            int incidentId,
            String fieldNotes,
            File fieldPhoto,
            Double fieldLat,
            Double fieldLng,
            ApiCallback<JSONObject> callback
    ) {
        List<File> photos = new ArrayList<>();
        if (fieldPhoto != null) {
            photos.add(fieldPhoto);
        }
        staffConfirmInspection(incidentId, fieldNotes, photos, "{}", fieldLat, fieldLng, callback);
    }

    /**
     * Uses "Other" as the category and empty notes.
     */
    public void staffReportResolved(int incidentId, ApiCallback<JSONObject> callback) {
        staffReportResolved(incidentId, "Other", "", callback);
    }

    /**
     * Null category or notes fall back to "Other" and an empty string, so both fields are always
     * in the form.
     */
    public void staffReportResolved(
            int incidentId,
            String resolutionCategory,
            String resolutionNotes,
            ApiCallback<JSONObject> callback
    ) {
        FormBody body = new FormBody.Builder()
                .add("incident_id", String.valueOf(incidentId))
                .add("resolution_category", resolutionCategory != null ? resolutionCategory : "Other")
                .add("resolution_notes", resolutionNotes != null ? resolutionNotes : "")
                .build();
        postForm(ApiConfig.apiUrl("/api/staff/report-resolved"), body, callback);
    }

    /**
     * Returns the whole JSON reply once the success check passes.
     */
    public void fetchPredictiveSummary(ApiCallback<JSONObject> callback) {
        getJson(ApiConfig.apiUrl("/api/predictive"), json -> callback.onSuccess(json), callback::onError);
    }

    /**
     * Sends the same location fields as submitIncidentEvidence but to the verification endpoint,
     * with a single "image" part; unlike analyzeUrgency it makes no file check before building the
     * request.
     */
    public void verifyPhoto(
            File imageFile,
            String category,
            String description,
            double latitude,
            double longitude,
            double captureLatitude,
            double captureLongitude,
            ApiCallback<JSONObject> callback
    ) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("category", category)
                .addFormDataPart("description", description)
                .addFormDataPart("latitude", String.valueOf(latitude))
                .addFormDataPart("longitude", String.valueOf(longitude))
                .addFormDataPart("photo_source", "camera")
                .addFormDataPart("capture_latitude", String.valueOf(captureLatitude))
                .addFormDataPart("capture_longitude", String.valueOf(captureLongitude))
                .addFormDataPart(
                        "image",
                        imageFile.getName(),
                        RequestBody.create(imageFile, MediaType.parse("image/jpeg"))
                );
        postMultipart(ApiConfig.apiUrl("/api/incidents/verify-photo"), builder.build(), callback);
    }

    /**
     * A null image gives an empty evidence list, so the report is sent with text and location
     * fields only.
     */
    public void submitIncident(
            File imageFile,
            String category,
            String description,
            double latitude,
            double longitude,
            double captureLatitude,
            double captureLongitude,
            ApiCallback<JSONObject> callback
    ) {
        List<EvidenceCaptureItem> items = new ArrayList<>();
        if (imageFile != null) {
            items.add(new EvidenceCaptureItem(EvidenceCaptureItem.KIND_PHOTO, imageFile, null));
        }
        submitIncidentEvidence(items, category, description, latitude, longitude, captureLatitude, captureLongitude, callback);
    }

    public void submitIncidentEvidence(
            List<EvidenceCaptureItem> evidenceItems,
            String category,
            String description,
            double latitude,
            double longitude,
            double captureLatitude,
            double captureLongitude,
            ApiCallback<JSONObject> callback
    ) {
        // "photo_verified" is always sent as "1"; this method does not call verifyPhoto itself.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("category", category)
                .addFormDataPart("description", description)
                .addFormDataPart("latitude", String.valueOf(latitude))
                .addFormDataPart("longitude", String.valueOf(longitude))
                .addFormDataPart("photo_source", "camera")
                .addFormDataPart("capture_latitude", String.valueOf(captureLatitude))
                .addFormDataPart("capture_longitude", String.valueOf(captureLongitude))
                .addFormDataPart("photo_verified", "1");
        // The evidence parts are repeated fields; evidence[], evidence_kind[] and the three
        // capture fields each get one entry per item that exists, so they line up by position.
        if (evidenceItems != null) {
            for (EvidenceCaptureItem item : evidenceItems) {
                // Null items and items whose file is missing are skipped completely, so none of
                // the parallel fields get an entry for them.
                if (item == null || !item.exists()) {
                    continue;
                }
                String kind = item.isVideo() ? EvidenceCaptureItem.KIND_VIDEO : EvidenceCaptureItem.KIND_PHOTO;
                String mime = item.isVideo() ? "video/mp4" : "image/jpeg";
                builder.addFormDataPart(
                        "evidence[]",
                        item.file.getName(),
                        RequestBody.create(item.file, MediaType.parse(mime))
                );
                builder.addFormDataPart("evidence_kind[]", kind);
                // A frame is added only for a video whose frame file exists, so evidence_frame[]
                // can have fewer entries than evidence[] and cannot be matched to items by
                // position alone.
                if (item.isVideo() && item.frameFile != null && item.frameFile.exists()) {
                    builder.addFormDataPart(
                            "evidence_frame[]",
                            item.frameFile.getName(),
                            RequestBody.create(item.frameFile, MediaType.parse("image/jpeg"))
                    );
                }
                // Items without their own capture fix use the report-level capture coordinates
                // with an empty accuracy, so every item still sends all three capture fields.
                if (item.hasCaptureGps()) {
                    builder.addFormDataPart("evidence_capture_lat[]", String.valueOf(item.captureLatitude));
                    builder.addFormDataPart("evidence_capture_lng[]", String.valueOf(item.captureLongitude));
                    builder.addFormDataPart(
                            "evidence_capture_accuracy[]",
                            item.captureAccuracyMeters != null
                                    ? String.valueOf(item.captureAccuracyMeters)
                                    : ""
                    );
                } else {
                    builder.addFormDataPart("evidence_capture_lat[]", String.valueOf(captureLatitude));
                    builder.addFormDataPart("evidence_capture_lng[]", String.valueOf(captureLongitude));
                    builder.addFormDataPart("evidence_capture_accuracy[]", "");
                }
            }
        }
        postMultipart(ApiConfig.apiUrl("/api/incidents"), builder.build(), callback);
    }

    /**
     * One page of staff incidents plus paging data and the caller's active count, filled from the
     * reply or from the request fallbacks in fetchStaffIncidents.
     */
    public static class StaffIncidentsResult {
        public final List<IncidentReport> incidents;
        public final String scope;
        public final int page;
        public final int total;
        public final int totalPages;
        public final int myActive;

        StaffIncidentsResult(List<IncidentReport> incidents, String scope, int page, int total, int totalPages, int myActive) {
            this.incidents = incidents;
            this.scope = scope;
            this.page = page;
            this.total = total;
            this.totalPages = totalPages;
            this.myActive = myActive;
        }
    }

    /**
     * Report counts from the "stats" object, where a missing count is 0, together with the parsed
     * incident list.
     */
    public static class IncidentsListResult {
        public final int total;
        public final int pending;
        public final int verified;
        public final int resolved;
        public final List<IncidentReport> incidents;

        IncidentsListResult(int total, int pending, int verified, int resolved, List<IncidentReport> incidents) {
            this.total = total;
            this.pending = pending;
            this.verified = verified;
            this.resolved = resolved;
            this.incidents = incidents;
        }
    }

    /**
     * Shared by the resident and staff dashboards; the count maps and criticalIncidents are never
     * null, while recent and notifications hold whatever list parseDashboard passes in.
     */
    public static class DashboardData {
        public final int total;
        public final int pending;
        public final int verified;
        public final int resolved;
        public final int rejected;
        public final int underReview;
        public final int critical;
        public final int myActive;
        public final int unreadNotifications;
        public final Map<String, Integer> statusCounts;
        public final Map<String, Integer> categoryCounts;
        public final Map<String, Integer> priorityCounts;
        public final List<IncidentReport> recent;
        public final List<IncidentReport> criticalIncidents;
        public final List<NotificationItem> notifications;

        DashboardData(
                int total,
                int pending,
                int verified,
                int resolved,
                int rejected,
                int underReview,
                int critical,
                int myActive,
                int unreadNotifications,
                Map<String, Integer> statusCounts,
                Map<String, Integer> categoryCounts,
                Map<String, Integer> priorityCounts,
                List<IncidentReport> recent,
                List<IncidentReport> criticalIncidents,
                List<NotificationItem> notifications
        ) {
            this.total = total;
            this.pending = pending;
            this.verified = verified;
            this.resolved = resolved;
            this.rejected = rejected;
            this.underReview = underReview;
            this.critical = critical;
            this.myActive = myActive;
            this.unreadNotifications = unreadNotifications;
            // Replaces null maps with empty maps, so callers can look up keys without checking for
            // null.
            this.statusCounts = statusCounts != null ? statusCounts : Collections.emptyMap();
            this.categoryCounts = categoryCounts != null ? categoryCounts : Collections.emptyMap();
            this.priorityCounts = priorityCounts != null ? priorityCounts : Collections.emptyMap();
            this.recent = recent;
            this.criticalIncidents = criticalIncidents != null ? criticalIncidents : Collections.emptyList();
            this.notifications = notifications;
        }
    }

    /**
     * Incident list plus the center point for the map, with the fallback center when the reply has
     * none.
     */
    public static class MapData {
        public final List<IncidentReport> incidents;
        public final double centerLat;
        public final double centerLng;

        MapData(List<IncidentReport> incidents, double centerLat, double centerLng) {
            this.incidents = incidents;
            this.centerLat = centerLat;
            this.centerLng = centerLng;
        }
    }

    /**
     * "stats", "recent" and "notifications" are required, and a missing one throws, so the caller
     * reports a read error; the count maps and "critical" are optional.
     */
    private DashboardData parseDashboard(JSONObject json, boolean staff) throws Exception {
        JSONObject stats = json.getJSONObject("stats");
        List<IncidentReport> recent = parseIncidents(json.getJSONArray("recent"));
        List<NotificationItem> notifications = parseNotifications(json.getJSONArray("notifications"));
        List<IncidentReport> critical = Collections.emptyList();
        // "critical" is read only for the staff dashboard and only when present; otherwise the
        // list stays empty.
        if (staff && json.has("critical")) {
            critical = parseIncidents(json.getJSONArray("critical"));
        }
        return new DashboardData(
                stats.optInt("total", 0),
                stats.optInt("pending", 0),
                stats.optInt("verified", 0),
                stats.optInt("resolved", 0),
                stats.optInt("rejected", 0),
                stats.optInt("under_review", 0),
                stats.optInt("critical", 0),
                stats.optInt("my_active", 0),
                json.optInt("unread_notifications", 0),
                parseCountMap(json.optJSONObject("status_counts")),
                parseCountMap(json.optJSONObject("category_counts")),
                parseCountMap(json.optJSONObject("priority_counts")),
                recent,
                critical,
                notifications
        );
    }

    /**
     * Copies each key with its value as an int; a value that cannot be read as a number becomes 0,
     * and a null object gives an empty map.
     */
    private Map<String, Integer> parseCountMap(JSONObject object) {
        if (object == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optInt(key, 0));
        }
        return map;
    }

    /**
     * Unlike java.util.function.Consumer, this lets the parsing lambdas throw checked JSON
     * exceptions.
     */
    private interface JsonConsumer {
        void accept(JSONObject json) throws Exception;
    }

    /**
     * The consumer receives only a JSON object whose "success" is true, and it runs on the main
     * thread.
     */
    private void getJson(String url, JsonConsumer consumer, Consumer<String> errorCallback) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(wrapJson(consumer, errorCallback));
    }

    /**
     * Form and multipart posts share the same reply handling through wrapObject; they differ only
     * in the body type they accept.
     */
    private void postForm(String url, FormBody body, ApiCallback<JSONObject> callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(wrapObject(callback));
    }

    private void postMultipart(String url, RequestBody body, ApiCallback<JSONObject> callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(wrapObject(callback));
    }

    /**
     * Turns OkHttp callbacks into ApiCallback calls: network failures become the connectivity
     * message, and replies go through handleObjectResponseBody.
     */
    private Callback wrapObject(ApiCallback<JSONObject> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, networkMessage(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleObjectResponse(response, callback);
            }
        };
    }

    /**
     * The GET counterpart of wrapObject; it reports through a string consumer and, unlike
     * handleObjectResponseBody, has no separate HTML check, so an HTML body fails parsing and
     * becomes "Invalid server response.".
     */
    private Callback wrapJson(JsonConsumer consumer, Consumer<String> errorCallback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postMain(() -> errorCallback.accept(networkMessage(e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the body once on the OkHttp thread; only the lambdas posted afterwards run
                // on the main thread.
                String body = response.body() != null ? response.body().string() : "";
                // On a 401, the local session is cleared before the error is posted; the message
                // is the JSON "error" field if there is one, or else the status text, for example
                // "Request failed (403).".
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        notifyUnauthorized();
                    }
                    postMain(() -> errorCallback.accept(extractError(body, "Request failed (" + response.code() + ").")));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    // A 2xx reply that parses but has "success" false or missing is reported with
                    // its "error" text, or with "Request failed.".
                    if (!json.optBoolean("success", false)) {
                        postMain(() -> errorCallback.accept(json.optString("error", "Request failed.")));
                        return;
                    }
                    // The consumer runs inside its own try block, so an exception while the reply
                    // is mapped to model objects becomes a parse error instead of crashing the
                    // main thread.
                    postMain(() -> {
                        try {
                            consumer.accept(json);
                        } catch (Exception e) {
                            errorCallback.accept("Could not parse server response.");
                        }
                    });
                } catch (Exception e) {
                    postMain(() -> errorCallback.accept("Invalid server response."));
                }
            }
        };
    }

    /**
     * Reading the body with string() also closes the response.
     */
    private void handleObjectResponse(Response response, ApiCallback<JSONObject> callback) throws IOException {
        String body = response.body() != null ? response.body().string() : "";
        handleObjectResponseBody(response.code(), body, callback);
    }

    /**
     * Runs on the OkHttp callback thread, before the error reaches the caller on the main thread.
     */
    private void notifyUnauthorized() {
        SessionHelper.clearLocalSession(appContext);
    }

    /**
     * The status is checked before the HTML check, so an HTML error page with a non-2xx code gets
     * the "Request failed (code)." message, not the invalid-response text.
     */
    private void handleObjectResponseBody(int code, String body, ApiCallback<JSONObject> callback) {
        if (code < 200 || code >= 300) {
            if (code == 401) {
                notifyUnauthorized();
            }
            postError(callback, extractError(body, "Request failed (" + code + ")."));
            return;
        }
        String trimmed = body != null ? body.trim() : "";
        // Any 2xx body starting with "<" is treated as an HTML page rather than JSON, such as a
        // captive portal; the ID scan handles its own HTML replies before this.
        if (trimmed.startsWith("<") || trimmed.startsWith("<!")) {
            postError(callback, "Invalid server response.");
            return;
        }
        // The reply must be a JSON object with "success" true; otherwise the error text is taken
        // from "error", then "reason", then "Request failed.".
        try {
            JSONObject json = new JSONObject(body);
            if (!json.optBoolean("success", false)) {
                String err = json.optString("error", json.optString("reason", "Request failed."));
                if (code == 401) {
                    err = "Session expired. Please sign out and sign in again.";
                }
                postError(callback, err);
                return;
            }
            postSuccess(callback, json);
        } catch (Exception e) {
            // Any parse failure of a 2xx body that does not start with "<" ends here, for example
            // a plain-text reply.
            postError(callback, "Invalid server response. Please sign in again.");
        }
    }

    /**
     * Parsing stops at the first element that fails, so one bad incident fails the whole list
     * instead of being skipped.
     */
    private List<IncidentReport> parseIncidents(JSONArray array) throws Exception {
        List<IncidentReport> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(IncidentReport.fromJson(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * As with parseIncidents, one element that fails to parse fails the whole list.
     */
    private List<NotificationItem> parseNotifications(JSONArray array) throws Exception {
        List<NotificationItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(NotificationItem.fromJson(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Uses the server's "error" text only when the body is JSON and the field is non-empty; an
     * HTML page or an empty "error" gives the fallback.
     */
    private String extractError(String body, String fallback) {
        try {
            JSONObject json = new JSONObject(body);
            String err = json.optString("error", "");
            if (!err.isEmpty()) {
                return err;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Uses the exception message, or its class name when the message is null, so the user always
     * sees some detail.
     */
    private String networkMessage(IOException e) {
        String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return "Cannot reach https://incidents.example. " + detail
                + " Use mobile data or Wi-Fi with internet access.";
    }

    /**
     * Both helpers post to the main thread, so callbacks can update views directly.
     */
    private void postSuccess(ApiCallback<JSONObject> callback, JSONObject result) {
        postMain(() -> callback.onSuccess(result));
    }

    private void postError(ApiCallback<JSONObject> callback, String message) {
        postMain(() -> callback.onError(message));
    }

    /**
     * Handler.post queues the runnable, so it runs later on the main thread even when called from
     * that thread.
     */
    private void postMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
