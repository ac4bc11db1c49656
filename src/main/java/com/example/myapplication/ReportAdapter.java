/*
 * Displays incident reports as RecyclerView rows. The adapter inflates one item_report_row view
 * per holder, and binding copies a report's id, category, description and date into text views and
 * styles its status and priority badges. The report list is stored by reference, not copied, so
 * the adapter reads whatever the caller's list holds at bind time. A single click handler is set
 * on both the row and its tvView link, and it passes the bound report to the OnReportClickListener
 * if one was supplied.
 */
package com.example.myapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder> {

    /**
     * Callback that receives the report whose row or view link was tapped.
     */
    public interface OnReportClickListener {
        void onReportClick(IncidentReport report);
    }

    /**
     * Held by reference; the item count and positions come straight from this list.
     */
    private final List<IncidentReport> reports;
    /**
     * May be null, in which case clicks do nothing.
     */
    private final OnReportClickListener listener;

    public ReportAdapter(List<IncidentReport> reports, OnReportClickListener listener) {
        this.reports = reports;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(reports.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvReportId;
        private final TextView tvCategory;
        private final TextView tvDescription;
        private final TextView tvStatus;
        private final TextView tvPriority;
        private final TextView tvDate;
        private final TextView tvView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvReportId = itemView.findViewById(R.id.tvReportId);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvPriority = itemView.findViewById(R.id.tvPriority);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvView = itemView.findViewById(R.id.tvView);
        }

        /**
         * Runs on every bind, including when a recycled holder is reused, so every view is set
         * again here. The new click lambda captures this report and replaces the one left over
         * from the previous item.
         */
        void bind(IncidentReport report, OnReportClickListener listener) {
            // Shown with a leading hash, e.g. id 13 becomes "#13".
            tvReportId.setText("#" + report.id);
            tvCategory.setText(report.category);
            tvDescription.setText(report.description);
            tvDate.setText(report.date);

            bindStatus(report);
            bindPriority(report);

            View.OnClickListener click = v -> {
                if (listener != null) {
                    listener.onReportClick(report);
                }
            };
            tvView.setOnClickListener(click);
            itemView.setOnClickListener(click);
        }

        private void bindStatus(IncidentReport report) {
            tvStatus.setText(EirsLabels.statusDisplay(itemView.getContext(), report));
            tvStatus.setBackgroundResource(EirsLabels.statusBadgeBackground(report.status));
            tvStatus.setTextColor(itemView.getContext().getColor(EirsLabels.statusBadgeTextColor(report.status)));
        }

        private void bindPriority(IncidentReport report) {
            // Each branch sets text, background and text color, because a recycled holder still
            // carries the previous row's badge styling. HIGH and CRITICAL share the high badge and
            // differ only in label, and MEDIUM and LOW share the medium one.
            switch (report.priority) {
                case HIGH:
                case CRITICAL:
                    tvPriority.setText(report.priority == IncidentReport.Priority.CRITICAL
                            ? R.string.priority_critical
                            : R.string.priority_high);
                    tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_high);
                    tvPriority.setTextColor(itemView.getContext().getColor(R.color.priority_high_text));
                    break;
                case MEDIUM:
                case LOW:
                    tvPriority.setText(report.priority == IncidentReport.Priority.LOW
                            ? R.string.priority_low
                            : R.string.priority_medium);
                    tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_medium);
                    tvPriority.setTextColor(itemView.getContext().getColor(R.color.priority_medium_text));
                    break;
                case ANALYZING:
                default:
                    tvPriority.setText(R.string.priority_analyzing);
                    // The background is cleared so a badge from a high or medium row bound earlier
                    // does not linger on this row.
                    tvPriority.setBackground(null);
                    tvPriority.setTextColor(itemView.getContext().getColor(R.color.text_muted));
                    break;
            }
        }
    }
}
