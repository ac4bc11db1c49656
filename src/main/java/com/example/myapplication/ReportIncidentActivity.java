/*
 * Collects an incident report made of a category, a description, a location picked on the map or
 * by GPS, and up to three photo or video captures, then submits it online or queues it offline.
 * Captured files come back through the two result launchers, wait for a capture-time GPS fix in
 * finalizeEvidenceCapture, and are added to evidenceItems. Changes to evidence, category or
 * description reset every item's verification and schedule a debounced server check that walks the
 * items one at a time; a new map location only reschedules it. verifyRun tags each check so late
 * replies are dropped. updateSubmitButton gates submission, and submitReport sends the report to
 * the API or falls back to PendingReportStore.
 */
package com.example.myapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportIncidentActivity extends BaseDrawerActivity {

    /**
     * Both request codes are handled in onRequestPermissionsResult; only MEDIA_PERMISSION_REQUEST
     * goes on to relaunch the camera after a grant.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    private static final int MEDIA_PERMISSION_REQUEST = 1002;
    /**
     * Each schedulePhotoVerification call cancels the run still waiting, so a burst of keystrokes
     * produces a single server check 600 ms after the last one.
     */
    private static final long VERIFY_DEBOUNCE_MS = 600L;
    /**
     * The cap is checked before the camera opens and again when the finished item is added; at
     * most one of the items may be a video.
     */
    private static final int MAX_EVIDENCE = 3;
    /**
     * Passed to the capture intent as EXTRA_DURATION_LIMIT, which is measured in seconds.
     */
    private static final int MAX_VIDEO_SECONDS = 15;

    private Spinner spinnerCategory;
    private TextInputEditText etDescription;
    private WebView mapWebView;
    private TextView tvLocationAddress;
    private TextView tvAiPhotoStatus;
    private TextView tvDuplicateWarning;
    private TextView tvEvidenceCount;
    private View layoutUpload;
    private LinearLayout layoutEvidenceList;
    private View btnTakePhoto;
    private View btnRecordVideo;
    private View btnSubmit;
    private TextView tvOfflineBanner;
    private TextView tvPendingOfflineCount;

    /**
     * The reported location, set only through onMapLocationSelected and meaningful only while
     * hasLocation is true; it is the location sent with the report.
     */
    private double latitude;
    private double longitude;
    private boolean hasLocation;
    private String locationAddress;

    /**
     * Where the device was at capture time, kept apart from the reported location; it comes from a
     * capture's own fix or a last-known fix and fills in for items that lack their own
     * coordinates.
     */
    private double captureLatitude;
    private double captureLongitude;
    private boolean hasCaptureLocation;

    /**
     * List order is both display order and verification order, and removal works by list index.
     */
    private final List<EvidenceCaptureItem> evidenceItems = new ArrayList<>();
    /**
     * Set just before a camera launch and read by the result callbacks; the flag decides which
     * launcher may accept the file and which kind of capture to retry after a permission prompt.
     */
    private File pendingCaptureFile;
    private boolean pendingCaptureIsVideo;
    /**
     * True while verifyNextEvidence is walking the items; online submission stays disabled while
     * it is set.
     */
    private boolean verificationPending;
    /**
     * Position in evidenceItems of the item currently being checked; it also numbers the item in
     * status messages.
     */
    private int verifyIndex;
    /** Counts input changes and runs; a reply from an earlier count is dropped. */
    private int verifyRun;
    private final Handler verifyHandler = new Handler(Looper.getMainLooper());
    /**
     * The last scheduled verification, kept so a reschedule or onDestroy can cancel it.
     */
    private Runnable verifyRunnable;

    /**
     * A photo is accepted only on RESULT_OK, with the output file present and a photo pending; a
     * cancelled camera or mismatched kind just drops the pending reference.
     */
    private final ActivityResultLauncher<Intent> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK
                        && pendingCaptureFile != null && pendingCaptureFile.exists() && !pendingCaptureIsVideo) {
                    File photo = pendingCaptureFile;
                    // Cleared before the asynchronous GPS wait so pendingCaptureFile only ever
                    // names a capture still in flight.
                    pendingCaptureFile = null;
                    finalizeEvidenceCapture(EvidenceCaptureItem.KIND_PHOTO, photo, null);
                } else {
                    pendingCaptureFile = null;
                }
            });

    /**
     * Same acceptance rule as the photo launcher, but it requires the pending kind to be a video.
     */
    private final ActivityResultLauncher<Intent> takeVideoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK
                        && pendingCaptureFile != null && pendingCaptureFile.exists() && pendingCaptureIsVideo) {
                    File video = pendingCaptureFile;
                    pendingCaptureFile = null;
                    // The first frame becomes the thumbnail and the image used for verification;
                    // with no frame the video file is deleted and nothing is added.
                    File frame = extractVideoFrame(video);
                    if (frame == null) {
                        Toast.makeText(this, R.string.video_error, Toast.LENGTH_LONG).show();
                        video.delete();
                        return;
                    }
                    finalizeEvidenceCapture(EvidenceCaptureItem.KIND_VIDEO, video, frame);
                } else {
                    pendingCaptureFile = null;
                }
            });

    @Override
    protected int getContentLayoutId() { return R.layout.content_report_incident; }

    @Override
    protected int getActiveNavId() { return R.id.navReport; }

    @Override
    protected int getToolbarTitleRes() { return R.string.app_name; }

    @Override
    protected void onContentReady() {
        // Staff accounts are sent to their dashboard and this screen closes before any view is
        // bound.
        if (sessionManager.isStaff()) {
            startActivity(new Intent(this, StaffDashboardActivity.class));
            finish();
            return;
        }
        spinnerCategory = findViewById(R.id.spinnerCategory);
        etDescription = findViewById(R.id.etDescription);
        mapWebView = findViewById(R.id.mapWebView);
        tvLocationAddress = findViewById(R.id.tvLocationAddress);
        tvAiPhotoStatus = findViewById(R.id.tvAiPhotoStatus);
        tvDuplicateWarning = findViewById(R.id.tvDuplicateWarning);
        tvEvidenceCount = findViewById(R.id.tvEvidenceCount);
        layoutUpload = findViewById(R.id.layoutUpload);
        layoutEvidenceList = findViewById(R.id.layoutEvidenceList);
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnRecordVideo = findViewById(R.id.btnRecordVideo);
        btnSubmit = findViewById(R.id.btnSubmitReport);
        tvOfflineBanner = findViewById(R.id.tvOfflineBanner);
        tvPendingOfflineCount = findViewById(R.id.tvPendingOfflineCount);

        setupCategorySpinner();
        setupMap();
        setupEvidenceCapture();
        setupVerificationTriggers();

        findViewById(R.id.btnUseGps).setOnClickListener(v -> requestGpsLocation());
        btnSubmit.setOnClickListener(v -> submitReport());

        // First sync of the UI: with no evidence the upload area shows and submit is disabled
        // under both the online and offline rules.
        refreshEvidenceUi();
        refreshOfflineUi();
        updateSubmitButton();
    }

    /**
     * Runs each time the screen returns, because the offline banner, pending count and submit rule
     * all depend on connectivity that may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOfflineUi();
        updateSubmitButton();
        // When online, the queued offline reports are asked to sync.
        if (NetworkUtils.isOnline(this)) {
            OfflineSyncManager.getInstance(this).syncNow(false);
        }
    }

    private void setupCategorySpinner() {
        // Position 0 is a prompt rather than a category; every check treats a selected position of
        // 0 or less as no category chosen.
        String[] categories = {
                getString(R.string.select_category),
                getString(R.string.category_illegal_dumping),
                getString(R.string.category_water_pollution),
                getString(R.string.category_air_pollution),
                getString(R.string.category_noise_pollution),
                getString(R.string.category_deforestation),
                getString(R.string.category_oil_spill),
                getString(R.string.category_other)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, categories);
        spinnerCategory.setAdapter(adapter);
    }

    private void setupVerificationTriggers() {
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new category invalidates earlier results, so items are reset and rechecked;
                // with no evidence nothing needs to happen.
                if (!evidenceItems.isEmpty()) {
                    resetPhotoVerification();
                    schedulePhotoVerification();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit resets and reschedules verification; the debounce folds the edits
                // into one request.
                if (!evidenceItems.isEmpty()) {
                    resetPhotoVerification();
                    schedulePhotoVerification();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupMap() {
        WebSettings settings = mapWebView.getSettings();
        // The bundled map page needs JavaScript and DOM storage to run.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // WebView bridge calls arrive off the UI thread, so the selection is posted back with
        // runOnUiThread before any view or field is touched.
        mapWebView.addJavascriptInterface(new MapBridge((lat, lng) -> {
            runOnUiThread(() -> onMapLocationSelected(lat, lng));
        }), "AndroidMap");
        mapWebView.loadUrl("file:///android_asset/map_picker.html");
    }

    private void onMapLocationSelected(double lat, double lng) {
        hasLocation = true;
        latitude = lat;
        longitude = lng;
        // The shown address is just the coordinates to five decimals, for example 12.3 and 45.67
        // become "12.30000, 45.67000".
        locationAddress = String.format(Locale.US, "%.5f, %.5f", lat, lng);
        tvLocationAddress.setText("📍 " + locationAddress);
        tvLocationAddress.setVisibility(View.VISIBLE);
        // A location change reschedules verification but leaves the earlier per-item results in
        // place.
        if (!evidenceItems.isEmpty()) {
            schedulePhotoVerification();
        }
        updateSubmitButton();
    }

    private void setupEvidenceCapture() {
        btnTakePhoto.setOnClickListener(v -> launchCamera(false));
        btnRecordVideo.setOnClickListener(v -> launchCamera(true));
        // Tapping the empty upload area is a shortcut for taking a photo.
        layoutUpload.setOnClickListener(v -> launchCamera(false));
    }

    private boolean canAddMoreEvidence() {
        return evidenceItems.size() < MAX_EVIDENCE;
    }

    /**
     * Backs the one-video rule in launchCamera, addEvidenceItem and the record button state.
     */
    private boolean hasVideoAlready() {
        for (EvidenceCaptureItem item : evidenceItems) {
            if (item.isVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the evidence limits, then permissions; when a permission is missing it asks for the
     * whole set and stops, and the permission result calls this method again.
     */
    private void launchCamera(boolean video) {
        if (!canAddMoreEvidence()) {
            Toast.makeText(this, R.string.evidence_max_reached, Toast.LENGTH_SHORT).show();
            return;
        }
        if (video && hasVideoAlready()) {
            Toast.makeText(this, R.string.evidence_video_limit, Toast.LENGTH_LONG).show();
            return;
        }
        boolean missingCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
        boolean missingLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        boolean missingAudio = video && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED;
        // Camera and fine location are always requested together, plus audio for video, even when
        // only one of them is missing.
        if (missingCamera || missingLocation || missingAudio) {
            List<String> perms = new ArrayList<>();
            perms.add(Manifest.permission.CAMERA);
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (video) {
                perms.add(Manifest.permission.RECORD_AUDIO);
            }
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), MEDIA_PERMISSION_REQUEST);
            // Recorded although no capture starts yet, so the permission handler relaunches the
            // same kind.
            pendingCaptureIsVideo = video;
            return;
        }
        try {
            // The output file lives in the app cache and is shared with the camera app through
            // FileProvider; the timestamp keeps each capture's name distinct.
            pendingCaptureIsVideo = video;
            if (video) {
                pendingCaptureFile = new File(getCacheDir(), "incident_" + System.currentTimeMillis() + ".mp4");
                Uri videoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", pendingCaptureFile);
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_SECONDS);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                takeVideoLauncher.launch(intent);
            } else {
                pendingCaptureFile = new File(getCacheDir(), "incident_" + System.currentTimeMillis() + ".jpg");
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", pendingCaptureFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePhotoLauncher.launch(intent);
            }
        } catch (Exception e) {
            // Any failure to build the URI or launch the camera, such as no app handling the
            // intent, ends with a toast and no capture.
            Toast.makeText(this, video ? R.string.video_error : R.string.camera_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a JPEG of the video's opening frame, or null on any failure so the caller can
     * discard the video; the retriever is released on every path.
     */
    private File extractVideoFrame(File videoFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the video.
            Bitmap bitmap = retriever.getFrameAtTime(
                    0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap == null) {
                return null;
            }
            File preview = new File(getCacheDir(), "frame_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(preview);
            // Written at JPEG quality 90; the bitmap is recycled afterwards because only the file
            // is kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bitmap.recycle();
            return preview;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Null coordinates mean no usable fix; accuracy can be null even when coordinates are present.
     */
    private interface CaptureGpsCallback {
        void onResult(Double lat, Double lng, Float accuracyM);
    }

    /**
     * Shows a fetching toast, waits up to 8 s for a fresh fix, then adds the item. Without a fix
     * the item falls back to the shared capture location, then the report location, or stays
     * without coordinates; its accuracy then remains null.
     */
    private void finalizeEvidenceCapture(String type, File file, File frameFile) {
        Toast.makeText(this, R.string.location_fetching, Toast.LENGTH_SHORT).show();
        requestAccurateCaptureGps((capLat, capLng, accuracyM) -> {
            Double usedLat = capLat;
            Double usedLng = capLng;
            Float usedAccuracy = accuracyM;
            if (usedLat == null || usedLng == null) {
                refreshCaptureLocation();
                if (hasUsableCaptureLocation()) {
                    usedLat = captureLatitude;
                    usedLng = captureLongitude;
                } else if (hasLocation) {
                    usedLat = latitude;
                    usedLng = longitude;
                }
            } else {
                // A fresh fix also becomes the shared capture location used later for items that
                // have no fix of their own.
                captureLatitude = usedLat;
                captureLongitude = usedLng;
                hasCaptureLocation = true;
            }
            addEvidenceItem(new EvidenceCaptureItem(type, file, frameFile, usedLat, usedLng, usedAccuracy));
        });
    }

    /**
     * Starts from the last-known fix and listens to GPS and network updates together; the callback
     * runs once, from the listener, the 8 s timeout or an early failure, because finishAccurateGps
     * checks and sets done.
     */
    private void requestAccurateCaptureGps(CaptureGpsCallback callback) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onResult(null, null, null);
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            callback.onResult(null, null, null);
            return;
        }

        // Single-element arrays let the anonymous listener and the timeout lambda share and update
        // these values.
        final Location[] best = {getBestLocation()};
        final boolean[] done = {false};
        // Keeps the most accurate fix; stops early once a fix within 20 m arrives.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (done[0]) {
                    return;
                }
                // A fix replaces the best one when there is no best, the best has no accuracy, the
                // new one is more accurate, or it is within 25 m. For example, a best at 40 m is
                // replaced by a 30 m fix, and a best at 10 m is still replaced by a 22 m fix under
                // the 25 m rule.
                if (best[0] == null || !best[0].hasAccuracy()
                        || (location.hasAccuracy() && location.getAccuracy() < best[0].getAccuracy())
                        || location.getAccuracy() <= 25f) {
                    best[0] = location;
                }
                // Any fix within 20 m was just stored by the rule above, so finishing hands over
                // this very fix.
                if (location.hasAccuracy() && location.getAccuracy() <= 20f) {
                    finishAccurateGps(lm, this, best[0], done, callback);
                }
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) { }

            @Override
            public void onProviderDisabled(@NonNull String provider) { }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        };

        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A 500 ms interval and 0 m distance report every fix; both enabled providers feed
                // the same listener on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, listener, Looper.getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, listener, Looper.getMainLooper());
            }
        } catch (Exception e) {
            callback.onResult(null, null, null);
            return;
        }

        // After 8 s the best fix gathered so far is delivered; if a close enough fix came sooner,
        // done is already set and this call does nothing.
        verifyHandler.postDelayed(
                () -> finishAccurateGps(lm, listener, best[0], done, callback),
                8000
        );
    }

    /**
     * Only the first caller acts: it unregisters the listener and reports the fix, and a fix near
     * (0, 0) is reported as no fix.
     */
    private void finishAccurateGps(LocationManager lm, LocationListener listener,
                                   Location location, boolean[] done, CaptureGpsCallback callback) {
        if (done[0]) {
            return;
        }
        done[0] = true;
        try {
            lm.removeUpdates(listener);
        } catch (Exception ignored) { }
        if (location == null || !isValidCoordinate(location.getLatitude(), location.getLongitude())) {
            callback.onResult(null, null, null);
            return;
        }
        // Accuracy is passed only when the fix carries one.
        Float acc = location.hasAccuracy() ? location.getAccuracy() : null;
        callback.onResult(location.getLatitude(), location.getLongitude(), acc);
    }

    /**
     * The limits are checked again because the item arrives after an asynchronous GPS wait; an
     * item refused here is not added.
     */
    private void addEvidenceItem(EvidenceCaptureItem item) {
        if (!canAddMoreEvidence()) {
            Toast.makeText(this, R.string.evidence_max_reached, Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.isVideo() && hasVideoAlready()) {
            Toast.makeText(this, R.string.evidence_video_limit, Toast.LENGTH_LONG).show();
            return;
        }
        evidenceItems.add(item);
        // An item with its own fix updates the shared capture location; otherwise that location is
        // refreshed from last-known data.
        if (item.hasCaptureGps()) {
            captureLatitude = item.captureLatitude;
            captureLongitude = item.captureLongitude;
            hasCaptureLocation = true;
        } else {
            refreshCaptureLocation();
        }
        refreshEvidenceUi();
        // Adding evidence clears every item's result, so all items are rechecked, not only the new
        // one.
        resetPhotoVerification();
        schedulePhotoVerification();
        updateSubmitButton();
    }

    /**
     * Out-of-range indexes are ignored; each card's stored index stays correct because
     * refreshEvidenceUi rebuilds every card after a removal.
     */
    private void removeEvidenceAt(int index) {
        if (index < 0 || index >= evidenceItems.size()) {
            return;
        }
        evidenceItems.remove(index);
        refreshEvidenceUi();
        resetPhotoVerification();
        if (!evidenceItems.isEmpty()) {
            schedulePhotoVerification();
        } else {
            // With no evidence left, the status returns to the hint text.
            showPhotoStatus(getString(R.string.ai_photo_hint), ContextCompat.getColor(this, R.color.text_secondary));
        }
        updateSubmitButton();
    }

    /**
     * Rebuilds the count, upload area, capture buttons and one card per item from evidenceItems;
     * each view is null-checked, so views not yet found are skipped.
     */
    private void refreshEvidenceUi() {
        if (tvEvidenceCount != null) {
            tvEvidenceCount.setText(getString(R.string.evidence_count, evidenceItems.size()));
        }
        if (layoutUpload != null) {
            layoutUpload.setVisibility(evidenceItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
        boolean canAdd = canAddMoreEvidence();
        if (btnTakePhoto != null) {
            btnTakePhoto.setEnabled(canAdd);
            // Disabled capture buttons are dimmed to 45% opacity.
            btnTakePhoto.setAlpha(canAdd ? 1f : 0.45f);
        }
        if (btnRecordVideo != null) {
            boolean allowVideo = canAdd && !hasVideoAlready();
            btnRecordVideo.setEnabled(allowVideo);
            btnRecordVideo.setAlpha(allowVideo ? 1f : 0.45f);
        }
        if (layoutEvidenceList == null) {
            return;
        }
        layoutEvidenceList.removeAllViews();
        // 96 dp thumbnails with an 8 dp gap, converted to pixels for the screen density; at
        // density 2.0 they are 192 px and 16 px.
        int thumbSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 96,
                getResources().getDisplayMetrics());
        int gap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        for (int i = 0; i < evidenceItems.size(); i++) {
            final int idx = i;
            EvidenceCaptureItem item = evidenceItems.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    thumbSize, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLp.setMarginEnd(gap);
            card.setLayoutParams(cardLp);

            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundResource(R.drawable.bg_upload_dashed);
            // Videos show their extracted frame and photos show the image file itself.
            File preview = item.isVideo() ? item.frameFile : item.file;
            if (preview != null && preview.exists()) {
                thumb.setImageURI(Uri.fromFile(preview));
            }
            card.addView(thumb);

            TextView label = new TextView(this);
            // Items are numbered from 1, so the third card reads as its label followed by " #3".
            label.setText(item.isVideo()
                    ? getString(R.string.evidence_video_label) + " #" + (i + 1)
                    : getString(R.string.evidence_photo_label) + " #" + (i + 1));
            label.setTextSize(11);
            label.setTextColor(ContextCompat.getColor(this, R.color.eirs_navy));
            card.addView(label);

            TextView remove = new TextView(this);
            remove.setText(R.string.evidence_remove);
            remove.setTextSize(12);
            remove.setTextColor(ContextCompat.getColor(this, R.color.priority_high_text));
            // idx is a final copy of the loop index so each card's remove action targets its own
            // position.
            remove.setOnClickListener(v -> removeEvidenceAt(idx));
            card.addView(remove);

            layoutEvidenceList.addView(card);
        }
    }

    /**
     * Prefers the device's last-known fix, then the reported location, and otherwise marks the
     * capture location as unknown.
     */
    private void refreshCaptureLocation() {
        Location gps = getBestLocation();
        if (gps != null && isValidCoordinate(gps.getLatitude(), gps.getLongitude())) {
            captureLatitude = gps.getLatitude();
            captureLongitude = gps.getLongitude();
            hasCaptureLocation = true;
        } else if (hasLocation && isValidCoordinate(latitude, longitude)) {
            captureLatitude = latitude;
            captureLongitude = longitude;
            hasCaptureLocation = true;
        } else {
            hasCaptureLocation = false;
        }
    }

    /**
     * Only a point within 0.0001 degrees of both zero latitude and zero longitude fails; (0.00005,
     * 0.0) fails while (0.00005, 0.5) passes.
     */
    private boolean isValidCoordinate(double lat, double lng) {
        return Math.abs(lat) > 0.0001 || Math.abs(lng) > 0.0001;
    }

    /**
     * Both the flag and the coordinates must hold, so a stored point near (0, 0) is not used.
     */
    private boolean hasUsableCaptureLocation() {
        return hasCaptureLocation && isValidCoordinate(captureLatitude, captureLongitude);
    }

    /**
     * Flow of the GPS button: permission first, whose request also asks for camera, then location
     * settings, then the fix; the permission result handler continues the same flow.
     */
    private void requestGpsLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                    LOCATION_PERMISSION_REQUEST);
            return;
        }
        // With location services off, a dialog offers the system settings instead of waiting for a
        // fix.
        if (!isLocationEnabled()) {
            showEnableLocationDialog();
            return;
        }
        useGpsLocation();
    }

    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void showEnableLocationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.location_disabled_title)
                .setMessage(R.string.location_disabled_message)
                .setPositiveButton(R.string.location_open_settings, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.location_cancel, null)
                .show();
    }

    /**
     * Uses a valid last-known fix at once; otherwise it asks for one update and reports any
     * failure with a toast.
     */
    private void useGpsLocation() {
        Location location = getBestLocation();
        if (location != null && isValidCoordinate(location.getLatitude(), location.getLongitude())) {
            applyGpsLocation(location.getLatitude(), location.getLongitude());
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            Toast.makeText(this, R.string.location_fix_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.location_fetching, Toast.LENGTH_SHORT).show();
        // GPS is preferred when enabled, else network; both callers check isLocationEnabled first,
        // so at least one provider is on.
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location fresh) {
                    if (isValidCoordinate(fresh.getLatitude(), fresh.getLongitude())) {
                        applyGpsLocation(fresh.getLatitude(), fresh.getLongitude());
                    } else {
                        Toast.makeText(ReportIncidentActivity.this,
                                R.string.location_fix_failed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) { }

                @Override
                public void onProviderDisabled(@NonNull String provider) {
                    Toast.makeText(ReportIncidentActivity.this,
                            R.string.location_fix_failed, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }
            }, Looper.getMainLooper());
        } catch (Exception e) {
            Toast.makeText(this, R.string.location_fix_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the page's marker by evaluating moveToLocation, then records the point as if the user
     * had tapped the map.
     */
    private void applyGpsLocation(double lat, double lng) {
        mapWebView.evaluateJavascript("moveToLocation(" + lat + "," + lng + ");", null);
        onMapLocationSelected(lat, lng);
    }

    /**
     * Reads last-known fixes only and never requests a new one: GPS first, network when GPS gives
     * none; a SecurityException leaves that provider's result null.
     */
    private Location getBestLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) { }
        }
        if (best == null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                best = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException ignored) { }
        }
        return best;
    }

    /**
     * Bumping verifyRun turns any reply still in flight into a stale one; clearing every result
     * keeps online submit disabled until a new run passes.
     */
    private void resetPhotoVerification() {
        verifyRun++;
        for (EvidenceCaptureItem item : evidenceItems) {
            item.verified = null;
        }
        hideDuplicateWarning();
        updateSubmitButton();
    }

    /**
     * Replacing the runnable after removing the old one keeps at most one check waiting.
     */
    private void schedulePhotoVerification() {
        if (verifyRunnable != null) {
            verifyHandler.removeCallbacks(verifyRunnable);
        }
        verifyRunnable = this::runPhotoVerification;
        verifyHandler.postDelayed(verifyRunnable, VERIFY_DEBOUNCE_MS);
    }

    /**
     * A null result counts as not verified, and an empty list is never fully verified.
     */
    private boolean allEvidenceVerified() {
        if (evidenceItems.isEmpty()) {
            return false;
        }
        for (EvidenceCaptureItem item : evidenceItems) {
            if (!Boolean.TRUE.equals(item.verified)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks, in order, connectivity, evidence, category, description and location; the first one
     * missing shows its message and stops. Only when all pass does a new run start at item 0.
     */
    private void runPhotoVerification() {
        // Offline, verification is skipped, since the offline submit rule does not require it.
        if (!NetworkUtils.isOnline(this)) {
            showPhotoStatus(getString(R.string.offline_ai_skipped),
                    ContextCompat.getColor(this, R.color.stat_orange));
            verificationPending = false;
            updateSubmitButton();
            return;
        }
        if (evidenceItems.isEmpty()) {
            verificationPending = false;
            updateSubmitButton();
            return;
        }
        // Checking the category here means the server is never asked without one.
        if (spinnerCategory.getSelectedItemPosition() <= 0) {
            showPhotoStatus(getString(R.string.select_category_error),
                    ContextCompat.getColor(this, R.color.priority_high_text));
            updateSubmitButton();
            return;
        }
        String desc = etDescription.getText() != null
                ? etDescription.getText().toString().trim() : "";
        if (TextUtils.isEmpty(desc)) {
            showPhotoStatus(getString(R.string.photo_verify_need_description),
                    ContextCompat.getColor(this, R.color.text_secondary));
            updateSubmitButton();
            return;
        }
        if (!hasLocation) {
            showPhotoStatus(getString(R.string.photo_verify_need_location),
                    ContextCompat.getColor(this, R.color.text_secondary));
            updateSubmitButton();
            return;
        }

        verificationPending = true;
        verifyIndex = 0;
        // A new run number; each reply is compared with the number captured when its request was
        // sent.
        verifyRun++;
        updateSubmitButton();
        verifyNextEvidence();
    }

    /**
     * Verifies one item per request: an accepted reply advances verifyIndex and calls back in, and
     * passing the end reports success. The first rejection or error ends the run and leaves the
     * later items unverified.
     */
    private void verifyNextEvidence() {
        if (verifyIndex >= evidenceItems.size()) {
            verificationPending = false;
            showPhotoStatus(getString(R.string.ai_photo_match_ok,
                            spinnerCategory.getSelectedItem().toString()),
                    ContextCompat.getColor(this, R.color.primary));
            updateSubmitButton();
            return;
        }
        final EvidenceCaptureItem item = evidenceItems.get(verifyIndex);
        File aiImage = item.aiImageFile();
        // An item that yields no image for the server is rejected immediately, without a request.
        if (aiImage == null) {
            item.verified = false;
            verificationPending = false;
            showPhotoStatus(getString(R.string.photo_rejected),
                    ContextCompat.getColor(this, R.color.priority_high_text));
            updateSubmitButton();
            return;
        }

        final String category = spinnerCategory.getSelectedItem().toString();
        final String description = etDescription.getText() != null
                ? etDescription.getText().toString().trim() : "";
        final int run = verifyRun;

        showPhotoStatus(
                getString(R.string.photo_verify_pending) + " (" + (verifyIndex + 1) + "/" + evidenceItems.size() + ")",
                ContextCompat.getColor(this, R.color.text_secondary));

        // Capture coordinates per item: its own fix, else the shared capture location, else the
        // reported location.
        refreshCaptureLocation();
        final double itemCapLat = item.hasCaptureGps() ? item.captureLatitude
                : (hasUsableCaptureLocation() ? captureLatitude : latitude);
        final double itemCapLng = item.hasCaptureGps() ? item.captureLongitude
                : (hasUsableCaptureLocation() ? captureLongitude : longitude);

        EirsApiClient.getInstance(this).verifyPhoto(
                aiImage,
                category,
                description,
                latitude,
                longitude,
                itemCapLat,
                itemCapLng,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // A reply from an earlier run is ignored so it cannot overwrite newer
                        // results.
                        if (run != verifyRun) {
                            return;
                        }
                        // A missing "accepted" field counts as a rejection.
                        if (!data.optBoolean("accepted", false)) {
                            item.verified = false;
                            verificationPending = false;
                            String imageCat = "";
                            String reportedCat = category;
                            JSONObject details = data.optJSONObject("details");
                            if (details != null) {
                                imageCat = details.optString("image_category", "");
                                reportedCat = details.optString("reported_category", category);
                            }
                            String message = data.optString("message", "");
                            // Message choice: the server's message, then a mismatch text built
                            // from the image and reported categories, then the generic rejection.
                            if (message.isEmpty() && !imageCat.isEmpty()) {
                                message = getString(R.string.ai_photo_match_fail, imageCat, reportedCat);
                            }
                            if (message.isEmpty()) {
                                message = getString(R.string.photo_rejected);
                            }
                            showPhotoStatus("Evidence #" + (verifyIndex + 1) + ": " + message,
                                    ContextCompat.getColor(ReportIncidentActivity.this, R.color.priority_high_text));
                            hideDuplicateWarning();
                            updateSubmitButton();
                            return;
                        }
                        item.verified = true;
                        // The warning reflects the latest accepted item; an item without
                        // duplicates hides it.
                        JSONArray dups = data.optJSONArray("possible_duplicates");
                        showDuplicateWarning(dups);
                        verifyIndex++;
                        verifyNextEvidence();
                    }

                    @Override
                    public void onError(String message) {
                        // Same stale-run guard as the success path.
                        if (run != verifyRun) {
                            return;
                        }
                        item.verified = false;
                        verificationPending = false;
                        showPhotoStatus(message,
                                ContextCompat.getColor(ReportIncidentActivity.this, R.color.priority_high_text));
                        hideDuplicateWarning();
                        updateSubmitButton();
                    }
                });
    }

    private void showPhotoStatus(String message, int color) {
        if (tvAiPhotoStatus != null) {
            tvAiPhotoStatus.setText(message);
            tvAiPhotoStatus.setTextColor(color);
        }
    }

    /**
     * Lists up to three candidates; for id 12 at 0.4 km with status "open" and id 15 with neither,
     * the text is "#12 (0.4 km), open; #15". Entries that fail to parse are skipped.
     */
    private void showDuplicateWarning(JSONArray dups) {
        if (tvDuplicateWarning == null) {
            return;
        }
        if (dups == null || dups.length() == 0) {
            hideDuplicateWarning();
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Capped at three entries even when the server returns more.
        int max = Math.min(dups.length(), 3);
        for (int i = 0; i < max; i++) {
            try {
                JSONObject d = dups.getJSONObject(i);
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append('#').append(d.optInt("id"));
                if (d.has("distance_km") && !d.isNull("distance_km")) {
                    sb.append(" (").append(d.optDouble("distance_km")).append(" km)");
                }
                String status = d.optString("status", "");
                if (!status.isEmpty()) {
                    sb.append(", ").append(status);
                }
            } catch (Exception ignored) { }
        }
        tvDuplicateWarning.setText(getString(R.string.duplicate_warning_detail, sb.toString()));
        tvDuplicateWarning.setVisibility(View.VISIBLE);
    }

    private void hideDuplicateWarning() {
        if (tvDuplicateWarning != null) {
            tvDuplicateWarning.setVisibility(View.GONE);
            tvDuplicateWarning.setText("");
        }
    }

    /**
     * Shows the offline banner and pending-queue count and switches the submit label between
     * online and offline wording.
     */
    private void refreshOfflineUi() {
        boolean online = NetworkUtils.isOnline(this);
        if (tvOfflineBanner != null) {
            tvOfflineBanner.setVisibility(online ? View.GONE : View.VISIBLE);
        }
        // The count is read on every refresh, so reports synced in the background disappear from
        // the banner on the next call.
        int pending = PendingReportStore.getInstance(this).countPending();
        if (tvPendingOfflineCount != null) {
            if (pending > 0) {
                tvPendingOfflineCount.setText(getString(R.string.offline_pending_banner, pending));
                tvPendingOfflineCount.setVisibility(View.VISIBLE);
            } else {
                tvPendingOfflineCount.setVisibility(View.GONE);
            }
        }
        // The label is changed only when the submit view is a TextView.
        if (btnSubmit instanceof TextView) {
            ((TextView) btnSubmit).setText(online ? R.string.online_submit_btn : R.string.offline_submit_btn);
        }
    }

    /**
     * Enables submit by connectivity: offline needs evidence, category, description and location;
     * online needs evidence, no run in progress and every item verified.
     */
    private void updateSubmitButton() {
        boolean online = NetworkUtils.isOnline(this);
        boolean hasEvidence = !evidenceItems.isEmpty();
        boolean hasCategory = spinnerCategory != null && spinnerCategory.getSelectedItemPosition() > 0;
        String desc = etDescription != null && etDescription.getText() != null
                ? etDescription.getText().toString().trim() : "";
        boolean hasDesc = !TextUtils.isEmpty(desc);

        boolean canSubmit;
        // Offline, field checks stand in for verification, which cannot run without a network.
        if (!online) {
            canSubmit = hasEvidence && hasCategory && hasDesc && hasLocation;
        } else {
            canSubmit = hasEvidence && !verificationPending && allEvidenceVerified();
        }
        btnSubmit.setEnabled(canSubmit);
        btnSubmit.setAlpha(canSubmit ? 1f : 0.5f);
        // Ending with refreshOfflineUi keeps the banner and label in step with every submit-state
        // change.
        refreshOfflineUi();
    }

    /**
     * Validates category, description, location and evidence with a toast for the first one
     * missing, then location permission, then either queues offline or submits online.
     */
    private void submitReport() {
        if (spinnerCategory.getSelectedItemPosition() <= 0) {
            Toast.makeText(this, R.string.select_category_error, Toast.LENGTH_SHORT).show();
            return;
        }
        String desc = etDescription.getText() != null
                ? etDescription.getText().toString().trim() : "";
        if (TextUtils.isEmpty(desc)) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasLocation) {
            Toast.makeText(this, R.string.select_location_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (evidenceItems.isEmpty()) {
            Toast.makeText(this, R.string.photo_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without fine location it asks for permission and stops; the user has to tap submit again
        // afterwards.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                    LOCATION_PERMISSION_REQUEST);
            Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_LONG).show();
            return;
        }
        // Refreshes the capture location before either path picks its capture coordinates.
        refreshCaptureLocation();
        final String category = spinnerCategory.getSelectedItem().toString();
        // Offline reports go straight to the queue without verification.
        if (!NetworkUtils.isOnline(this)) {
            saveReportOffline(category, desc);
            return;
        }
        // Online requires every item verified; otherwise verification is rescheduled and nothing
        // is sent.
        if (!allEvidenceVerified()) {
            Toast.makeText(this, R.string.photo_rejected, Toast.LENGTH_LONG).show();
            schedulePhotoVerification();
            return;
        }
        // Disabled while the request is out; a non-network error restores it through
        // updateSubmitButton.
        btnSubmit.setEnabled(false);
        EirsApiClient.getInstance(this).submitIncidentEvidence(
                evidenceItems,
                category,
                desc,
                latitude,
                longitude,
                hasUsableCaptureLocation() ? captureLatitude : latitude,
                hasUsableCaptureLocation() ? captureLongitude : longitude,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Toast.makeText(ReportIncidentActivity.this, R.string.report_submitted,
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(ReportIncidentActivity.this, MyReportsActivity.class));
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        // Errors that look like connectivity failures queue the report offline
                        // instead of dropping it.
                        if (looksLikeNetworkError(message)) {
                            saveReportOffline(category, desc);
                        } else {
                            updateSubmitButton();
                            Toast.makeText(ReportIncidentActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Keyword match on the lowercased message; a null message counts as a network failure.
     * "Connection reset" matches, "Invalid category" does not.
     */
    private boolean looksLikeNetworkError(String message) {
        if (message == null) {
            return true;
        }
        String m = message.toLowerCase(Locale.US);
        return m.contains("unable to resolve")
                || m.contains("failed to connect")
                || m.contains("timeout")
                || m.contains("network")
                || m.contains("unreachable")
                || m.contains("connection");
    }

    /**
     * Queues the report with its evidence in PendingReportStore; an id of 0 or less means the
     * store failed and the user stays here to retry.
     */
    private void saveReportOffline(String category, String description) {
        PendingReport pending = new PendingReport(
                category,
                description,
                latitude,
                longitude,
                hasUsableCaptureLocation() ? captureLatitude : latitude,
                hasUsableCaptureLocation() ? captureLongitude : longitude,
                null
        );
        long id = PendingReportStore.getInstance(this).enqueueEvidence(pending, evidenceItems);
        if (id <= 0) {
            Toast.makeText(this, R.string.offline_save_failed, Toast.LENGTH_LONG).show();
            updateSubmitButton();
            return;
        }
        Toast.makeText(this, R.string.offline_saved, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MyReportsActivity.class));
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can outlive this instance, so the capture target and the evidence taken
        // so far are carried over a recreate.
        outState.putSerializable("pendingCaptureFile", pendingCaptureFile);
        // Restored together with the file so the permission handler and result launchers see the
        // same pending kind.
        outState.putBoolean("pendingCaptureIsVideo", pendingCaptureIsVideo);
        outState.putSerializable("evidenceItems", new ArrayList<>(evidenceItems));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingCaptureFile = (File) savedInstanceState.getSerializable("pendingCaptureFile");
        pendingCaptureIsVideo = savedInstanceState.getBoolean("pendingCaptureIsVideo");
        // Restored items are appended and re-verified from scratch, because results from before
        // the recreate are reset.
        List<EvidenceCaptureItem> kept = (List<EvidenceCaptureItem>) savedInstanceState.getSerializable("evidenceItems");
        if (kept != null && !kept.isEmpty()) {
            evidenceItems.addAll(kept);
            refreshEvidenceUi();
            resetPhotoVerification();
            schedulePhotoVerification();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a waiting debounced check so it does not run after the screen is destroyed.
        if (verifyRunnable != null) {
            verifyHandler.removeCallbacks(verifyRunnable);
        }
        super.onDestroy();
    }

    /**
     * Handles both request codes: a location grant fetches the report location, and a camera grant
     * for MEDIA_PERMISSION_REQUEST relaunches the capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST || requestCode == MEDIA_PERMISSION_REQUEST) {
            boolean locationOk = false;
            boolean cameraOk = false;
            // Starts true because audio is requested only for video; only an explicit denial in
            // the results makes it false.
            boolean audioOk = true;
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    locationOk = true;
                }
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    cameraOk = true;
                }
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                        && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    audioOk = false;
                }
            }
            // The media request also includes location, so granting it fills in the report
            // location as well.
            if (locationOk) {
                if (isLocationEnabled()) {
                    useGpsLocation();
                } else {
                    showEnableLocationDialog();
                }
            } else if (requestCode == LOCATION_PERMISSION_REQUEST) {
                Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show();
            }
            // Retries the kind recorded in launchCamera; a video without audio permission is
            // refused with a toast.
            if (requestCode == MEDIA_PERMISSION_REQUEST && cameraOk) {
                if (pendingCaptureIsVideo && !audioOk) {
                    Toast.makeText(this, R.string.video_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                launchCamera(pendingCaptureIsVideo);
            }
        }
    }
}
