/*
 * Binds grouped notifications into inbox cards, one card per report plus one for notifications
 * without a report. Each bind fills the title and status badge, builds a numbered workflow list,
 * and lists up to four messages with a summary line for the rest. Rows are added to the card's
 * linear layouts at bind time, so each bind clears the rows from the last one first. Taps go to
 * the activity's callback, which only report cards trigger.
 */
package com.example.myapplication;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NotificationGroupAdapter
        extends RecyclerView.Adapter<NotificationGroupAdapter.ViewHolder> {

    /**
     * Callback for a tapped report card; bind never calls it for the general group.
     */
    public interface OnGroupClickListener {
        void onGroupClick(NotificationReportGroup group);
    }

    /**
     * Cap on message rows per card; any messages past it are counted into one "more updates" line
     * instead.
     */
    private static final int MAX_MESSAGES = 4;

    private final List<NotificationReportGroup> groups;
    private final OnGroupClickListener listener;

    /**
     * Keeps the given list as is; item count and binding read it directly, so the activity shows
     * new data by creating a new adapter.
     */
    public NotificationGroupAdapter(List<NotificationReportGroup> groups,
                                    OnGroupClickListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_notification_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(groups.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Looks up each card's child views once when it is inflated, so bind only sets content and
     * visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvReportTitle;
        private final TextView tvReportStatus;
        private final TextView tvWorkflowHeading;
        private final LinearLayout layoutWorkflowSteps;
        private final LinearLayout layoutMessages;
        private final TextView tvViewReport;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvReportTitle     = itemView.findViewById(R.id.tvReportTitle);
            tvReportStatus    = itemView.findViewById(R.id.tvReportStatus);
            tvWorkflowHeading = itemView.findViewById(R.id.tvWorkflowHeading);
            layoutWorkflowSteps = itemView.findViewById(R.id.layoutWorkflowSteps);
            layoutMessages    = itemView.findViewById(R.id.layoutMessages);
            tvViewReport      = itemView.findViewById(R.id.tvViewReport);
        }

        void bind(NotificationReportGroup group, OnGroupClickListener listener) {
            // A general group has no report: its title comes from a fixed string, and the badge,
            // workflow and view-report link are hidden.
            if (group.isGeneral()) {
                tvReportTitle.setText(
                        itemView.getContext().getString(R.string.notification_general_heading));
                tvReportStatus.setVisibility(View.GONE);
                tvWorkflowHeading.setVisibility(View.GONE);
                layoutWorkflowSteps.setVisibility(View.GONE);
                tvViewReport.setVisibility(View.GONE);
            } else {
                String title = itemView.getContext().getString(
                        R.string.notification_report_title,
                        group.incidentId,
                        group.category);
                tvReportTitle.setText(title);

                // Visibility is reset on purpose, since a recycled holder that last showed the
                // general group still has these views hidden.
                tvReportStatus.setVisibility(View.VISIBLE);
                // The server's display text wins; when it is null or empty the label is derived
                // from the status enum.
                String statusText = group.statusDisplay != null && !group.statusDisplay.isEmpty()
                        ? group.statusDisplay
                        : EirsLabels.statusDisplay(itemView.getContext(), group.status);
                tvReportStatus.setText(statusText);
                tvReportStatus.setBackgroundResource(
                        EirsLabels.statusBadgeBackground(group.status));
                tvReportStatus.setTextColor(ContextCompat.getColor(itemView.getContext(),
                        EirsLabels.statusBadgeTextColor(group.status)));

                tvWorkflowHeading.setVisibility(View.VISIBLE);
                layoutWorkflowSteps.setVisibility(View.VISIBLE);
                bindWorkflow(group.workflowSteps);
                tvViewReport.setVisibility(View.VISIBLE);
            }

            // Messages render for both kinds of group, after the branch.
            bindMessages(group);

            // The group's hasUnread turns the card background to the unread style if even one
            // message is unread.
            itemView.setBackgroundResource(group.hasUnread
                    ? R.drawable.bg_notification_unread
                    : R.drawable.bg_list_item_card);

            // The same listener goes on the card and the view-report link; for the general group
            // it is still attached but does nothing.
            View.OnClickListener open = v -> {
                if (listener != null && !group.isGeneral()) {
                    listener.onGroupClick(group);
                }
            };
            itemView.setOnClickListener(open);
            tvViewReport.setOnClickListener(open);
        }

        /**
         * Rebuilds the step rows on every bind, or shows one muted placeholder line when there are
         * no steps.
         */
        private void bindWorkflow(List<IncidentReport.WorkflowStep> steps) {
            // Cleared first, or a recycled card would keep the previous report's steps and stack
            // new ones under them.
            layoutWorkflowSteps.removeAllViews();
            if (steps == null || steps.isEmpty()) {
                TextView empty = new TextView(itemView.getContext());
                empty.setText(R.string.detail_workflow_empty);
                empty.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_muted));
                empty.setTextSize(12f);
                layoutWorkflowSteps.addView(empty);
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            for (int i = 0; i < steps.size(); i++) {
                IncidentReport.WorkflowStep step = steps.get(i);
                View row = inflater.inflate(R.layout.item_notification_workflow_step,
                        layoutWorkflowSteps, false);

                TextView tvNumber = row.findViewById(R.id.tvStepNumber);
                TextView tvLabel = row.findViewById(R.id.tvStepLabel);
                View connector = row.findViewById(R.id.viewStepConnector);

                // Steps are numbered from one: the first list entry shows "1".
                tvNumber.setText(String.valueOf(i + 1));
                tvLabel.setText(step.label);
                styleStep(tvNumber, tvLabel, step);

                // No connector under the last row: with 4 steps, rows 1 to 3 show one and row 4
                // hides it.
                connector.setVisibility(i < steps.size() - 1 ? View.VISIBLE : View.GONE);
                // Done is tested before active, so a step flagged as both gets the done colour.
                if (step.done) {
                    connector.setBackgroundColor(ContextCompat.getColor(
                            itemView.getContext(), R.color.app_primary_green));
                } else if (step.active) {
                    connector.setBackgroundColor(ContextCompat.getColor(
                            itemView.getContext(), R.color.stat_icon_orange));
                } else {
                    connector.setBackgroundColor(ContextCompat.getColor(
                            itemView.getContext(), R.color.divider));
                }
                layoutWorkflowSteps.addView(row);
            }
        }

        /**
         * Styles one step's number circle and label in three states checked in the order done,
         * active, pending. A step that is both done and active, such as the last step of the
         * rejected workflow, takes the done style.
         */
        private void styleStep(TextView tvNumber, TextView tvLabel,
                               IncidentReport.WorkflowStep step) {
            int green = ContextCompat.getColor(itemView.getContext(), R.color.app_primary_green);
            int greenDark = ContextCompat.getColor(itemView.getContext(),
                    R.color.app_primary_green_dark);
            int muted = ContextCompat.getColor(itemView.getContext(), R.color.text_muted);
            int navy = ContextCompat.getColor(itemView.getContext(), R.color.eirs_navy);
            int white = ContextCompat.getColor(itemView.getContext(), R.color.white);

            // A new drawable per step, so rows never share one background whose colour a later
            // step would change.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);

            if (step.done) {
                circle.setColor(0xFFD1FAE5);
                circle.setStroke(2, green);
                tvNumber.setTextColor(greenDark);
                tvLabel.setTextColor(greenDark);
                tvLabel.setTypeface(null, Typeface.NORMAL);
            } else if (step.active) {
                circle.setColor(greenDark);
                tvNumber.setTextColor(white);
                tvLabel.setTextColor(navy);
                tvLabel.setTypeface(null, Typeface.BOLD);
            } else {
                circle.setColor(0xFFF1F5F9);
                circle.setStroke(2, muted);
                tvNumber.setTextColor(muted);
                tvLabel.setTextColor(muted);
                tvLabel.setTypeface(null, Typeface.NORMAL);
            }
            tvNumber.setBackground(circle);
        }

        /**
         * Shows the group's first MAX_MESSAGES notifications in list order, which the helper sorts
         * newest first. With 6 notifications, 4 rows are added and the "more" line reports 2.
         */
        private void bindMessages(NotificationReportGroup group) {
            layoutMessages.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            int max = Math.min(group.notifications.size(), MAX_MESSAGES);
            for (int i = 0; i < max; i++) {
                NotificationItem item = group.notifications.get(i);
                View row = inflater.inflate(R.layout.item_notification_group_message,
                        layoutMessages, false);
                TextView tvMessage = row.findViewById(R.id.tvNotificationMessage);
                TextView tvTime = row.findViewById(R.id.tvNotificationTime);
                View dot = row.findViewById(R.id.notificationDot);

                tvMessage.setText(item.message);
                tvTime.setText(item.timestamp);
                // Read messages use a normal font with the dot kept in layout but invisible;
                // unread ones are bold with the dot shown.
                if (item.isRead) {
                    tvMessage.setTypeface(null, Typeface.NORMAL);
                    // Rows whose layout lacks a dot view just skip the dot.
                    if (dot != null) {
                        dot.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tvMessage.setTypeface(null, Typeface.BOLD);
                    if (dot != null) {
                        dot.setVisibility(View.VISIBLE);
                    }
                }
                layoutMessages.addView(row);
            }

            // Only added when messages were left out; remaining is total minus the cap.
            if (group.notifications.size() > MAX_MESSAGES) {
                TextView more = new TextView(itemView.getContext());
                int remaining = group.notifications.size() - MAX_MESSAGES;
                more.setText(itemView.getContext().getString(
                        R.string.notification_more_updates, remaining));
                more.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_muted));
                more.setTextSize(11f);
                more.setPadding(0, 4, 0, 0);
                layoutMessages.addView(more);
            }
        }
    }
}
