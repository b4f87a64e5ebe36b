/*
 * Lists who an event is for by parsing the same JSON twice, once as a grade event and once as a
 * parent event. It shows the names each shape yields in one plain list, grade display texts first
 * and then contact names. The event's description, when present, becomes the toolbar subtitle.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.pojo.EventDetails;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.pojo.MyContact;

import java.util.ArrayList;

/**
 * Who an event is for: the grades of a grade event, or the parents or staff of the others.
 * "OBJECT" is the event as JSON and "TITLE" names the list.
 */
public class EventDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("TITLE"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "OBJECT" holds the event as JSON, and both parses below read this same string.
        String json = getIntent().getStringExtra("OBJECT");
        ArrayList<String> names = new ArrayList<>();
        // Gson ignores fields a class does not declare, so one code path reads either kind of
        // event. A list the JSON lacks stays null and is skipped.
        EventDetails.GradeEvent gradeEvent = new Gson().fromJson(json, EventDetails.GradeEvent.class);
        if (gradeEvent.getGrades() != null) {
            for (Grade grade : gradeEvent.getGrades()) {
                names.add(grade.getDisplayText());
            }
        }
        // Contact names are appended after any grade names, in the JSON's order.
        EventDetails.ParentEvent parentEvent = new Gson().fromJson(json, EventDetails.ParentEvent.class);
        if (parentEvent.getParents() != null) {
            for (MyContact contact : parentEvent.getParents()) {
                // A null last name is left out, so the name shows as the first name alone with no
                // trailing space.
                names.add(contact.getFirstName() + (contact.getLastName() != null ? " " + contact.getLastName() : ""));
            }
        }
        // The description is read from the grade-event parse whatever kind the event is.
        if (gradeEvent.getDescription() != null) {
            toolbar.setSubtitle(gradeEvent.getDescription());
        }
        ListView listView = findViewById(R.id.eventDetailList);
        // With no names, the empty view shows in place of the list.
        listView.setEmptyView(findViewById(R.id.eventDetailEmpty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled; only home does anything.
        return true;
    }
}
