package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/** Another device on the stub: signs in and sends reports and staff actions as the app sends them. */
final class JobFixtures {
    static final String REPORTER = "reporter@eirs.test", REPORTER_PW = "reporterpass1";
    static final String STAFF = "staff@eirs.test", STAFF_PW = "staffpass1";
    static final String STAFF2 = "staff2@eirs.test", STAFF2_PW = "staffpass2";

    private final List<Cookie> cookies = new ArrayList<>();
    private final OkHttpClient http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
            cookies.clear();
            cookies.addAll(list);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return cookies;
        }
    }).build();

    static JobFixtures signedIn(String email, String password) {
        JobFixtures f = new JobFixtures();
        f.post("/api/login", new FormBody.Builder().add("email", email).add("password", password).build());
        return f;
    }

    /** Submits a report with one real JPEG and returns its case id. */
    int submit(String category, String description, double lat, double lng) {
        RequestBody photo = RequestBody.create(jpeg(), MediaType.parse("image/jpeg"));
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("category", category).addFormDataPart("description", description)
                .addFormDataPart("latitude", String.valueOf(lat)).addFormDataPart("longitude", String.valueOf(lng))
                .addFormDataPart("photo_source", "camera").addFormDataPart("photo_verified", "1")
                .addFormDataPart("evidence[]", "photo.jpg", photo).addFormDataPart("evidence_kind[]", "photo")
                .build();
        return post("/api/incidents", body).optInt("incident_id");
    }

    void confirm(int id) {
        RequestBody photo = RequestBody.create(jpeg(), MediaType.parse("image/jpeg"));
        post("/api/staff/confirm-inspection", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("incident_id", String.valueOf(id)).addFormDataPart("field_notes", "Checked on site")
                .addFormDataPart("field_photos[]", "field.jpg", photo).build());
    }

    JSONObject post(String path, RequestBody body) {
        try (Response r = http.newCall(new Request.Builder().url(ApiConfig.apiUrl(path)).post(body).build()).execute()) {
            JSONObject json = new JSONObject(r.body().string());
            if (!json.optBoolean("success")) throw new AssertionError(path + ": " + json);
            return json;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Status of GET path with the given session cookie, as any HTTP client would send it. */
    static int statusWithCookie(String path, String cookie) throws Exception {
        Request request = new Request.Builder().url(ApiConfig.apiUrl(path)).header("Cookie", cookie).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return r.code();
        }
    }

    /** A small real JPEG, as a camera would save it. */
    static byte[] jpeg() {
        try {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            image.setRGB(3, 3, 0x3a7d44);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Binds row pos of the list's current adapter as the list would show it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView list, int pos) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(pos));
        adapter.bindViewHolder(holder, pos);
        return holder.itemView;
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Taps a camera button and lets the camera app write a picture to the screen's target. */
    static ShadowActivity.IntentForResult camera(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(jpeg());
        }
        return camera;
    }

    /** The dispatcher of the app's API client, which counts the calls still waiting for a reply. */
    static Dispatcher calls(Context app) {
        try {
            Field field = EirsApiClient.class.getDeclaredField("client");
            field.setAccessible(true);
            return ((OkHttpClient) field.get(EirsApiClient.getInstance(app))).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until every call of the app's API client has answered and its callbacks have run, so
     * a late reply to an earlier request cannot land after the assertions.
     */
    static void settle(Context app) {
        Dispatcher calls = calls(app);
        ServerTestBase.waitFor(() -> calls.runningCallsCount() == 0
                && calls.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets layout passes and spinner selection callbacks run, as frames would. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
