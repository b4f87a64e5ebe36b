/*
 * Binds agenda entries from the list given at construction into rows showing date, weekday and
 * description. Tapping the date cell starts EventsListActivity with the entry's dateTime converted
 * to a long under "DateIntent". The title line combines the event type with optional holiday and
 * pending-approval suffixes.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v2.EventsListActivity;
import com.rennonor.SchoolDiary.pojo.AgendaModel;
import com.rennonor.SchoolDiary.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * One row per event of the month: the day, the description, and the event kind with holiday and
 * approval status. Tapping the day opens that day's events.
 */
public class EventsAgendaAdapter extends ArrayAdapter<AgendaModel> {

    private final int layoutResourceId;
    private final ArrayList<AgendaModel> list;

    public EventsAgendaAdapter(Context context, int layoutResourceId, ArrayList<AgendaModel> list, long loggedInUserId) {
        super(context, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        // The date listener is set on every bind so that a recycled row opens the date of the
        // entry it now shows.
        final AgendaModel agenda = list.get(position);
        convertView.findViewById(R.id.txtDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(getContext(), EventsListActivity.class)
                        .putExtra("DateIntent", DateUtils.getDateFromString(agenda.getDateTime()).getTime()));
            }
        });
        ((TextView) convertView.findViewById(R.id.txtDate)).setText(agenda.getDate());
        ((TextView) convertView.findViewById(R.id.txtDay)).setText(agenda.getDateTime() != null
                ? new SimpleDateFormat("EEE").format(DateUtils.getDateFromString(agenda.getDateTime())) : agenda.getMonth());
        ((TextView) convertView.findViewById(R.id.textDescription)).setText(agenda.getEventDescription());
        // "staff_event" is displayed as "StaffEvent" and other types as received. The suffixes are
        // added in order, so a holiday that is pending approval reads "<type> - <holiday text> -
        // <pending text>".
        String type = agenda.getEventType().equals("staff_event") ? "StaffEvent" : agenda.getEventType();
        if (agenda.isHoliday()) {
            type = type + " - " + getContext().getString(R.string.agenda_holiday);
        }
        // The comparison ignores case and starts from the constant, so a null status adds no
        // suffix.
        if ("pendingApproval".equalsIgnoreCase(agenda.getEventStatus())) {
            type = type + " - " + getContext().getString(R.string.pending_for_approval);
        }
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(type);
        return convertView;
    }
}
