/*
 * Shows one incident to a staff user, and lets them submit a field inspection or report a
 * resolution. onContentReady checks the staff role and reads the incident from the intent. It then
 * binds the views, renders any report passed in, and calls refreshDetail. refreshDetail fetches
 * the server JSON, replaces both report and detailIncidentJson, and re-renders every section.
 * Field photos come back through takePhotoLauncher, and each photo also records a GPS fix.
 * confirmField then sends the notes, photos, checklist ticks and coordinates. Image thumbnails
 * download on a two-thread pool and are posted back to the main looper, and the pool is shut down
 * in onDestroy.
 */
package com.example.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Staff incident detail — assignment workflow, images, AI field workflow.
 */
public class StaffIncidentDetailActivity extends BaseDrawerActivity {

    /**
     * Intent keys: EXTRA_REPORT carries a serialized IncidentReport so the screen can draw before
     * the fetch returns; EXTRA_INCIDENT_ID, when present, wins over that report's id.
     */
    public static final String EXTRA_REPORT = "extra_report";
    public static final String EXTRA_INCIDENT_ID = "extra_incident_id";

    /**
     * Upper bound on kept field photos; launchCamera refuses to open the camera once
     * fieldPhotoFiles holds this many, and updateFieldPhotoHint passes both the count and this cap
     * to the button text.
     */
    private static final int MAX_FIELD_PHOTOS = 3;

    /**
     * Choices for the resolution spinner; resolveIncident sends the selected entry's text as the
     * category, falling back to "Other" when nothing is selected.
     */
    private static final String[] RESOLUTION_CATEGORIES = new String[]{
            "Cleaned",
            "Referred to CENRO",
            "Monitoring",
            "False report",
            "Other"
    };

    private TextView tvTitle;
    private TextView tvMeta;
    private TextView tvAssignmentBrief;
    private TextView tvSla;
    private TextView tvDescription;
    private TextView tvFieldNotesReadback;
    private TextView tvResolutionNotesReadback;
    private TextView tvNoAction;
    private LinearLayout layoutWorkflow;
    private LinearLayout layoutWorkflowSteps;
    private LinearLayout layoutImages;
    private View scrollImages;
    private MaterialButton btnAccept;
    private MaterialButton btnCasePdf;
    private LinearLayout layoutConfirm;
    private LinearLayout layoutResolve;
    private TextInputEditText etFieldNotes;
    private ImageView ivFieldPhoto;
    private MaterialButton btnTakePhoto;
    private MaterialButton btnConfirm;
    private MaterialButton btnNavigate;
    private LinearLayout layoutChecklist;
    private Spinner spinnerResolution;
    private TextInputEditText etResolutionNotes;
    private MaterialButton btnResolve;

    /**
     * Target file of the capture in progress; it only joins fieldPhotoFiles once the camera
     * returns RESULT_OK and the file exists, so a cancelled shot is left out.
     */
    private File fieldPhotoFile;
    /**
     * Accepted photos in capture order, uploaded by confirmField; its size drives both the cap
     * check and the button hint.
     */
    private final List<File> fieldPhotoFiles = new ArrayList<>();
    private IncidentReport report;
    /**
     * Raw server JSON, set only by refreshDetail; navigation and the checklist read maps_url and
     * field_checklist from it, so both stay untouched until the first fetch succeeds.
     */
    private JSONObject detailIncidentJson;
    private int incidentId;
    /**
     * Null until captureGps finds a last known location; each new photo overwrites them, so the
     * coordinates sent reflect the most recent capture.
     */
    private Double fieldLat;
    private Double fieldLng;

    /**
     * Request code matched in onRequestPermissionsResult to retry launchCamera.
     */
    private static final int PERMISSION_REQUEST = 61;

    /**
     * Tick state keyed by checklist label in insertion order; it lives outside the views so
     * checkboxes rebuilt after a refresh keep their ticks, and two identical labels share one
     * entry.
     */
    private final Map<String, Boolean> checklistState = new LinkedHashMap<>();

