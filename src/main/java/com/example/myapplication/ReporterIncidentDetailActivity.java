/*
 * Shows one incident to a reporter. The id arrives as an intent extra, the detail is fetched
 * through EirsApiClient, and render fills the header, priority badge, location, workflow,
 * timeline, images, resolution and message sections. Views are looked up once in bindViews, which
 * must run before loadIncident because the callbacks write into those fields. Sending a message
 * posts it and then reloads the whole incident, so the new message appears through the normal
 * render path. Staff sessions and missing ids close the screen before anything loads.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ReporterIncidentDetailActivity extends BaseDrawerActivity {

    /**
     * Intent key for the incident id. It is read with a default of 0, which the screen treats as
     * missing.
     */
    public static final String EXTRA_INCIDENT_ID = "extra_incident_id";

    private int incidentId;
    private ProgressBar progressLoading;
    private View layoutContent;
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvPriority;
    private TextView tvDate;
    private TextView tvDescription;
    private TextView tvLocation;
    private View layoutResolution;
    private TextView tvResolution;
    private View layoutTimeline;
    private LinearLayout layoutTimelineEvents;
    private View layoutImages;
    private LinearLayout layoutImageGallery;
    private LinearLayout layoutWorkflowSteps;
    private LinearLayout layoutMessageList;
    private TextInputEditText etCaseMessage;
    private View btnSendMessage;

    /**
     * Builds the Intent that opens this screen for the given incident, storing the id under
     * EXTRA_INCIDENT_ID.
     */
    public static Intent intent(Context context, int incidentId) {
        Intent intent = new Intent(context, ReporterIncidentDetailActivity.class);
        intent.putExtra(EXTRA_INCIDENT_ID, incidentId);
        return intent;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_reporter_incident_detail;
    }

    @Override
    protected int getActiveNavId() {
        return R.id.navMyReports;
    }

    @Override
    protected int getToolbarTitleRes() {
        return R.string.detail_screen_title;
    }

    @Override
    protected void onContentReady() {
        // sessionManager is inherited; staff accounts are closed out of this reporter screen
        // without a message.
        if (sessionManager.isStaff()) {
            finish();
            return;
        }
        // Also kept in the field so sendMessage can post to, and reload, the same incident.
        int incidentId = getIntent().getIntExtra(EXTRA_INCIDENT_ID, 0);
        this.incidentId = incidentId;
        // 0 is what getIntExtra returns when the extra is absent; negative ids are rejected as
        // well.
        if (incidentId <= 0) {
            Toast.makeText(this, R.string.staff_report_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindViews();
        loadIncident(incidentId);
    }

    private void bindViews() {
        progressLoading = findViewById(R.id.progressLoading);
        layoutContent = findViewById(R.id.layoutContent);
        tvTitle = findViewById(R.id.tvDetailTitle);
        tvStatus = findViewById(R.id.tvDetailStatus);
        tvPriority = findViewById(R.id.tvDetailPriority);
        tvDate = findViewById(R.id.tvDetailDate);
        tvDescription = findViewById(R.id.tvDetailDescription);
        tvLocation = findViewById(R.id.tvDetailLocation);
        layoutResolution = findViewById(R.id.layoutResolution);
        tvResolution = findViewById(R.id.tvDetailResolution);
        layoutTimeline = findViewById(R.id.layoutTimeline);
        layoutTimelineEvents = findViewById(R.id.layoutTimelineEvents);
        layoutImages = findViewById(R.id.layoutImages);
        layoutImageGallery = findViewById(R.id.layoutImageGallery);
        layoutWorkflowSteps = findViewById(R.id.layoutWorkflowSteps);
        layoutMessageList = findViewById(R.id.layoutMessageList);
        etCaseMessage = findViewById(R.id.etCaseMessage);
        btnSendMessage = findViewById(R.id.btnSendMessage);
        // The send button is looked up defensively; without it, sendMessage is never wired.
        if (btnSendMessage != null) {
            btnSendMessage.setOnClickListener(v -> sendMessage());
        }
    }

    /**
     * Hides the content behind the spinner on every load, including reloads after a message is
     * sent. On failure the screen shows the error and closes rather than staying empty.
     */
    private void loadIncident(int incidentId) {
        progressLoading.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);

        EirsApiClient.getInstance(this).fetchIncidentDetail(incidentId,
                new EirsApiClient.ApiCallback<IncidentReport>() {
                    @Override
                    public void onSuccess(IncidentReport report) {
                        progressLoading.setVisibility(View.GONE);
                        layoutContent.setVisibility(View.VISIBLE);
                        render(report);
                    }

                    @Override
                    public void onError(String message) {
                        progressLoading.setVisibility(View.GONE);
                        Toast.makeText(ReporterIncidentDetailActivity.this, message, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
    }

    /**
     * Fields are overwritten in place, and each section method clears or hides its container
     * first. Calling render again after a reload therefore replaces the previous content rather
     * than appending to it.
     */
    private void render(IncidentReport report) {
        setTitle(getString(R.string.report_detail_title, report.id));
        // The header reads like "#12 · Water Pollution".
        tvTitle.setText("#" + report.id + " · " + report.category);
        tvDate.setText(report.date);
        tvStatus.setText(EirsLabels.statusDisplay(this, report));
        tvStatus.setBackgroundResource(EirsLabels.statusBadgeBackground(report.status));
        tvStatus.setTextColor(ContextCompat.getColor(this,
                EirsLabels.statusBadgeTextColor(report.status)));

        bindPriority(report);

        // A null description shows a dash instead of blank space.
        tvDescription.setText(report.description != null ? report.description : "—");
        tvLocation.setText(buildLocationText(report));

        renderWorkflow(report.workflowSteps);
        renderTimeline(report.timeline);
        renderImages(report.images);
        renderResolution(report);
        renderMessages(report.messages);
    }

    private void sendMessage() {
        if (etCaseMessage == null || etCaseMessage.getText() == null) {
            return;
        }
        String body = etCaseMessage.getText().toString().trim();
        if (body.isEmpty()) {
            Toast.makeText(this, R.string.detail_message_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the post is in flight to block duplicate sends; both callbacks enable it
        // again.
        btnSendMessage.setEnabled(false);

        EirsApiClient.getInstance(this).postIncidentMessage(incidentId, body,
                new EirsApiClient.ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        btnSendMessage.setEnabled(true);
                        // The input is cleared only on success, so a failed send keeps the typed
                        // text for another try.
                        etCaseMessage.setText("");
                        Toast.makeText(ReporterIncidentDetailActivity.this,
                                R.string.detail_message_sent, Toast.LENGTH_SHORT).show();
                        // Reloads instead of appending locally, so the message list is rebuilt
                        // from the fetched incident.
                        loadIncident(incidentId);
                    }

                    @Override
                    public void onError(String message) {
                        btnSendMessage.setEnabled(true);
                        Toast.makeText(ReporterIncidentDetailActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void renderMessages(List<IncidentReport.CaseMessage> messages) {
        // The message section may be absent from the layout; if so, messages are skipped.
        if (layoutMessageList == null) {
            return;
        }
        // Cleared first because every reload calls this again with the full list.
        layoutMessageList.removeAllViews();
        // Unlike the timeline and images, an empty message list keeps the section visible and
        // shows a placeholder line.
        if (messages == null || messages.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.detail_messages_empty);
            empty.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            empty.setTextSize(13f);
            layoutMessageList.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (IncidentReport.CaseMessage message : messages) {
            View row = inflater.inflate(R.layout.item_case_message, layoutMessageList, false);
            TextView tvMeta = row.findViewById(R.id.tvMessageMeta);
            TextView tvBody = row.findViewById(R.id.tvMessageBody);
            String when = message.displayAt != null && !message.displayAt.isEmpty() ? message.displayAt : "";
            String who = message.senderName != null ? message.senderName : "";
            // The meta line is "sender · time", or only the sender when the time is null or empty.
            // A null sender becomes an empty string.
            tvMeta.setText(when.isEmpty() ? who : who + " · " + when);
            tvBody.setText(message.body != null ? message.body : "");
            layoutMessageList.addView(row);
        }
    }

    private void bindPriority(IncidentReport report) {
        // Same mapping as the adapter's badge: HIGH and CRITICAL share the high style, and MEDIUM
        // and LOW share the medium one. ANALYZING, or any other value, clears the background and
        // mutes the text.
        switch (report.priority) {
            case HIGH:
            case CRITICAL:
                tvPriority.setText(report.priority == IncidentReport.Priority.CRITICAL
                        ? R.string.priority_critical
                        : R.string.priority_high);
                tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_high);
                tvPriority.setTextColor(ContextCompat.getColor(this, R.color.priority_high_text));
                break;
            case MEDIUM:
            case LOW:
                tvPriority.setText(report.priority == IncidentReport.Priority.LOW
                        ? R.string.priority_low
                        : R.string.priority_medium);
                tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_medium);
                tvPriority.setTextColor(ContextCompat.getColor(this, R.color.priority_medium_text));
                break;
            case ANALYZING:
            default:
                tvPriority.setText(R.string.priority_analyzing);
                tvPriority.setBackground(null);
                tvPriority.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
                break;
        }
    }

    /**
     * Joins the non-blank barangay, the non-blank location name and the coordinates, one per line,
     * trimming the text parts. Coordinates appear only when both are non-null, formatted with
     * Locale.US so the decimal separator is always a dot: 10.7 and 122.56 give "10.70000,
     * 122.56000". If nothing qualifies, the default location string is returned.
     */
    private String buildLocationText(IncidentReport report) {
        StringBuilder sb = new StringBuilder();
        if (report.barangay != null && !report.barangay.trim().isEmpty()) {
            sb.append(report.barangay.trim());
        }
        if (report.locationName != null && !report.locationName.trim().isEmpty()) {
            // A newline is added only between parts, never before the first one.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(report.locationName.trim());
        }
        if (report.latitude != null && report.longitude != null) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(String.format(Locale.US, "%.5f, %.5f",
                    report.latitude, report.longitude));
        }
        if (sb.length() == 0) {
            return getString(R.string.default_location_address);
        }
        return sb.toString();
    }

    /**
     * Each step gets one of three markers: done takes precedence over active, and a step that is
     * neither gets a muted hollow circle. A null or empty list leaves a muted placeholder instead
     * of hiding the section.
     */
    private void renderWorkflow(List<IncidentReport.WorkflowStep> steps) {
        layoutWorkflowSteps.removeAllViews();
        if (steps == null || steps.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.detail_workflow_empty);
            empty.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            layoutWorkflowSteps.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < steps.size(); i++) {
            IncidentReport.WorkflowStep step = steps.get(i);
            View row = inflater.inflate(R.layout.item_workflow_step, layoutWorkflowSteps, false);
            TextView tvLabel = row.findViewById(R.id.tvWorkflowLabel);
            TextView tvState = row.findViewById(R.id.tvWorkflowState);
            tvLabel.setText(step.label);
            if (step.done) {
                tvState.setText("✓");
                tvState.setTextColor(ContextCompat.getColor(this, R.color.app_primary_green));
                tvLabel.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            } else if (step.active) {
                tvState.setText("●");
                tvState.setTextColor(ContextCompat.getColor(this, R.color.stat_icon_orange));
                tvLabel.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            } else {
                tvState.setText("○");
                tvState.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
                tvLabel.setTextColor(ContextCompat.getColor(this, R.color.text_muted));
            }
            layoutWorkflowSteps.addView(row);
        }
    }

    private void renderTimeline(List<IncidentReport.TimelineEvent> events) {
        // Rows are removed before the visibility decision, so stale events never remain in a
        // hidden section.
        layoutTimelineEvents.removeAllViews();
        if (events == null || events.isEmpty()) {
            layoutTimeline.setVisibility(View.GONE);
            return;
        }
        layoutTimeline.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (IncidentReport.TimelineEvent event : events) {
            View row = inflater.inflate(R.layout.item_timeline_event, layoutTimelineEvents, false);
            TextView tvWhen = row.findViewById(R.id.tvTimelineWhen);
            TextView tvMessage = row.findViewById(R.id.tvTimelineMessage);
            tvWhen.setText(event.displayAt != null ? event.displayAt : "");
            tvMessage.setText(event.message != null ? event.message : "");
            layoutTimelineEvents.addView(row);
        }
    }

    private void renderImages(List<IncidentReport.IncidentImage> images) {
        layoutImageGallery.removeAllViews();
        if (images == null || images.isEmpty()) {
            layoutImages.setVisibility(View.GONE);
            return;
        }
        layoutImages.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (IncidentReport.IncidentImage image : images) {
            View row = inflater.inflate(R.layout.item_incident_image, layoutImageGallery, false);
            ImageView iv = row.findViewById(R.id.ivIncidentImage);
            TextView tvCaption = row.findViewById(R.id.tvImageCaption);
            // Captions that are null, empty or only whitespace are hidden rather than shown as an
            // empty text line.
            if (image.caption != null && !image.caption.trim().isEmpty()) {
                tvCaption.setText(image.caption);
                tvCaption.setVisibility(View.VISIBLE);
            } else {
                tvCaption.setVisibility(View.GONE);
            }
            ImageLoader.loadInto(iv, image.imageUrl);
            layoutImageGallery.addView(row);
        }
    }

    private void renderResolution(IncidentReport report) {
        // The section is shown when either the category or the notes is non-blank after trimming.
        boolean hasResolution = (report.resolutionCategory != null && !report.resolutionCategory.trim().isEmpty())
                || (report.resolutionNotes != null && !report.resolutionNotes.trim().isEmpty());
        if (!hasResolution) {
            layoutResolution.setVisibility(View.GONE);
            return;
        }
        layoutResolution.setVisibility(View.VISIBLE);
        StringBuilder sb = new StringBuilder();
        if (report.resolutionCategory != null && !report.resolutionCategory.trim().isEmpty()) {
            sb.append(report.resolutionCategory.trim());
        }
        if (report.resolutionNotes != null && !report.resolutionNotes.trim().isEmpty()) {
            // Category and notes are separated by a blank line, and only when both are present.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(report.resolutionNotes.trim());
        }
        tvResolution.setText(sb.toString());
    }
}
