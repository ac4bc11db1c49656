/*
 * Binds a list of IncidentReport objects to staff rows in a RecyclerView. The adapter keeps the
 * list it was given and reads it by position, so the caller must notify the adapter after changing
 * that list. Each ViewHolder looks up its views once. bind fills the text fields, status and
 * priority badges and the optional reporter and SLA lines. It then wires the action button and the
 * whole row to open StaffIncidentDetailActivity with the incident's id.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public class StaffIncidentAdapter extends RecyclerView.Adapter<StaffIncidentAdapter.ViewHolder> {

    public interface OnReloadListener {
        void onReload();
    }

    private final List<IncidentReport> reports;
    private final OnReloadListener reloadListener;

    public StaffIncidentAdapter(List<IncidentReport> reports, OnReloadListener reloadListener) {
        this.reports = reports;
        this.reloadListener = reloadListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies its layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_staff_incident_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(reports.get(position));
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvReportId;
        private final TextView tvCategory;
        private final TextView tvDescription;
        private final TextView tvStatus;
        private final TextView tvPriority;
        private final TextView tvDate;
        private final TextView tvReporter;
        private final TextView tvSlaLine;
        private final MaterialButton btnStaffAction;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are looked up once per holder rather than on every bind, since holders are
            // reused for other rows.
            tvReportId = itemView.findViewById(R.id.tvReportId);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvPriority = itemView.findViewById(R.id.tvPriority);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvReporter = itemView.findViewById(R.id.tvReporter);
            tvSlaLine = itemView.findViewById(R.id.tvSlaLine);
            btnStaffAction = itemView.findViewById(R.id.btnStaffAction);
        }

        void bind(IncidentReport report) {
            Context context = itemView.getContext();
            tvReportId.setText("#" + report.id);
            tvCategory.setText(report.category);
            tvDescription.setText(report.description);
            tvDate.setText(report.date);

            // The status text is built from the whole report, but the badge background and colour
            // depend only on report.status.
            tvStatus.setText(EirsLabels.statusDisplay(context, report));
            tvStatus.setBackgroundResource(EirsLabels.statusBadgeBackground(report.status));
            tvStatus.setTextColor(context.getColor(EirsLabels.statusBadgeTextColor(report.status)));

            // Visibility is set in both branches because a recycled holder may still show the
            // previous row's reporter line.
            if (report.reporterName != null && !report.reporterName.trim().isEmpty()) {
                tvReporter.setVisibility(View.VISIBLE);
                tvReporter.setText(context.getString(R.string.staff_reporter_line, report.reporterName));
            } else {
                tvReporter.setVisibility(View.GONE);
            }

            if (report.slaDueDisplay != null && !report.slaDueDisplay.trim().isEmpty()) {
                tvSlaLine.setVisibility(View.VISIBLE);
                String slaText = context.getString(R.string.staff_sla_label, report.slaDueDisplay);
                // Overdue appends a middle dot and the overdue text in the rejected-status colour.
                // The else branch restores the muted colour that a recycled row may have lost.
                if (report.slaOverdue) {
                    slaText += " \u00b7 " + context.getString(R.string.staff_sla_overdue);
                    tvSlaLine.setTextColor(
                            ContextCompat.getColor(context, R.color.status_rejected_text));
                } else {
                    tvSlaLine.setTextColor(
                            ContextCompat.getColor(context, R.color.text_muted));
                }
                tvSlaLine.setText(slaText);
            } else {
                tvSlaLine.setVisibility(View.GONE);
            }

            bindPriorityBadge(report);

            // The choice uses serverStatus, not the displayed status. The button shows only for
            // Under Review or Verified, in any letter case.
            boolean canAct = "Under Review".equalsIgnoreCase(report.serverStatus)
                    || "Verified".equalsIgnoreCase(report.serverStatus);

            btnStaffAction.setVisibility(canAct ? View.VISIBLE : View.GONE);
            btnStaffAction.setText(R.string.staff_open_details);
            // The same listener goes on the whole row, so a report whose button is hidden can
            // still be opened by tapping the row.
            View.OnClickListener openDetail = v -> openDetail(context, report);
            btnStaffAction.setOnClickListener(openDetail);
            itemView.setOnClickListener(openDetail);
        }

        private void openDetail(Context context, IncidentReport report) {
            Intent intent = new Intent(context, StaffIncidentDetailActivity.class);
            intent.putExtra(StaffIncidentDetailActivity.EXTRA_INCIDENT_ID, report.id);
            context.startActivity(intent);
        }

        private void bindPriorityBadge(IncidentReport report) {
            // report.priority must not be null, because a switch on a null enum throws
            // NullPointerException.
            switch (report.priority) {
                // HIGH and CRITICAL share the high badge style and differ only in text; MEDIUM and
                // LOW likewise share the medium style.
                case HIGH:
                case CRITICAL:
                    tvPriority.setText(report.priority == IncidentReport.Priority.CRITICAL
                            ? R.string.priority_critical
                            : R.string.priority_high);
                    tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_high);
                    tvPriority.setTextColor(itemView.getContext()
                            .getColor(R.color.priority_high_text));
                    break;
                case MEDIUM:
                case LOW:
                    tvPriority.setText(report.priority == IncidentReport.Priority.LOW
                            ? R.string.priority_low
                            : R.string.priority_medium);
                    tvPriority.setBackgroundResource(R.drawable.bg_badge_priority_medium);
                    tvPriority.setTextColor(itemView.getContext()
                            .getColor(R.color.priority_medium_text));
                    break;
                // Any other value shows the analyzing text, and setBackground(null) clears a badge
                // background left by a recycled row.
                default:
                    tvPriority.setText(R.string.priority_analyzing);
                    tvPriority.setBackground(null);
                    tvPriority.setTextColor(itemView.getContext().getColor(R.color.text_muted));
                    break;
            }
        }
    }
}
