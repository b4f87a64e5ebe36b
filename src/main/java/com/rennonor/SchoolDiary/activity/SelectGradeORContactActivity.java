/*
 * Holds ids and names as parallel lists behind a multiple-choice list, which showRecipients
 * rebuilds whenever the event-type radio changes. Grades come from the local database; parents and
 * staff come from one contact fetch, whose result is cached in contacts and filtered by role. Next
 * gathers the ids at checked positions, requires at least one unless the type is school, and
 * starts CreateEventActivity with the dates, the type and the ids.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.v3.CreateEventActivity;
import com.rennonor.SchoolDiary.async.ContactHandlerTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Tag;

import java.util.ArrayList;

/**
 * Who a new event is for: the whole school, or chosen grades, parents or staff. Next opens
 * CreateEventActivity for "DATE" (to "END_DATE", if given), which answers the caller in this
 * screen's place.
 */
public class SelectGradeORContactActivity extends BaseActivity {

    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Parallel to names: row i of the list stands for ids.get(i).
     */
    private final ArrayList<Long> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * Null until the first contact fetch succeeds; after that the cache serves both parents and
     * staff without fetching again.
     */
    private ArrayList<MyContact> contacts;
    private ArrayAdapter<String> adapter;
    /**
     * The default; school shows an empty list and needs no selection.
     */
    private String eventType = "school";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_grade_or_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_grade_or_contact_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.recipientList);
        progressBar = findViewById(R.id.recipientProgress);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names);
        listView.setAdapter(adapter);
        ((RadioGroup) findViewById(R.id.eventTypeGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the three named ones maps to school.
                eventType = checkedId == R.id.typeGrade ? "grade" : checkedId == R.id.typeParent ? "parent"
                        : checkedId == R.id.typeStaff ? "staff" : "school";
                showRecipients();
            }
        });
    }

    private void showRecipients() {
        ids.clear();
        names.clear();
        // Checks are cleared because positions carry over: a check on row 2 of the grade list
        // would otherwise stay on row 2 of the staff list.
        listView.clearChoices();
        if (eventType.equals("grade")) {
            for (Grade grade : db.getAllGrades()) {
                ids.add(grade.getId());
                names.add(grade.getDisplayText());
            }
        } else if (!eventType.equals("school")) {
            // The first parent or staff choice shows the spinner and fetches contacts; the list
            // stays empty until contactListener calls back into this method with the cache filled.
            if (contacts == null) {
                progressBar.setVisibility(View.VISIBLE);
                new ContactHandlerTask.ContactFetch(contactListener, loggedInUserId).execute();
            } else {
                for (MyContact contact : contacts) {
                    // A role of "user" in any case counts as parent, any other non-null role
                    // counts as staff, and a null role is in neither list; for example "USER"
                    // appears under parent and "teacher" under staff.
                    if (contact.getRole() != null && contact.getRole().equalsIgnoreCase("user") == eventType.equals("parent")) {
                        ids.add(contact.getId());
                        names.add(contact.getFirstName() + (contact.getLastName() != null ? " " + contact.getLastName() : ""));
                    }
                }
            }
        }
        // Called on every path, so switching to school or to a type still loading shows an empty
        // list.
        adapter.notifyDataSetChanged();
    }

    private final CustomListener.ContactFetchListener contactListener = new CustomListener.ContactFetchListener() {
        @Override
        public void onSuccess(ArrayList<MyContact> contactList, ArrayList<Tag> tagList, long forUserId) {
            progressBar.setVisibility(View.GONE);
            contacts = contactList;
            // Rebuilds for whatever eventType is current when the answer arrives, so switching
            // type during the fetch still shows the right group.
            showRecipients();
        }

        @Override
        public void onError(String error, long forUserId) {
            // contacts stays null on error, so choosing parent or staff again tries the fetch
            // again.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(SelectGradeORContactActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_next_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_next_button) {
            // Positions that were never checked read as false from the SparseBooleanArray.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            ArrayList<Long> selected = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                if (checked.get(i)) {
                    selected.add(ids.get(i));
                }
            }
            // School is the only type allowed to go on with no selection.
            if (!eventType.equals("school") && selected.isEmpty()) {
                Toast.makeText(this, R.string.select_grade_or_contact_none, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Copied into a long[] because the ids are passed as a primitive array extra.
            long[] selectedIds = new long[selected.size()];
            for (int i = 0; i < selectedIds.length; i++) {
                selectedIds[i] = selected.get(i);
            }
            // Without "DATE" the current time is used; without "END_DATE" the end equals the
            // start, so a single DATE gives an event that starts and ends at the same instant.
            long date = getIntent().getLongExtra("DATE", System.currentTimeMillis());
            Intent intent = new Intent(this, CreateEventActivity.class);
            intent.putExtra("start_date", date);
            intent.putExtra("end_date", getIntent().getLongExtra("END_DATE", date));
            intent.putExtra("EVENT_TYPE", eventType);
            intent.putExtra("IDS", selectedIds);
            // FORWARD_RESULT hands this screen's result request on to CreateEventActivity, and
            // finishing right after removes this screen, so the event screen's result goes
            // straight back to the caller.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
        // Every menu item is reported as handled, including the next button when it stops for an
        // empty selection.
        return true;
    }
}
