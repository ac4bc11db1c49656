/*
 * Binds NotificationItem entries to item_notification rows, styles unread rows with a bold
 * message, an unread background and a visible dot, and forwards row taps to an optional listener.
 * The adapter keeps the given list by reference, so changes to that list show only after the
 * matching notify call.
 */
package com.example.myapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface OnNotificationClickListener {
        void onNotificationClick(NotificationItem item);
    }

    private final List<NotificationItem> items;
    private final OnNotificationClickListener listener;

    /**
     * With no listener, taps on rows do nothing.
     */
    public NotificationAdapter(List<NotificationItem> items) {
        this(items, null);
    }

    public NotificationAdapter(List<NotificationItem> items, OnNotificationClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final View dot;
        private final TextView tvMessage;
        private final TextView tvTime;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            // notificationDot may be absent from the layout, so the dot is null-checked before
            // each use.
            dot = itemView.findViewById(R.id.notificationDot);
            tvMessage = itemView.findViewById(R.id.tvNotificationMessage);
            tvTime = itemView.findViewById(R.id.tvNotificationTime);
        }

        void bind(NotificationItem item, OnNotificationClickListener listener) {
            tvMessage.setText(item.message);
            tvTime.setText(item.timestamp);

            // Both branches set the background, typeface, colour and dot, because recycled rows
            // would otherwise keep the unread styling of an earlier item. INVISIBLE keeps the
            // dot's space, so the text stays aligned.
            if (item.isRead) {
                root.setBackgroundResource(R.drawable.bg_list_item_card);
                tvMessage.setTypeface(null, android.graphics.Typeface.NORMAL);
                tvMessage.setTextColor(ContextCompat.getColor(
                        itemView.getContext(), R.color.text_primary));
                if (dot != null) {
                    dot.setVisibility(View.INVISIBLE);
                }
            } else {
                root.setBackgroundResource(R.drawable.bg_notification_unread);
                tvMessage.setTypeface(null, android.graphics.Typeface.BOLD);
                tvMessage.setTextColor(ContextCompat.getColor(
                        itemView.getContext(), R.color.eirs_navy));
                if (dot != null) {
                    dot.setVisibility(View.VISIBLE);
                }
            }

            // The listener is set again on every bind and captures this item, so a recycled row
            // reports the item it shows now.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onNotificationClick(item);
                }
            });
        }
    }
}
