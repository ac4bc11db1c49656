/*
 * Binds a list of job JSON objects to item_staff_job cards. setJobs copies the given list into the
 * adapter's own list and redraws every row. onBindViewHolder passes each job, with the current
 * listener, to ViewHolder.bind. bind fills in the title, a status/priority/distance line, the
 * address and the SLA label, and wires up the open and navigate buttons. The listener is read at
 * bind time, so it can be set before or after setJobs.
 */
package com.example.myapplication;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StaffJobAdapter extends RecyclerView.Adapter<StaffJobAdapter.ViewHolder> {

    /**
     * Callbacks for the two card buttons; both receive the raw job object.
     */
    public interface OnJobClickListener {
        void onOpen(JSONObject job);
        void onNavigate(JSONObject job);
    }

    /**
     * The adapter owns this list: the caller's items are copied in, so later changes to the
     * caller's list do not change what is shown.
     */
    private final List<JSONObject> jobs = new ArrayList<>();
    private OnJobClickListener listener;

    /**
     * A null list clears the adapter instead of failing, and notifyDataSetChanged rebinds every
     * row.
     */
    public void setJobs(List<JSONObject> items) {
        jobs.clear();
        if (items != null) {
            jobs.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Rows that are already bound keep the listener they were given until they are bound again.
     */
    public void setListener(OnJobClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_staff_job, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(jobs.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;
        private final TextView tvMeta;
        private final TextView tvAddress;
        private final TextView tvSla;
        private final View btnOpen;
        private final View btnNavigate;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvJobTitle);
            tvMeta = itemView.findViewById(R.id.tvJobMeta);
            tvAddress = itemView.findViewById(R.id.tvJobAddress);
            tvSla = itemView.findViewById(R.id.tvJobSla);
            btnOpen = itemView.findViewById(R.id.btnJobOpen);
            btnNavigate = itemView.findViewById(R.id.btnJobNavigate);
        }

        /**
         * Fills one card from a job object. Missing keys fall back to defaults, so a job with no
         * id or category gets a title built from 0 and an empty string.
         */
        void bind(final JSONObject job, final OnJobClickListener listener) {
            int id = job.optInt("id", 0);
            String category = job.optString("category", "");
            tvTitle.setText(itemView.getContext().getString(R.string.staff_job_card_title, id, category));

            // Uses the readable status_display and falls back to the raw status. For status
            // "Open", priority "High" and distance 2.345, the meta line is "Open · High · 2.3 km";
            // a missing priority or distance drops that part and its separator.
            String status = job.optString("status_display", job.optString("status", ""));
            String priority = job.optString("priority", "");
            StringBuilder meta = new StringBuilder(status);
            if (!priority.isEmpty()) {
                meta.append(" \u00b7 ").append(priority);
            }
            if (job.has("distance_km") && !job.isNull("distance_km")) {
                // String.format uses the default locale, so the decimal separator can be a comma.
                meta.append(" \u00b7 ").append(String.format("%.1f km", job.optDouble("distance_km")));
            }
            tvMeta.setText(meta.toString());

            // site_address wins over location_name. When both are missing or empty the line is
            // hidden, so a recycled card never shows the previous job's address.
            String address = job.optString("site_address", job.optString("location_name", ""));
            if (address.isEmpty()) {
                tvAddress.setVisibility(View.GONE);
            } else {
                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(address);
            }

            // There are three cases. An overdue job shows the server's label, or a default overdue
            // text, in the high-priority color. A job that is not overdue but has a label shows it
            // in the secondary color. Otherwise the line is hidden.
            if (job.optBoolean("sla_overdue", false)) {
                tvSla.setVisibility(View.VISIBLE);
                String label = job.optString("sla_status_label", "");
                tvSla.setText(label.isEmpty()
                        ? itemView.getContext().getString(R.string.staff_sla_overdue) : label);
                tvSla.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.priority_high_text));
            } else if (!job.optString("sla_status_label", "").isEmpty()) {
                tvSla.setVisibility(View.VISIBLE);
                tvSla.setText(job.optString("sla_status_label"));
                tvSla.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_secondary));
            } else {
                tvSla.setVisibility(View.GONE);
            }

            // The listener is captured at each bind; if none is set, Open does nothing.
            btnOpen.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onOpen(job);
                }
            });

            // Navigate is hidden when there is no maps_url. If a listener is set, navigation is
            // left to it; only without one does the button open the URL directly with ACTION_VIEW.
            final String mapsUrl = job.optString("maps_url", "");
            if (mapsUrl.isEmpty()) {
                btnNavigate.setVisibility(View.GONE);
            } else {
                btnNavigate.setVisibility(View.VISIBLE);
                btnNavigate.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onNavigate(job);
                    } else {
                        itemView.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl)));
                    }
                });
            }
        }
    }
}
