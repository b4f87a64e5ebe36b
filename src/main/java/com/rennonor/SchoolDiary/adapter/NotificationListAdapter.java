/*
 * Turns each notification in the caller's list into a row showing its text and a wall-style
 * display time. Every row is inflated from one layout; the holder finds its two text views once,
 * and each bind refills them from the list entry at that position.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.Notifications;
import com.rennonor.SchoolDiary.util.DateUtils;

import java.util.List;

/**
 * One row per notification: its text and when it arrived. The list is the caller's, so rows the
 * caller appends show after notifyDataSetChanged.
 */
public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {
    private Context context;
    private List<Notifications> notifications;
    private long loggedInUserId;

    public NotificationListAdapter(Context context, List<Notifications> notifications, long loggedInUserId) {
        this.context = context;
        this.notifications = notifications;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent without attaching it, so the RecyclerView adds it
        // itself and the row still gets the parent's layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_list_adapter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notifications notification = notifications.get(position);
        holder.text.setText(notification.getText());
        // Uses the same time formatter as the wall, so notification times and message times are
        // shown alike.
        holder.time.setText(DateUtils.getWallDisplayTime(context, notification.getTimestamp()));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView time;

        /**
         * Both views are found once per holder, so binding a recycled row only sets text.
         */
        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.notificationText);
            time = view.findViewById(R.id.notificationTime);
        }
    }
}
