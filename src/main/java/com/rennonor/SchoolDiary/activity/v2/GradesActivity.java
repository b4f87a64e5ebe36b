/*
 * Fills one shared row list from the local database, either with grades or with the logged-in
 * user's children, and starts the next screen for the tapped row. The target screen depends on the
 * "tag_ids" mode. Only in staff attendance mode, a background count request runs and its listener
 * fills counts and refreshes the adapter. Grade rows therefore start with a blank second line and
 * gain "present of total" text once the reply arrives. The open method maps row type plus mode to
 * an Intent and passes the grade or child as an extra.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.v3.PeriodListActivity;
import com.rennonor.SchoolDiary.activity.v3.VendorListActivity;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Grade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * First step of the attendance, daycare and store rows of Home ("tag_ids" attendance, daycare,
 * Store, StoreLink with "vendorId"). Staff choose a grade, with today's attendance counts in
 * attendance; parents and the store choose one of the user's children.
 */
public class GradesActivity extends BaseActivity {

    /**
     * Gson target for one element of the count reply. Gson binds fields by name, so these must
     * stay gradeId, present and total to match the JSON keys.
     */
    static class GradeCount {
        long gradeId;
        int present;
        int total;
    }

    /**
     * Compared case-sensitively with "daycare", "attendance", "Store" and "StoreLink". A null or
     * unknown value falls through to the default branches of onCreate and open.
     */
    private String mode;
    /**
     * Holds either Grade or Child objects, never a mix, because onCreate fills it from a single
     * source. The adapter, getView and the click handler all index this same list, so positions
     * line up.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Keyed by grade id and empty until countListener runs. A grade missing from the reply simply
     * has no entry, and its row shows no count.
     */
    private final HashMap<Long, GradeCount> counts = new HashMap<>();
    private ArrayAdapter<Object> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grades);
        mode = getIntent().getStringExtra("tag_ids");
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Any mode other than daycare or attendance, including a missing extra, gets the store
        // title.
        toolbar.setTitle("daycare".equals(mode) ? getString(R.string.grades_daycare)
                : "attendance".equals(mode) ? getString(R.string.grades_attendance) : getString(R.string.store));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The role "user" marks a parent in any letter case. Store and StoreLink list children
        // even for staff, because the mode check comes first.
        boolean isParent = UserPreferenceManager.Companion.forUser(loggedInUserId, this).getUserRole().equalsIgnoreCase("user");
        if ("Store".equals(mode) || "StoreLink".equals(mode) || isParent) {
            rows.addAll(db.getChildrenByParent(loggedInUserId));
        } else {
            rows.addAll(db.getAllGrades());
            if ("attendance".equals(mode)) {
                // Counts arrive asynchronously. Until countListener fills the map, grade rows show
                // an empty detail line.
                TaskExecutor.execute(new AttendanceTask.GetGradesAttendanceCount(countListener, loggedInUserId));
            }
        }
        ListView listView = findViewById(R.id.gradesList);
        // The empty view appears whenever rows has nothing, for example a parent with no linked
        // children.
        listView.setEmptyView(findViewById(R.id.gradesEmpty));
        // simple_list_item_2 with text1 as the base field would show toString. getView therefore
        // overwrites both text views for every row, recycled rows included.
        adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Object item = rows.get(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView detail = row.findViewById(android.R.id.text2);
                if (item instanceof Grade) {
                    Grade grade = (Grade) item;
                    title.setText(grade.getDisplayText());
                    GradeCount count = counts.get(grade.getId());
                    // Grade id 7 with present 18 and total 20 gets the formatted string with 18
                    // and 20. A grade with no entry gets "", which also clears text left over in a
                    // recycled row.
                    detail.setText(count != null ? getString(R.string.grades_present_count, count.present, count.total) : "");
                } else {
                    Child child = (Child) item;
                    // A null last name yields just the first name. Otherwise first and last name
                    // are joined with one space.
                    title.setText(child.getFirstName() + (child.getLastName() != null ? " " + child.getLastName() : ""));
                    detail.setText(child.getGrade() != null ? child.getGrade().getDisplayText() : "");
                }
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(rows.get(position));
            }
        });
    }

    /**
     * Grade rows go to the daycare child list or to the period list stamped with the current time.
     * Child rows go to store loading, the vendor list, daycare or today's calendar. The Child
     * casts hold because rows only ever contains the two types.
     */
    private void open(Object item) {
        Intent intent;
        if (item instanceof Grade) {
            if ("daycare".equals(mode)) {
                intent = new Intent(this, DayCareGradeChildActivity.class);
            } else {
                intent = new Intent(this, PeriodListActivity.class);
                intent.putExtra("DateIntent", System.currentTimeMillis());
            }
            intent.putExtra("grade_details", (Grade) item);
        } else if ("Store".equals(mode)) {
            intent = new Intent(this, StoreLoadingActivity.class);
            intent.putExtra("child_details", (Child) item);
        } else if ("StoreLink".equals(mode)) {
            intent = new Intent(this, VendorListActivity.class);
            intent.putExtra("child_details", (Child) item);
            intent.putExtra("FROM", "STORE_LINK");
            // Forwards the vendor id this screen was opened with, or 0 when that extra is absent.
            intent.putExtra("vendorId", getIntent().getLongExtra("vendorId", 0));
        } else if ("daycare".equals(mode)) {
            intent = new Intent(this, DayCareGradeChildActivity.class);
        } else {
            intent = new Intent(this, CalendarActivity.class);
            intent.putExtra("child_details", (Child) item);
            intent.putExtra("ISTODAY", true);
            intent.putExtra("isGrade", false);
        }
        startActivity(intent);
    }

    /**
     * Today's counts per grade: [{"gradeId":L,"present":I,"total":I}].
     */
    private final CustomListener.ResponseListener countListener = new CustomListener.ResponseListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            // Gson returns null for an empty reply, which the check below skips without touching
            // the list.
            List<GradeCount> list = new Gson().fromJson(response, new TypeToken<List<GradeCount>>() {
            }.getType());
            if (list != null) {
                for (GradeCount count : list) {
                    // A later element with the same gradeId replaces the earlier one in the map.
                    counts.put(count.gradeId, count);
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String error, long forUserId) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }
}