    /**
     * Two worker threads for thumbnail downloads, so network reads never run on the main thread.
     */
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
    /**
     * Posts decoded bitmaps back to the main thread, where views may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. On success the new photo is kept, previewed, geotagged
     * and counted.
     */
    private final ActivityResultLauncher<Intent> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && fieldPhotoFile != null && fieldPhotoFile.exists()) {
                    fieldPhotoFiles.add(fieldPhotoFile);
                    ivFieldPhoto.setVisibility(View.VISIBLE);
                    // The preview always shows the latest capture only; earlier photos stay in the
                    // list but are not displayed here.
                    ivFieldPhoto.setImageBitmap(BitmapFactory.decodeFile(fieldPhotoFile.getAbsolutePath()));
                    // Reading location right after the shot ties the coordinates to where the
                    // photo was taken.
                    captureGps();
                    updateFieldPhotoHint();
                }
            });

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_staff_incident_detail;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMyReports;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.staff_incident_detail_title;
    }

    @Override
    protected void onContentReady() {
        // Non-staff sessions leave at once, before any view binding or network call.
        if (!sessionManager.isStaff()) {
            finish();
            return;
        }
        report = (IncidentReport) getIntent().getSerializableExtra(EXTRA_REPORT);
        // The id comes from the extra, else the passed report's id, else 0. For example, with no
        // extras at all it is 0, which the check below rejects with a toast and finish().
        incidentId = getIntent().getIntExtra(EXTRA_INCIDENT_ID, report != null ? report.id : 0);
        if (incidentId <= 0) {
            Toast.makeText(this, R.string.staff_report_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindViews();
        // Draws the cached report immediately; refreshDetail later replaces it with server data
        // and draws again.
        if (report != null) {
            render();
        }
        refreshDetail();
    }

    private void bindViews() {
        tvTitle = findViewById(R.id.tvDetailTitle);
        tvMeta = findViewById(R.id.tvDetailMeta);
        tvAssignmentBrief = findViewById(R.id.tvAssignmentBrief);
        tvSla = findViewById(R.id.tvDetailSla);
        tvDescription = findViewById(R.id.tvDetailDescription);
        tvFieldNotesReadback = findViewById(R.id.tvFieldNotesReadback);
        tvResolutionNotesReadback = findViewById(R.id.tvResolutionNotesReadback);
        tvNoAction = findViewById(R.id.tvNoAction);
        layoutWorkflow = findViewById(R.id.layoutWorkflow);
        layoutWorkflowSteps = findViewById(R.id.layoutWorkflowSteps);
        layoutImages = findViewById(R.id.layoutImages);
        scrollImages = findViewById(R.id.scrollImages);
        btnAccept = findViewById(R.id.btnAcceptAssignment);
        btnCasePdf = findViewById(R.id.btnCasePdf);
        layoutConfirm = findViewById(R.id.layoutConfirm);
        layoutResolve = findViewById(R.id.layoutResolve);
        etFieldNotes = findViewById(R.id.etFieldNotes);
        ivFieldPhoto = findViewById(R.id.ivFieldPhoto);
        btnTakePhoto = findViewById(R.id.btnTakeFieldPhoto);
        btnConfirm = findViewById(R.id.btnConfirmField);
        btnNavigate = findViewById(R.id.btnNavigateSite);
        layoutChecklist = findViewById(R.id.layoutFieldChecklist);
        spinnerResolution = findViewById(R.id.spinnerResolution);
        etResolutionNotes = findViewById(R.id.etResolutionNotes);
        btnResolve = findViewById(R.id.btnResolve);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, RESOLUTION_CATEGORIES);
        spinnerResolution.setAdapter(adapter);

        // The accept button is hidden here, and nothing in this class makes it visible again.
        btnAccept.setVisibility(View.GONE);
        btnTakePhoto.setOnClickListener(v -> launchCamera());
        // Guarded because findViewById returns null when the layout has no such view;
        // renderNavigate and renderChecklist guard the same way.
        if (btnNavigate != null) {
            btnNavigate.setOnClickListener(v -> openNavigation());
        }
        btnConfirm.setOnClickListener(v -> confirmField());
        btnResolve.setOnClickListener(v -> resolveIncident());
        // Sets the photo count hint to the current list size, normally 0 at this point.
        updateFieldPhotoHint();
    }

    /**
     * Fetches the full incident. On success it keeps the raw JSON, parses it into a new report,
     * adopts the server's id and re-renders everything. A parse failure keeps whatever was shown
     * and only toasts.
     */
    private void refreshDetail() {
        EirsApiClient.getInstance(this).fetchStaffIncidentDetailJson(incidentId, new EirsApiClient.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    detailIncidentJson = data;
                    report = IncidentReport.fromJson(data);
                    // Later calls such as staffConfirmInspection use report.id, so the server's id
                    // is taken as the source of truth.
                    incidentId = report.id;
                    render();
                } catch (Exception e) {
                    Toast.makeText(StaffIncidentDetailActivity.this, R.string.staff_report_missing, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                // With nothing to display the screen closes; if a report is already shown, the
                // stale view stays and only a short toast appears.
                if (report == null) {
                    Toast.makeText(StaffIncidentDetailActivity.this, message, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(StaffIncidentDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Each sub-renderer sets its own visibility and clears its own container, so render can run
     * again after every refresh without leftovers. Title example: id 42 and category "Flood" give
     * "#42 · Flood".
     */
    private void render() {
        tvTitle.setText("#" + report.id + " · " + report.category);
        String statusLabel = EirsLabels.statusDisplay(this, report);
        // Meta line joins status, date and, when present, barangay with " · ", for example
        // "Verified · date · barangay".
        String meta = statusLabel + " · " + report.date;
        if (report.barangay != null && !report.barangay.isEmpty()) {
            meta += " · " + report.barangay;
        }
        tvMeta.setText(meta);
        tvDescription.setText(report.description);

        renderAssignmentBrief();
        renderSla();
        renderNavigate();
        renderChecklist();
        renderWorkflow();
        renderNotesReadback();
        renderImages();
        renderCasePdf();
        renderActions();
    }

    /**
     * Builds one line per available fact (assignee, category, priority, SLA hours, barangay) and
     * hides the view when none are present.
     */
    private void renderAssignmentBrief() {
        List<String> parts = new ArrayList<>();
        if (report.assigneeDisplay != null && !report.assigneeDisplay.trim().isEmpty()) {
            parts.add(getString(R.string.staff_assignee_line, report.assigneeDisplay));
        }
        if (report.category != null && !report.category.isEmpty()) {
            parts.add(getString(R.string.staff_category_line, report.category));
        }
        String pri = priorityLabel(report);
        if (!pri.isEmpty()) {
            parts.add(getString(R.string.staff_priority_line, pri));
        }
        // Zero or negative SLA hours are treated as unset and left out of the brief.
        if (report.slaHours > 0) {
            parts.add(getString(R.string.staff_sla_hours_line, report.slaHours));
        }
        if (report.barangay != null && !report.barangay.isEmpty()) {
            parts.add(getString(R.string.staff_barangay_line, report.barangay));
        }
        if (parts.isEmpty()) {
            tvAssignmentBrief.setVisibility(View.GONE);
        } else {
            tvAssignmentBrief.setVisibility(View.VISIBLE);
            tvAssignmentBrief.setText(TextUtils.join("\n", parts));
        }
    }

    /**
     * Maps the priority enum to display text; any other value yields "", which
     * renderAssignmentBrief takes as no priority line.
     */
    private static String priorityLabel(IncidentReport r) {
        switch (r.priority) {
            case CRITICAL: return "Critical";
            case HIGH: return "High";
            case MEDIUM: return "Medium";
            case LOW: return "Low";
            default: return "";
        }
    }

    /**
     * Shows the SLA due text, adding escalated and overdue markers when flagged; the view is
     * hidden when there is no due display.
     */
    private void renderSla() {
        if (report.slaDueDisplay == null || report.slaDueDisplay.isEmpty()) {
            tvSla.setVisibility(View.GONE);
            return;
        }
        tvSla.setVisibility(View.VISIBLE);
        String text = getString(R.string.staff_sla_label, report.slaDueDisplay);
        if (report.slaEscalated) {
            text += " · " + getString(R.string.staff_sla_escalated);
        }
        if (report.slaOverdue) {
            text += " · " + getString(R.string.staff_sla_overdue);
        }
        tvSla.setText(text);
        // Colours are set on both branches because the same view is reused across renders; an
        // incident that stops being overdue must lose the red styling.
        if (report.slaOverdue) {
            tvSla.setBackgroundColor(ContextCompat.getColor(this, R.color.status_rejected_bg));
            tvSla.setTextColor(ContextCompat.getColor(this, R.color.status_rejected_text));
        } else {
            tvSla.setBackgroundResource(R.drawable.bg_list_item_card);
            tvSla.setTextColor(ContextCompat.getColor(this, R.color.eirs_navy));
        }
    }

    private void renderWorkflow() {
        // Cleared before the empty check so a refresh that drops all steps also removes the old
        // rows.
        layoutWorkflowSteps.removeAllViews();
        if (report.workflowSteps == null || report.workflowSteps.isEmpty()) {
            layoutWorkflow.setVisibility(View.GONE);
            return;
        }
        layoutWorkflow.setVisibility(View.VISIBLE);
        for (IncidentReport.WorkflowStep step : report.workflowSteps) {
            TextView row = new TextView(this);
            row.setTextSize(13);
            row.setPadding(0, 6, 0, 6);
            String marker;
            // For the marker, done wins over active, but for the colour, active is checked first,
            // so a step flagged both shows "✓" in bold green.
            if (step.done) {
                marker = "✓ ";
            } else if (step.active) {
                marker = "● ";
            } else {
                marker = "○ ";
            }
            row.setText(marker + step.label);
            if (step.active) {
                row.setTextColor(ContextCompat.getColor(this, R.color.eirs_green));
                row.setTypeface(row.getTypeface(), android.graphics.Typeface.BOLD);
            } else if (step.done) {
                row.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            } else {
                row.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            }
            layoutWorkflowSteps.addView(row);
        }
    }

    /**
     * Shows field notes when non-blank. Resolution text is the category, then the notes on a new
     * line; either one alone is shown by itself, and both blank hides the view.
     */
    private void renderNotesReadback() {
        if (report.fieldNotes != null && !report.fieldNotes.trim().isEmpty()) {
            tvFieldNotesReadback.setVisibility(View.VISIBLE);
            tvFieldNotesReadback.setText(getString(R.string.staff_field_notes_readback, report.fieldNotes));
        } else {
            tvFieldNotesReadback.setVisibility(View.GONE);
        }

        String resolution = "";
        if (report.resolutionCategory != null && !report.resolutionCategory.trim().isEmpty()) {
            resolution = report.resolutionCategory;
        }
        if (report.resolutionNotes != null && !report.resolutionNotes.trim().isEmpty()) {
            if (!resolution.isEmpty()) {
                resolution += "\n" + report.resolutionNotes;
            } else {
                resolution = report.resolutionNotes;
            }
        }
        if (!resolution.isEmpty()) {
            tvResolutionNotesReadback.setVisibility(View.VISIBLE);
            tvResolutionNotesReadback.setText(getString(R.string.staff_resolution_notes_readback, resolution));
        } else {
            tvResolutionNotesReadback.setVisibility(View.GONE);
        }
    }

    private void renderImages() {
        layoutImages.removeAllViews();
        List<IncidentReport.IncidentImage> images = collectImages();
        if (images.isEmpty()) {
            scrollImages.setVisibility(View.GONE);
            return;
        }
        scrollImages.setVisibility(View.VISIBLE);
        // Converts 120dp and 8dp to pixels; at density 2.0 each thumbnail is 240 px square with a
        // 16 px end margin.
        int size = (int) (120 * getResources().getDisplayMetrics().density);
        int gap = (int) (8 * getResources().getDisplayMetrics().density);
        for (IncidentReport.IncidentImage img : images) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMarginEnd(gap);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Grey placeholder shows until the download finishes, and stays if it fails.
            iv.setBackgroundColor(0xFFCCCCCC);
            layoutImages.addView(iv);
            loadImageUrl(img.imageUrl, iv);
        }
    }

    /**
     * Gathers up to three thumbnails in priority order: reporter images, then field images, then
     * general images. With 2 reporter and 2 field images, the result is both reporter images plus
     * the first field image.
     */
    private List<IncidentReport.IncidentImage> collectImages() {
        List<IncidentReport.IncidentImage> out = new ArrayList<>();
        appendImages(out, report.reporterImages);
        appendImages(out, report.fieldImages);
        appendImages(out, report.images);
        return out;
    }

    private void appendImages(List<IncidentReport.IncidentImage> target,
                              List<IncidentReport.IncidentImage> source) {
        if (source == null) {
            return;
        }
        for (IncidentReport.IncidentImage img : source) {
            // The limit is checked against the shared target list, so the cap of 3 applies across
            // all three source lists, not per list.
            if (target.size() >= 3) {
                return;
            }
            // Entries with a null or blank URL are skipped and do not count toward the cap.
            if (img.imageUrl != null && !img.imageUrl.trim().isEmpty()) {
                target.add(img);
            }
        }
    }

    /**
     * Downloads and decodes on a worker thread, then posts the bitmap to the main thread. Any
     * exception leaves the bitmap null, so the placeholder remains, and nothing is set once the
     * activity is finishing.
     */
    private void loadImageUrl(String url, ImageView imageView) {
        imageExecutor.execute(() -> {
            Bitmap bmp = null;
            try (InputStream in = new URL(url).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            Bitmap finalBmp = bmp;
            mainHandler.post(() -> {
                if (finalBmp != null && !isFinishing()) {
                    imageView.setImageBitmap(finalBmp);
                }
            });
        });
    }

    /**
     * The button is shown only when a case PDF URL exists. The click handler reads
     * report.casePdfUrl when clicked, so it opens the URL from the latest refreshed report.
     */
    private void renderCasePdf() {
        if (report.casePdfUrl == null || report.casePdfUrl.trim().isEmpty()) {
            btnCasePdf.setVisibility(View.GONE);
            return;
        }
        btnCasePdf.setVisibility(View.VISIBLE);
        btnCasePdf.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(report.casePdfUrl));
            startActivity(intent);
        });
    }

    /**
     * Starts with all action panels hidden, then shows at most one. Confirm needs status "Under
     * Review", no prior staff confirmation, and either no assignee or this user as assignee.
     * Resolve needs status "Verified". Status comparison ignores case, so "verified" also shows
     * resolve. When neither panel is shown, the no-action text appears.
     */
    private void renderActions() {
        layoutConfirm.setVisibility(View.GONE);
        layoutResolve.setVisibility(View.GONE);
        tvNoAction.setVisibility(View.GONE);

        boolean inReview = "Under Review".equalsIgnoreCase(report.serverStatus);
        boolean verified = "Verified".equalsIgnoreCase(report.serverStatus);

        boolean canConfirm = inReview && !report.staffFieldConfirmed
                && (!report.isAssigned || report.assignedToMe);
        if (canConfirm) {
            layoutConfirm.setVisibility(View.VISIBLE);
        }
        if (verified) {
            layoutResolve.setVisibility(View.VISIBLE);
        }

        if (layoutConfirm.getVisibility() != View.VISIBLE
                && layoutResolve.getVisibility() != View.VISIBLE) {
            tvNoAction.setVisibility(View.VISIBLE);
        }
    }

    private void renderNavigate() {
        // Before the detail JSON arrives, the button's visibility is left as the layout defines
        // it.
        if (btnNavigate == null || detailIncidentJson == null) {
            return;
        }
        // The button is shown only when the server supplies a non-empty maps_url.
        String mapsUrl = detailIncidentJson.optString("maps_url", "");
        btnNavigate.setVisibility(mapsUrl.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openNavigation() {
        if (detailIncidentJson == null) {
            return;
        }
        // Navigation is built from the raw detail JSON rather than the parsed report.
        AssignmentNotifier.openNavigation(this, detailIncidentJson);
    }

    /**
     * Rebuilds one checkbox per non-empty string in field_checklist, hiding the section when the
     * array is missing or empty.
     */
    private void renderChecklist() {
        if (layoutChecklist == null) {
            return;
        }
        layoutChecklist.removeAllViews();
        org.json.JSONArray items = detailIncidentJson != null
                ? detailIncidentJson.optJSONArray("field_checklist")
                : null;
        if (items == null || items.length() == 0) {
            layoutChecklist.setVisibility(View.GONE);
            return;
        }
        layoutChecklist.setVisibility(View.VISIBLE);
        for (int i = 0; i < items.length(); i++) {
            String label = items.optString(i, "");
            if (label.isEmpty()) {
                continue;
            }
            CheckBox box = new CheckBox(this);
            box.setText(label);
            box.setTextSize(13);
            Boolean checked = checklistState.get(label);
            // The saved tick is applied before the listener is attached, so restoring state does
            // not write back into checklistState.
            box.setChecked(checked != null && checked);
            // Labels enter the map only once toggled; untouched items are absent, not stored as
            // false.
            box.setOnCheckedChangeListener((btn, isChecked) -> checklistState.put(label, isChecked));
            layoutChecklist.addView(box);
        }
    }

    private void updateFieldPhotoHint() {
        btnTakePhoto.setText(getString(R.string.staff_take_field_photo_count,
                fieldPhotoFiles.size(), MAX_FIELD_PHOTOS));
    }

    /**
     * Opens the camera only below the photo cap and only with both CAMERA and fine location
     * granted, since a GPS fix is read after each shot. Otherwise it requests both, and
     * onRequestPermissionsResult calls back here once both are granted.
     */
    private void launchCamera() {
        if (fieldPhotoFiles.size() >= MAX_FIELD_PHOTOS) {
            Toast.makeText(this, R.string.staff_field_photo_max, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // The name includes the report id and the current millisecond, so successive shots
                // do not overwrite each other in the cache directory.
                fieldPhotoFile = new File(getCacheDir(),
                        "field_" + report.id + "_" + System.currentTimeMillis() + ".jpg");
                // The camera app writes into this content URI; the authority is the package name
                // plus ".fileprovider". Any failure here ends in the camera_error toast.
                Uri photoUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", fieldPhotoFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePhotoLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(this, R.string.camera_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST);
        }
    }

    /**
     * Takes the most accurate last known location across enabled providers, where a smaller
     * accuracy radius is better. No fresh fix is requested, so with no cached location the
     * previous coordinates stay. Exceptions, such as a revoked permission, are swallowed.
     */
    private void captureGps() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getAccuracy() < best.getAccuracy())) {
                    best = loc;
                }
            }
            if (best != null) {
                fieldLat = best.getLatitude();
                fieldLng = best.getLongitude();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks, in order: non-empty notes, at least one photo, and at least two ticked checklist
     * entries. For example, three items with two ticked passes. The first failing check toasts and
     * stops.
     */
    private void confirmField() {
        String notes = etFieldNotes.getText() != null
                ? etFieldNotes.getText().toString().trim()
                : "";
        if (notes.isEmpty()) {
            Toast.makeText(this, R.string.staff_field_notes_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fieldPhotoFiles.isEmpty()) {
            Toast.makeText(this, R.string.staff_field_photo_required, Toast.LENGTH_SHORT).show();
            return;
        }
        int checked = 0;
        // Counts every stored entry that is true, including labels from earlier renders.
        for (Boolean v : checklistState.values()) {
            if (Boolean.TRUE.equals(v)) {
                checked++;
            }
        }
        if (checked < 2) {
            Toast.makeText(this, R.string.staff_checklist_required, Toast.LENGTH_LONG).show();
            return;
        }

        // Sends each stored label with its tick as a JSON object string, so entries unticked after
        // being toggled go out as false.
        org.json.JSONObject checklistJson = new org.json.JSONObject();
        try {
            for (Map.Entry<String, Boolean> e : checklistState.entrySet()) {
                checklistJson.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignored) {
        }

        // Disabled to block repeat submissions while the upload runs; both callbacks re-enable it.
        btnConfirm.setEnabled(false);
        Toast.makeText(this, R.string.staff_ai_comparing, Toast.LENGTH_LONG).show();
        EirsApiClient.getInstance(this).staffConfirmInspection(
                report.id, notes, fieldPhotoFiles, checklistJson.toString(), fieldLat, fieldLng,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Prefers the server's own message and falls back to the generic success
                        // text.
                        String msg = data.optString("message",
                                getString(R.string.staff_action_success));
                        Toast.makeText(StaffIncidentDetailActivity.this, msg, Toast.LENGTH_LONG).show();
                        // RESULT_OK tells the caller the incident changed; the screen also
                        // refetches so the panels reflect the new status.
                        setResult(Activity.RESULT_OK);
                        refreshDetail();
                        btnConfirm.setEnabled(true);
                    }

                    @Override
                    public void onError(String message) {
                        btnConfirm.setEnabled(true);
                        Toast.makeText(StaffIncidentDetailActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the spinner category and notes with no validation, so empty notes are allowed. The
     * button is disabled until either callback runs.
     */
    private void resolveIncident() {
        String category = spinnerResolution.getSelectedItem() != null
                ? spinnerResolution.getSelectedItem().toString()
                : "Other";
        String notes = etResolutionNotes.getText() != null
                ? etResolutionNotes.getText().toString().trim()
                : "";
        btnResolve.setEnabled(false);
        EirsApiClient.getInstance(this).staffReportResolved(report.id, category, notes,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Toast.makeText(StaffIncidentDetailActivity.this,
                                R.string.staff_action_success, Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        refreshDetail();
                        btnResolve.setEnabled(true);
                    }

                    @Override
                    public void onError(String message) {
                        btnResolve.setEnabled(true);
                        Toast.makeText(StaffIncidentDetailActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(@androidx.annotation.NonNull android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can outlive this instance, so the capture target and the kept photos
        // are carried over a recreate.
        outState.putSerializable("fieldPhotoFile", fieldPhotoFile);
        // Stores a snapshot copy so the bundle holds a concrete serializable list independent of
        // later changes.
        outState.putSerializable("fieldPhotoFiles", new ArrayList<>(fieldPhotoFiles));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(@androidx.annotation.NonNull android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fieldPhotoFile = (File) savedInstanceState.getSerializable("fieldPhotoFile");
        // Appends to the list, which is empty in a freshly created instance, then refreshes the
        // button's count.
        List<File> kept = (List<File>) savedInstanceState.getSerializable("fieldPhotoFiles");
        if (kept != null) {
            fieldPhotoFiles.addAll(kept);
            updateFieldPhotoHint();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array means the request was interrupted, so nothing is retried.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0) {
            // launchCamera needs every requested permission; retrying otherwise would re-request forever
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            launchCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued downloads and interrupts running ones; a bitmap already posted
        // is still skipped through the isFinishing check.
        imageExecutor.shutdownNow();
    }
}
