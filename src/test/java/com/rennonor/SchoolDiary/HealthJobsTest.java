/*
 * Robolectric tests that drive the growth, vaccination and incident screens through their real
 * views against the fake server, then check what ended up in the server's tables or on screen. The
 * helpers record, tapRow and measure walk from the home screen to a child's health record and fill
 * in measurement dialogs. The helpers incidents and incident open the incident list and look up a
 * stored incident by its details text. When a test opens a child screen from a list, it pauses
 * that list's controller first and resumes it afterwards, so the list goes through a resume once
 * the child screen has closed.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.GradesSectionActivity;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.v2.AddGrowthDetailsActivity;
import com.rennonor.SchoolDiary.activity.v2.GrowthListActivity;
import com.rennonor.SchoolDiary.activity.v2.HealthRecordsSelectionActivity;
import com.rennonor.SchoolDiary.activity.v2.VaccinationListActivity;
import com.rennonor.SchoolDiary.activity.v3.AllContactActivity;
import com.rennonor.SchoolDiary.activity.v3.IncidentListActivity;
import com.rennonor.SchoolDiary.activity.v3.IncidentReportingActivity;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

public class HealthJobsTest extends CareServerTest {

    /** Home's health records row, the record type, then (staff) the grade, then the child. */
    private static Activity record(String login, String password, int type, long childId) throws Exception {
        HomeActivity home = home(login, password, 0);
        HealthRecordsSelectionActivity choice = Robolectric.buildActivity(HealthRecordsSelectionActivity.class, openHomeRow(home, R.id.menu_health_records)).setup().get();
        // The type argument is the view id of a record-type row, such as the measurement or
        // vaccination row, and clicking it starts the grade list.
        click(choice, type);
        GradesSectionActivity list = next(choice, GradesSectionActivity.class);
        // Logins with this prefix go straight to their children. Other logins first get a grade
        // level, where the grade row with id 13 is tapped, and then a second list of children.
        if (!login.startsWith("anita")) {
            tapRow(list, 13L);
            list = next(list, GradesSectionActivity.class);
        }
        // Tapping the child starts the record screen from this list, so the caller gets that
        // screen by passing the returned activity to next.
        tapRow(list, childId);
        return list;
    }

    /**
     * Clicks every adapter row whose Grade or Child id equals id, not only the first one. If no
     * row matches, nothing is clicked. Because && binds tighter than ||, each instanceof check
     * guards its own cast.
     */
    private static void tapRow(GradesSectionActivity list, long id) {
        ListView rows = list.findViewById(R.id.gradesSectionList);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // performItemClick receives the row index as both the position and the id.
            if (item instanceof Grade && ((Grade) item).getId() == id || item instanceof Child && ((Child) item).getId() == id) rows.performItemClick(null, i, i);
        }
    }

    /**
     * Clicks a measurement row, then types into and submits whichever dialog is the latest one.
     * This relies on the row click having already shown its dialog when getLatestDialog is read.
     */
    private static void measure(AddGrowthDetailsActivity add, int row, int input, int submit, String value) throws InterruptedException {
        click(add, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(input)).setText(value);
        dialog.findViewById(submit).performClick();
    }

    @Test
    public void I1_teacherAddsAGrowthEntryAndTheListShowsIt() throws Exception {
        // Teacher login with the measurement record type, for child 1002.
        Activity grade = record("vikram.mehta@example.com", "teacher123", R.id.measurementLayout, 1002);
        ActivityController<GrowthListActivity> growth = go(grade, GrowthListActivity.class);
        RecyclerView list = growth.get().findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        int before = list.getAdapter().getItemCount();
        // The count taken before adding must be at least one, so the seeded data must already hold
        // a growth entry for this child.
        assertTrue(before >= 1);

        click(growth.get(), com.rennonor.npsdiary.R.id.btnAddActivities);
        // The list is paused here and resumed below, so the new entry is expected to appear only
        // after the add screen finishes and the list resumes.
        growth.pause();
        AddGrowthDetailsActivity add = next(growth.get(), AddGrowthDetailsActivity.class);
        measure(add, R.id.ll_Height, R.id.heightEnter, R.id.submitBtnHeight, "96.5");
        measure(add, R.id.ll_Weight, R.id.weightEnter, R.id.submitBtnWeight, "14.2");
        // A single save submits both measurements entered above. The add screen finishing (checked
        // below) shows that the save completed.
        shadowOf(add).clickMenuItem(R.id.action_update);
        settle();
        assertTrue(add.isFinishing());

        growth.resume();
        settle();
        list = growth.get().findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        layout(list);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        String shown = texts(list);
        assertTrue(shown, shown.contains("96.5 cm") && shown.contains("14.2 kg"));
        // No row may show the 1970 year, which a zero timestamp would be formatted to.
        assertFalse(shown, shown.contains("1970"));
    }

    @Test
    public void I2_parentSeesTheChildsVaccinations() throws Exception {
        // A parent login, so record skips the grade level and taps child 1002 directly.
        Activity children = record("anita.rao@example.com", "parent123", R.id.vacciLayout, 1002);
        VaccinationListActivity vaccinations = next(children, VaccinationListActivity.class);
        RecyclerView list = vaccinations.findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        layout(list);
        // Exactly two seeded vaccinations are shown: one done, dated 2024, and one pending, dated
        // 2027.
        assertEquals(2, list.getAdapter().getItemCount());
        String shown = texts(list);
        assertTrue(shown, shown.contains("MMR (second dose)") && shown.contains("Done") && shown.contains("2024"));
        assertTrue(shown, shown.contains("DTaP booster") && shown.contains("Pending") && shown.contains("2027"));
    }

    private static ActivityController<IncidentListActivity> incidents() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        // The incident list is built from the intent of the home row. settle lets its load finish
        // before the caller reads rows.
        ActivityController<IncidentListActivity> list = Robolectric.buildActivity(IncidentListActivity.class, openHomeRow(home, R.id.menu_incident)).setup();
        settle();
        return list;
    }

    /**
     * Scans the incidents table linearly and returns the first row whose details match exactly, or
     * null when there is none; tests use null to prove a delete or a rejected save. Every row must
     * carry detailsOfIncident, since get returns null for a missing field and getAsString would
     * then fail.
     */
    private static JsonObject incident(String details) {
        for (JsonElement e : server.table("incidents")) {
            if (details.equals(e.getAsJsonObject().get("detailsOfIncident").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void I3_incidentsAreListedFilteredAndDeleted() throws Exception {
        ActivityController<IncidentListActivity> controller = incidents();
        IncidentListActivity list = controller.get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        layout(rows);
        int all = rows.getAdapter().getItemCount(), closed = 0;
        // The expected count for the closed filter is derived from the server table itself, so the
        // test does not depend on how many seeded incidents are closed.
        for (JsonElement e : server.table("incidents")) if (e.getAsJsonObject().get("incidentStatus").getAsString().equals("Closed")) closed++;
        assertEquals(server.table("incidents").size(), all);

        shadowOf(list).clickMenuItem(R.id.action_closed);
        settle();
        layout(rows);
        assertEquals(closed, rows.getAdapter().getItemCount());
        // Defaults to row 0. If several closed rows mention a minor injury, the last one wins.
        int seeded = 0;
        for (int i = 0; i < closed; i++) {
            String row = texts(rows.findViewHolderForAdapterPosition(i).itemView);
            assertTrue(row, row.contains("Closed"));
            if (row.contains("Minor injury")) seeded = i;
        }

        // A long press on the row's container asks for confirmation, and the positive button
        // confirms the delete.
        rows.findViewHolderForAdapterPosition(seeded).itemView.findViewById(R.id.container).performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, incident("Aarav scraped his knee on the playground during the morning break."));
        // The expected count is the unfiltered total minus one, not the closed count minus one.
        assertEquals(all - 1, rows.getAdapter().getItemCount());
    }

    @Test
    public void I4_teacherReportsAnIncidentThenViewsAndUpdatesIt() throws Exception {
        ActivityController<IncidentListActivity> list = incidents();
        click(list.get(), R.id.reportIncidence);
        // Paused so the list resumes only after the report has been saved below.
        list.pause();
        AllContactActivity contacts = next(list.get(), AllContactActivity.class);
        shadowOf(contacts).clickMenuItem(R.id.action_next_button);
        // Next with no contact selected only shows this toast and starts nothing.
        assertEquals("No contact selected. Please select at least one contact", ShadowToast.getTextOfLatestToast());
        RecyclerView people = contacts.findViewById(R.id.recyclerView);
        layout(people);
        // Selects the two seeded children by their name prefixes. These two become the two
        // students asserted on the stored incident.
        for (int i = 0; i < people.getAdapter().getItemCount(); i++) {
            String name = ((TextView) people.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textName)).getText().toString();
            if (name.startsWith("Aarav") || name.startsWith("Kabir")) people.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        shadowOf(contacts).clickMenuItem(R.id.action_next_button);
        IncidentReportingActivity report = next(contacts, IncidentReportingActivity.class);

        // The date field opens a calendar dialog. The test then calls its listener directly with
        // today's date instead of tapping a calendar cell. Status index 1 is the one stored as
        // Open.
        click(report, R.id.dateOfIncident);
        ((CaldroidFragment) report.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT")).getCaldroidListener().onSelectDate(new Date(), new View(report));
        ((Spinner) report.findViewById(R.id.statusSpinner)).setSelection(1);
        type(report, R.id.detailsOfIncident, "Kabir and Aarav bumped heads at the slide.");
        // Saving with no incident type selected shows a toast and writes nothing, as the null
        // lookup below confirms.
        shadowOf(report).clickMenuItem(R.id.trim);
        assertEquals("Please select incident .", ShadowToast.getTextOfLatestToast());
        assertEquals(null, incident("Kabir and Aarav bumped heads at the slide."));

        ((Spinner) report.findViewById(R.id.spinnerIncidentType)).setSelection(3);
        // Type index 3 is the one stored as Behaviour. The first chooser item starts a picker for
        // a result, and the test answers it with an all_path list holding one photo path.
        click(report, R.id.incidentAttachmentButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Taking the intent from getNextStartedActivityForResult keeps its request code, so
        // receiveResult routes the reply to the right handler.
        Intent gallery = shadowOf(report).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        paths.add(photo(report).getPath());
        shadowOf(report).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", paths));
        shadowOf(report).clickMenuItem(R.id.trim);
        settle();
        assertTrue(report.isFinishing());
        JsonObject stored = incident("Kabir and Aarav bumped heads at the slide.");
        assertEquals("Open", stored.get("incidentStatus").getAsString());
        assertEquals("Behaviour", stored.getAsJsonObject("incidentType").get("typeOfIncident").getAsString());
        assertEquals(2, stored.getAsJsonArray("students").size());
        assertEquals(1, stored.getAsJsonArray("incidentAttachments").size());

        // After the resume the new incident is expected at position 0, so the newest incident is
        // listed first.
        list.resume();
        settle();
        RecyclerView rows = list.get().findViewById(R.id.recyclerView);
        layout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        IncidentReportingActivity view = next(list.get(), IncidentReportingActivity.class);
        assertEquals("Kabir and Aarav bumped heads at the slide.", ((TextView) view.findViewById(R.id.detailsOfIncident)).getText().toString());
        // An existing incident opens with its details locked, while the status and resolution stay
        // editable. Status index 2 is stored as Closed.
        assertFalse(view.findViewById(R.id.detailsOfIncident).isFocusable());
        ((Spinner) view.findViewById(R.id.statusSpinner)).setSelection(2);
        type(view, R.id.resolution, "Ice pack applied; both fine.");
        shadowOf(view).clickMenuItem(R.id.trim);
        settle();
        stored = incident("Kabir and Aarav bumped heads at the slide.");
        assertEquals("Closed", stored.get("incidentStatus").getAsString());
        assertEquals("Ice pack applied; both fine.", stored.get("resolution").getAsString());
    }
}
