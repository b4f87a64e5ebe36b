/*
 * Binds each AttendanceResponse to a row with the name, roll number, photo and a green or red
 * status dot. presentCount starts from the caller's value and changes only in setMode. A row tap
 * and setAllChecked both go through setMode, then showCount and a redraw. A tap changes nothing
 * unless canTakeAttendance is set.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.pojo.AttendanceResponse;
import com.rennonor.SchoolDiary.pojo.Child;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of a grade's attendance. A tap toggles a child between present (1) and absent (0) in the
 * shared AttendanceResponse objects, so the screen sends exactly what is shown.
 */
public class AttendanceGridAdapter extends ArrayAdapter<AttendanceResponse> {

    /**
     * Public and read at tap time, so it can be switched after the adapter is built.
     */
    public boolean canTakeAttendance;
    private final int layoutResourceId;
    private final List<AttendanceResponse> attendances;
    private final CheckBox ctMarkAll;
    private final TextView countView;
    private int presentCount;

    public AttendanceGridAdapter(Context context, int layoutResourceId, List<AttendanceResponse> attendances, CheckBox ctMarkAll, TextView countView, int presentCount, long loggedInUserId) {
        super(context, layoutResourceId, attendances);
        this.layoutResourceId = layoutResourceId;
        this.attendances = attendances;
        this.ctMarkAll = ctMarkAll;
        this.countView = countView;
        this.presentCount = presentCount;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        final AttendanceResponse attendance = attendances.get(position);
        Child child = attendance.getChild();
        ((TextView) convertView.findViewById(R.id.textItem)).setText(child.getFirstName() + (child.getLastName() != null ? " " + child.getLastName() : ""));
        ((TextView) convertView.findViewById(R.id.textRollNo)).setText(child.getRollNumber() != 0 ? String.valueOf(child.getRollNumber()) : "");
        ImageView profile = convertView.findViewById(R.id.imgProfile);
        // A null or empty URL shows the placeholder; otherwise Picasso loads the photo.
        if (child.getImageUrl() != null && !child.getImageUrl().isEmpty()) {
            Picasso.get().load(child.getImageUrl()).into(profile);
        } else {
            profile.setImageResource(R.drawable.no_profile_pic);
        }
        ImageView status = convertView.findViewById(R.id.imageStatus);
        // Present shows green and absent shows red.
        status.setColorFilter(isPresent(attendance) ? Color.parseColor("#9FE554") : Color.parseColor("#F40C0C"));
        // The listener is set on every bind, so a recycled row toggles the child now at this
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canTakeAttendance) {
                    // For example, presentCount 5 and an absent child: a tap makes the child
                    // present and the count 6.
                    setMode(attendance, !isPresent(attendance));
                    showCount();
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    /**
     * Marks every listed child present or absent and updates the count.
     */
    public void setAllChecked(boolean checked) {
        for (AttendanceResponse attendance : attendances) {
            setMode(attendance, checked);
        }
        showCount();
        notifyDataSetChanged();
    }

    private boolean isPresent(AttendanceResponse attendance) {
        String mode = attendance.getMode();
        // Modes "1", "2" and "3" count as present and anything else as absent. setMode only writes
        // 1 or 0. getMode must not be null.
        return mode.equals("1") || mode.equals("2") || mode.equals("3");
    }

    private void setMode(AttendanceResponse attendance, boolean present) {
        // The count moves only on a real change, so marking an already present child present
        // leaves the count alone.
        if (present != isPresent(attendance)) {
            presentCount += present ? 1 : -1;
        }
        attendance.setAttendance_Mode(present ? 1 : 0);
    }

    /**
     * Keeps the total after the slash as the screen set it, and checks mark-all once everyone is
     * present.
     */
    private void showCount() {
        String text = countView.getText().toString();
        // For example, "3/40" keeps "/40" as the total. Text without a slash uses the list size.
        String total = text.contains("/") ? text.substring(text.indexOf('/')) : "/" + attendances.size();
        countView.setText(presentCount + total);
        // Mark-all is only ever checked here, never unchecked when the count drops.
        if (presentCount == attendances.size() && !ctMarkAll.isChecked()) {
            ctMarkAll.setChecked(true);
        }
    }
}
