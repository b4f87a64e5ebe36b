/*
 * One screen class serves every level of the drill-down, and the extras it was launched with
 * choose the level. With child_details it loads that child's observations from the server. With
 * grade_details it lists the grade's children from the local database; a user-role account lists
 * its own children, and anyone else sees all grades. Rows hold Grade, Child or observation
 * JsonObject values, and getView and open branch on the runtime type. Tapping a grade or child
 * opens the next level or the feature screen for tag_ids. Tapping an observation offers complete
 * or delete, applied on screen at once.
 */
package com.rennonor.SchoolDiary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.v2.ExamReportListActivity;
import com.rennonor.SchoolDiary.activity.v2.FeesActivity;
import com.rennonor.SchoolDiary.activity.v2.GrowthListActivity;
import com.rennonor.SchoolDiary.activity.v2.VaccinationListActivity;
import com.rennonor.SchoolDiary.async.ObservationTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.tasks.IObservationsTaskKt;

import java.util.ArrayList;
import java.util.List;

/**
 * Grade, then child, for Home's exam report, time table, EYFS, fees and health rows ("tag_ids"
 * exam_report, time_table, eyfs, fees, healthRecords, growth). Parents start from their own
 * children. Each level is one launch of this screen: "grade_details" lists the grade's children,
 * and in eyfs "child_details" lists the child's observations, which can be completed or deleted.
 */
public class GradesSectionActivity extends BaseActivity {

