/*
 * Lists the staff for the current day and lets the user set one attendance mark per member. Three
 * asynchronous sources feed the screen: attendance types cached in the user's preferences, a fresh
 * type list from the attendance service that replaces them, and the day's staff list from a
 * background task. Each source refreshes the adapter when it lands, and typeName labels rows from
 * whichever type list is loaded. Choosing a type posts it, and postListener then updates the local
 * member so the row shows the new mark without a reload.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.AttendanceTypeAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;

/**
 * Today's attendance of the school's staff. Tapping a member offers the attendance types and
 * posts the chosen one for that member.
 */
public class StaffAttendanceActivity extends BaseActivity {

    /**
     * Gson target for one staff element, with field names matching the JSON keys. attendanceTypeId
     * is boxed, so an absent key leaves it null and typeName falls back to mode.
     */
    static class StaffMember {
        long userId;
        String name;
        String mode;
        Long attendanceTypeId;
    }

    /**
     * Captured once at creation. The subtitle, the query date and every post use this same
     * instant, so a screen left open past midnight keeps the earlier day.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final List<StaffMember> staff = new ArrayList<>();
    /**
     * Replaced wholesale, first by the cache and then by the fetch. The type dialog shows and
     * indexes this one list.
     */
    private ArrayList<AttendanceTypesResponse> types = new ArrayList<>();
    private ArrayAdapter<StaffMember> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_attendance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.staff_attendance_title);
        toolbar.setSubtitle(new SimpleDateFormat("dd MMM yyyy").format(calendar.getTime()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cached list goes in before the network call so that rows can be labelled without
        // waiting for the fetch.
        ArrayList<AttendanceTypesResponse> cached = UserPreferenceManager.Companion.forUser(loggedInUserId, this).getAttendanceTypesData();
        if (cached != null) {
            types = cached;
        }
        // The Kotlin callback expects Unit, which is why the lambda returns Unit.INSTANCE.
        appRennonor.getDataTasksComponent().getAttendanceServiceTask().getAttendanceTypes(loggedInUserId, fetched -> {
            types = fetched;
            adapter.notifyDataSetChanged();
            return Unit.INSTANCE;
        });

        ListView listView = findViewById(R.id.staffList);
        listView.setEmptyView(findViewById(R.id.staffEmpty));
        adapter = new ArrayAdapter<StaffMember>(this, android.R.layout.simple_list_item_2, android.R.id.text1, staff) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                StaffMember member = staff.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(member.name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(typeName(member));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseType(staff.get(position));
            }
        });
        // Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded, so month index 2
        // and day 5 give year-3-5.
        TaskExecutor.execute(new AttendanceTask.GetStaffAttendance(staffListener, calendar.get(Calendar.YEAR) + "-"
                + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH), loggedInUserId));
    }

    /**
     * Matches by type id when the member has one, otherwise by attendance mode. The first match
     * wins, and a member with no match gets the not-marked label.
     */
    private String typeName(StaffMember member) {
        for (AttendanceTypesResponse type : types) {
            if (member.attendanceTypeId != null ? member.attendanceTypeId == type.getId() : type.getAttendanceMode().equals(member.mode)) {
                return type.getAttendanceType();
            }
        }
        return getString(R.string.staff_attendance_not_marked);
    }

    /**
     * The dialog adapter is built from types and the click indexes types with which, so a position
     * always names the type that was shown.
     */
    private void chooseType(final StaffMember member) {
        new AlertDialog.Builder(this)
                .setTitle(member.name)
                .setAdapter(new AttendanceTypeAdapter(this, types), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AttendanceTypesResponse type = types.get(which);
                        TaskExecutor.execute(new AttendanceTask.PostStaffAttendance(StaffAttendanceActivity.this, postListener,
                                member.userId, type.getAttendanceMode(), calendar, type.getId(), loggedInUserId));
                    }
                }).show();
    }

    /**
     * The staff and their marks for the day: [{"userId":L,"name":S,"mode":S,"attendanceTypeId":L}].
     */
    private final CustomListener.ResponseListener staffListener = new CustomListener.ResponseListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            List<StaffMember> members = new Gson().fromJson(response, new TypeToken<List<StaffMember>>() {
            }.getType());
            // Clears first so each reply replaces the list rather than appending to it.
            staff.clear();
            if (members != null) {
                staff.addAll(members);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error, long forUserId) {
            Toast.makeText(StaffAttendanceActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    private final CustomListener.SingleStaffAttendancePostListener postListener = new CustomListener.SingleStaffAttendancePostListener() {
        @Override
        public void onSuccess(String response, Long userId, String mode) {
            // Every member with that userId gets the new mode. The type id is cleared, so the
            // label now comes from the first type with that mode.
            for (StaffMember member : staff) {
                if (member.userId == userId) {
                    member.mode = mode;
                    member.attendanceTypeId = null;
                }
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(StaffAttendanceActivity.this, R.string.attendance_saved, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(StaffAttendanceActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