    /**
     * The tag_ids value. It is passed on unchanged to each deeper level, so the whole chain stays
     * on one feature.
     */
    private String mode;
    private Child child;
    /**
     * Holds mixed types; every reader checks with instanceof and treats anything that is not a
     * Grade or Child as an observation JsonObject.
     */
    private final List<Object> rows = new ArrayList<>();
    private ArrayAdapter<Object> adapter;
    /**
     * Set only when a child is shown, the one level where observation options can appear.
     */
    private IObservationsTaskKt observationsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grades_section);
        mode = getIntent().getStringExtra("tag_ids");
        Grade grade = (Grade) getIntent().getSerializableExtra("grade_details");
        child = (Child) getIntent().getSerializableExtra("child_details");
        Toolbar toolbar = findViewById(R.id.toolbar);
        // tag_ids is required, because title() switches on mode and a switch on a null String
        // throws.
        toolbar.setTitle(title());
        if (grade != null) {
            toolbar.setSubtitle(grade.getDisplayText());
        } else if (child != null) {
            toolbar.setSubtitle(name(child));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.gradesSectionList);
        listView.setEmptyView(findViewById(R.id.gradesSectionEmpty));
        adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Object item = rows.get(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView detail = row.findViewById(android.R.id.text2);
                if (item instanceof Grade) {
                    title.setText(((Grade) item).getDisplayText());
                    detail.setText("");
                } else if (item instanceof Child) {
                    title.setText(name((Child) item));
                    // A child without a grade shows an empty second line.
                    detail.setText(((Child) item).getGrade() != null ? ((Child) item).getGrade().getDisplayText() : "");
                } else {
                    JsonObject observation = (JsonObject) item;
                    title.setText(text(observation, "description"));
                    // A completed observation shows the completed label in place of its creation
                    // time.
                    detail.setText(isCompleted(observation) ? getString(R.string.grades_section_completed) : text(observation, "createdOn"));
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

        // child_details is checked first, so an intent that carries both extras shows
        // observations.
        if (child != null) {
            observationsTask = appRennonor.getDataTasksComponent().getObservationsTaskKt();
            new ObservationTask.GetAllObservationOfChild(this, observationListener, child.getId(), loggedInUserId).execute();
        } else if (grade != null) {
            // The grade id is passed as text, so grade id 7 is queried as "7".
            rows.addAll(db.getChildren(grade.getId() + ""));
        } else if (UserPreferenceManager.Companion.forUser(loggedInUserId, this).getUserRole().equalsIgnoreCase("user")) {
            // Parents skip the grade level and start from their own children.
            rows.addAll(db.getChildrenByParent(loggedInUserId));
        } else {
            rows.addAll(db.getAllGrades());
        }
    }

    private String title() {
        switch (mode) {
            case "exam_report":
                return getString(R.string.exam_report);
            case "time_table":
                return getString(R.string.time_table);
            case "fees":
                return getString(R.string.fees);
            case "healthRecords":
                return getString(R.string.vaccination);
            case "growth":
                return getString(R.string.grades_section_growth);
            default:
                // Any other mode, eyfs included, gets the EYFS title.
                return getString(R.string.grades_section_eyfs);
        }
    }

    private void open(Object item) {
        Intent intent;
        if (item instanceof Grade) {
            // The time table opens straight from a grade and receives only the grade's id, not the
            // Grade object.
            if ("time_table".equals(mode)) {
                intent = new Intent(this, TimeTableTabActivity.class);
                intent.putExtra("grade_details", ((Grade) item).getId());
            } else {
                intent = new Intent(this, GradesSectionActivity.class);
                intent.putExtra("tag_ids", mode);
                // Every other mode goes one level down, to this same screen listing the grade's
                // children, with the same tag_ids.
                intent.putExtra("grade_details", (Grade) item);
            }
        } else if (item instanceof Child) {
            switch (mode) {
                case "exam_report":
                    intent = new Intent(this, ExamReportListActivity.class);
                    break;
                case "time_table":
                    intent = new Intent(this, TimeTableTabActivity.class);
                    break;
                case "fees":
                    intent = new Intent(this, FeesActivity.class);
                    break;
                case "healthRecords":
                    intent = new Intent(this, VaccinationListActivity.class);
                    break;
                case "growth":
                    intent = new Intent(this, GrowthListActivity.class);
                    break;
                // eyfs and any mode not listed open this screen again for the child, which then
                // loads its observations.
                default:
                    intent = new Intent(this, GradesSectionActivity.class);
                    intent.putExtra("tag_ids", mode);
            }
            // Put on every child intent, whichever screen it targets.
            intent.putExtra("child_details", (Child) item);
        } else {
            showObservationOptions((JsonObject) item);
            return;
        }
        startActivity(intent);
    }

    private void showObservationOptions(final JsonObject observation) {
        final long id = observation.get("id").getAsLong();
        final boolean completed = isCompleted(observation);
        // A completed observation offers only delete, at index 0. An open one offers complete at 0
        // and delete at 1.
        String[] options = completed ? new String[]{getString(R.string.delete)}
                : new String[]{getString(R.string.grades_section_mark_complete), getString(R.string.delete)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_an_option)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: completed with which 0 takes the delete branch; open with which
                        // 1 also takes the delete branch; only open with which 0 completes.
                        if (!completed && which == 0) {
                            // The row is updated on screen right after this request is started,
                            // without waiting for any reply.
                            observationsTask.postCompletedObservations(loggedInUserId, id, null);
                            // Marking the JsonObject in place makes getView show the completed
                            // label when the list is notified below.
                            observation.addProperty("isCompleted", true);
                        } else {
                            observationsTask.deleteObservation(loggedInUserId, id, null);
                            // Takes the observation out of rows, so the list shrinks before the
                            // server has answered.
                            rows.remove(observation);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * The child's observations: [{"id":L,"description":S,"createdOn":S,"isCompleted":B}].
     */
    private final CustomListener.StringListener observationListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            // The reply must be a JSON array. Rows are empty at this level, so after the loop they
            // hold only observations.
            JsonArray observations = JsonParser.parseString(response).getAsJsonArray();
            for (JsonElement observation : observations) {
                rows.add(observation.getAsJsonObject());
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(GradesSectionActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onUnauthorized() {
        }
    };

    private static boolean isCompleted(JsonObject observation) {
        // A missing key counts as not completed.
        return observation.has("isCompleted") && observation.get("isCompleted").getAsBoolean();
    }

    private static String text(JsonObject object, String key) {
        // A missing or JSON-null value gives an empty string instead of the text null.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static String name(Child child) {
        // A null last name gives just the first name, with no trailing space.
        return child.getFirstName() + (child.getLastName() != null ? " " + child.getLastName() : "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
