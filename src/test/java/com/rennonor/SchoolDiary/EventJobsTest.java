/*
 * Robolectric tests that drive the app's event, birthday, exam report, observation and contact
 * screens against the in-process server inherited from ServerTest, whose JSON data the tests seed
 * and later inspect. Helpers append events to server.data, open the events agenda from a logged-in
 * home screen, read list rows straight from adapters and look events up by description. Each test
 * logs in with home(...), moves from screen to screen with next(...), and calls settle() after any
 * action that reaches the server. Assertions then check both the widgets and the records the
 * server holds.
 */
package com.rennonor.SchoolDiary;

import static com.rennonor.SchoolDiary.AttendanceJobsTest.TODAY;
import static com.rennonor.SchoolDiary.AttendanceJobsTest.menu;
import static com.rennonor.SchoolDiary.AttendanceJobsTest.rowWith;
import static com.rennonor.SchoolDiary.AttendanceJobsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.ContactActivity;
import com.rennonor.SchoolDiary.activity.DateForEventActivity;
import com.rennonor.SchoolDiary.activity.GradesSectionActivity;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.SelectGradeORContactActivity;
import com.rennonor.SchoolDiary.activity.v2.ChildActivity;
import com.rennonor.SchoolDiary.activity.v2.EventDetailActivity;
import com.rennonor.SchoolDiary.activity.v2.EventsAgendaActivity;
import com.rennonor.SchoolDiary.activity.v2.EventsListActivity;
import com.rennonor.SchoolDiary.activity.v2.ExamReportListActivity;
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity;
import com.rennonor.SchoolDiary.activity.v3.CreateEventActivity;
import com.rennonor.SchoolDiary.activity.v3.ProfileDetailsActivity;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Wall;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EventJobsTest extends ServerTest {

    /**
     * Builds an approved event whose start and end are both TODAY at midnight, appends it to the
     * server's "events" array and returns it so a test can read its fields. The varargs become the
     * "ids" array; for example, addEvent("staff", 103, ..., 301, 201, 301) stores ids [201,301]
     * and toIds [301,201,301], with duplicates kept.
     */
    private static JsonObject addEvent(String type, long id, String description, long createdBy, long... ids) {
        JsonObject ev = new JsonObject();
        ev.addProperty("id", id);
        ev.addProperty("schoolId", 1);
        ev.addProperty("type", type);
        JsonArray targets = new JsonArray();
        for (long target : ids) targets.add(target);
        ev.add("ids", targets);
        ev.addProperty("description", description);
        ev.addProperty("start", TODAY + "T00:00:00");
        ev.addProperty("end", TODAY + "T00:00:00");
        ev.addProperty("holiday", false);
        ev.addProperty("status", "approved");
        ev.addProperty("createdBy", createdBy);
        // School events get no "toIds" at all, and for every other type the creator is always its
        // first entry.
        if (!type.equals("school")) {
            JsonArray to = new JsonArray();
            to.add(createdBy);
            // Grade events ignore the passed ids here and always list 201, 101 and 103 after the
            // creator.
            for (long target : type.equals("grade") ? new long[]{201, 101, 103} : ids) to.add(target);
            ev.add("toIds", to);
        }
        // Tests call this before opening the agenda, so the list the agenda loads at setup already
        // includes the event.
        server.data.getAsJsonArray("events").add(ev);
        return ev;
    }

    /**
     * openHomeRow returns the Intent the home row would start. setup() then creates, starts and
     * resumes the agenda, and settle() lets its server calls finish before any list is read.
     */
    private static EventsAgendaActivity agenda(HomeActivity home) throws Exception {
        Intent intent = openHomeRow(home, R.id.menu_events);
        org.robolectric.android.controller.ActivityController<EventsAgendaActivity> controller =
                org.robolectric.Robolectric.buildActivity(EventsAgendaActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** The descriptions the agenda lists. */
    private static List<String> rows(ListView list, int textId) {
        // Each row is inflated fresh through getView with a null convertView, so this works
        // without laying the ListView out; a null adapter gives an empty list. The text id picks
        // the field, so the same helper reads event descriptions and child names.
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Linear search by exact description that returns the first match or null; a null result is
     * how E2_E3 proves a deletion reached the server.
     */
    private static JsonObject event(String description) {
        for (JsonElement e : server.data.getAsJsonArray("events")) {
            if (description.equals(e.getAsJsonObject().get("description").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void E1_agendaListsTheMonthsEventsTheUserSees() throws Exception {
        addEvent("school", 101, "Sports day", 301);
        addEvent("grade", 102, "Class 1 picnic", 201, 11);
        addEvent("staff", 103, "Staff meeting", 301, 201, 301);
        EventsAgendaActivity agenda = agenda(home("anita.rao@example.com", "parent123", 0));
        List<String> events = rows((ListView) agenda.findViewById(R.id.listEvent), R.id.textDescription);
        assertTrue(events.contains("Sports day"));
        assertTrue(events.contains("Class 1 picnic"));
        assertFalse(events.contains("Staff meeting"));
    }

    @Test
    public void E2_E3_teacherOpensAnEventsGradesAndDeletesTheEvent() throws Exception {
        addEvent("grade", 201, "Class 1 quiz", 201, 11);
        EventsAgendaActivity agenda = agenda(home("vikram.mehta@example.com", "teacher123", 0));
        ListView list = agenda.findViewById(R.id.listEvent);
        // The position is found by text rather than assumed, and it is passed as both position and
        // id to the click.
        int quiz = rows(list, R.id.textDescription).indexOf("Class 1 quiz");
        list.performItemClick(null, quiz, quiz);
        EventDetailActivity detail = next(agenda, EventDetailActivity.class);
        ListView grades = detail.findViewById(R.id.eventDetailList);
        // The detail's first row is read by casting the row view itself to TextView.
        assertEquals("Class 1-A", ((TextView) grades.getAdapter().getView(0, null, grades)).getText().toString());

        // Long-clicking the same row opens a dialog whose first item deletes the event. settle()
        // waits for the request, after which both the server data and the agenda list must have
        // dropped the event.
        list.getOnItemLongClickListener().onItemLongClick(list, null, quiz, quiz);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        settle();
        assertNull(event("Class 1 quiz"));
        assertFalse(rows(list, R.id.textDescription).contains("Class 1 quiz"));
    }

    /** Approves the event as the branch admin does on the school's portal. */
    private static void approve(long eventId) throws Exception {
        // Puts a session with id "portal-admin" and loginId 4 straight into the server's sessions.
        // The POST then uses that session id as Authorization, which is why the insert comes
        // first; any response other than 200 fails the test.
        JsonObject session = new JsonObject();
        session.addProperty("id", "portal-admin");
        session.addProperty("loginId", 4);
        server.data.getAsJsonArray("sessions").add(session);
        HttpURLConnection post = (HttpURLConnection) new URL(server.origin() + "/api/events/approve/" + eventId).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", "portal-admin");
        post.setRequestProperty("user-id", "301");
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void E5_E4_teacherCreatesAGradeEventThatTheGradesParentSeesOnItsDay() throws Exception {
        // The teacher walks the whole create flow: date, recipients, then details.
        EventsAgendaActivity agenda = agenda(home("vikram.mehta@example.com", "teacher123", 0));
        click(agenda, R.id.create_event);
        DateForEventActivity dates = next(agenda, DateForEventActivity.class);
        // Pressing next keeps the preset date, which the later start assertion pins to TODAY at
        // midnight.
        select(dates, menu(dates), R.id.action_next_button);
        SelectGradeORContactActivity recipients = next(dates, SelectGradeORContactActivity.class);
        ((RadioButton) recipients.findViewById(R.id.typeGrade)).setChecked(true);
        ListView grades = recipients.findViewById(R.id.recipientList);
        grades.setItemChecked(rowWith(grades, "Class 1-A"), true);
        select(recipients, menu(recipients), R.id.action_next_button);
        CreateEventActivity create = next(recipients, CreateEventActivity.class);
        Menu createMenu = menu(create);

        // The first save has no description: a toast must appear and no POST may be logged, so
        // validation runs before any request.
        select(create, createMenu, R.id.action_update);
        assertEquals(create.getString(R.string.please_add_description), ShadowToast.getTextOfLatestToast());
        assertFalse(server.log.contains("POST /api/events/grade"));

        type(create, R.id.edtEventDescription, "Annual day rehearsal");
        // Storage permission is granted, and a small file with arbitrary bytes is written for the
        // attachment flow to pick.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(Environment.getExternalStorageDirectory(), "stage.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3});
        }
        // The first option of the attach dialog must start a picker for result with request code
        // 9. No picker runs under Robolectric, so the test returns the file through
        // onActivityResult itself.
        click(create, R.id.attachMediaText);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(9, shadowOf(create).getNextStartedActivityForResult().requestCode);
        create.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The second save posts the event. The stored record is grade-typed, aimed at id 11, dated
        // TODAY, names the attachment and is pendingApproval, so approve(...) runs before the
        // parent logs in.
        select(create, createMenu, R.id.action_update);
        JsonObject saved = event("Annual day rehearsal");
        assertEquals("grade", saved.get("type").getAsString());
        assertEquals(11, saved.getAsJsonArray("ids").get(0).getAsLong());
        assertEquals(TODAY + "T00:00:00", saved.get("start").getAsString());
        assertEquals("stage.jpg", saved.getAsJsonObject("attachment").get("fileName").getAsString());
        assertEquals("pendingApproval", saved.get("status").getAsString());
        approve(saved.get("id").getAsLong());

        EventsAgendaActivity parents = agenda(home("anita.rao@example.com", "parent123", 0));
        ListView list = parents.findViewById(R.id.listEvent);
        int row = rows(list, R.id.textDescription).indexOf("Annual day rehearsal");
        // The click goes to the freshly inflated row's date view rather than the row itself, and
        // that is what opens the day's event list.
        list.getAdapter().getView(row, null, list).findViewById(R.id.txtDate).performClick();
        EventsListActivity day = next(parents, EventsListActivity.class);
        ExpandableListView groups = day.findViewById(R.id.eventsList);
        // The day screen groups events. The first group header must read "Grade events", and its
        // first child's details view opens the event detail with the grade listed.
        assertEquals("Grade events", ((TextView) groups.getExpandableListAdapter().getGroupView(0, true, null, groups).findViewById(R.id.lblListHeader)).getText().toString());
        View eventRow = groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups);
        eventRow.findViewById(R.id.birthdayDetails).performClick();
        settle();
        EventDetailActivity detail = next(day, EventDetailActivity.class);
        ListView detailGrades = detail.findViewById(R.id.eventDetailList);
        assertEquals("Class 1-A", ((TextView) detailGrades.getAdapter().getView(0, null, detailGrades)).getText().toString());
    }

    @Test
    public void E6_agendaBirthdaysListTheChildrenBornThisMonth() throws Exception {
        // Moves child 1003's birthday into the current month: year 2019, day 15, and characters 5
        // and 6 of TODAY, which are the month in its yyyy-MM-dd form.
        JsonObject kabir = server.find("children", "id", 1003);
        kabir.addProperty("dateOfBirth", "2019-" + TODAY.substring(5, 7) + "-15T12:00:00.000Z");
        EventsAgendaActivity agenda = agenda(home("vikram.mehta@example.com", "teacher123", 0));
        select(agenda, menu(agenda), R.id.action_birthday);
        ChildActivity birthdays = next(agenda, ChildActivity.class);
        // Names come from textItem, and the assertion message carries the whole list to show what
        // was found.
        List<String> children = rows((ListView) birthdays.findViewById(R.id.listChild), R.id.textItem);
        assertTrue(children.toString(), children.contains("Kabir Sharma"));
        assertFalse(children.contains("Aarav Rao"));
    }

    @Test
    public void E7_examReportsOfAChildPerYearAndThePdfDownloadsAndOpens() throws Exception {
        // The teacher drills from grade to child to that child's exam reports, which must number 4
        // before filtering.
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesSectionActivity grades = build(openHomeRow(home, R.id.menu_exam_report), GradesSectionActivity.class);
        ListView list = grades.findViewById(R.id.gradesSectionList);
        list.performItemClick(null, rowWith(list, "Class 1-A"), 0);
        GradesSectionActivity children = next(grades, GradesSectionActivity.class);
        list = children.findViewById(R.id.gradesSectionList);
        list.performItemClick(null, rowWith(list, "Aarav Rao"), 0);
        ExamReportListActivity reports = next(children, ExamReportListActivity.class);
        // This id comes from the npsdiary R class, as do the name and checkbox ids used elsewhere.
        RecyclerView rows = reports.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        // RecyclerView has no child views until laid out, so layout(rows) runs before every
        // getChildAt and after the data changes.
        layout(rows);
        assertEquals(4, rows.getAdapter().getItemCount());

        // Picking the first entry of the calendar dialog must leave one report, named Term 1.
        select(reports, menu(reports), R.id.action_calendar);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        layout(rows);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Term 1", ((TextView) rows.getChildAt(0).findViewById(com.rennonor.npsdiary.R.id.name)).getText().toString());

        // checkActivities(true) makes Robolectric reject any started Intent that resolves to no
        // declared activity, so the viewer launch below is really resolvable.
        shadowOf(reports.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(reports.getApplication()).checkActivities(true);
        rows.getChildAt(0).findViewById(R.id.btnExamReport).performClick();
        settle();
        File pdf = new File(Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Attachments/Report_1001_1_1_0_0.pdf");
        // Reading the file as ISO-8859-1 maps each byte to one char, so startsWith checks the raw
        // leading bytes.
        assertTrue(new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent viewer = shadowOf(reports).getNextStartedActivity();
        assertEquals(MyPDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf.getPath(), viewer.getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
        // The viewer gets the path through the extra checked above and must show the file name as
        // its toolbar title.
        MyPDFViewerActivity open = build(viewer, MyPDFViewerActivity.class);
        assertEquals("Report_1001_1_1_0_0.pdf", ((androidx.appcompat.widget.Toolbar) open.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void E8_eyfsObservationsListOneMarkedCompleteOneDeleted() throws Exception {
        // An admin opens the EYFS row, then Daycare, then the child, whose observations must
        // number exactly 2.
        HomeActivity home = home("priya.nair@example.com", "admin123", 0);
        GradesSectionActivity grades = build(openHomeRow(home, R.id.menu_eysf), GradesSectionActivity.class);
        ListView list = grades.findViewById(R.id.gradesSectionList);
        list.performItemClick(null, rowWith(list, "Daycare"), 0);
        GradesSectionActivity children = next(grades, GradesSectionActivity.class);
        list = children.findViewById(R.id.gradesSectionList);
        list.performItemClick(null, rowWith(list, "Diya Rao"), 0);
        GradesSectionActivity observations = next(children, GradesSectionActivity.class);
        list = observations.findViewById(R.id.gradesSectionList);
        assertEquals(2, list.getAdapter().getCount());

        // Rows are found by text, so the test does not depend on the server's ordering.
        int blocks = rowWith(list, "Diya stacked five blocks and counted them aloud.");
        list.performItemClick(null, blocks, 0);
        // Choosing the first dialog item on this observation must set isCompleted on server
        // observation 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        settle();
        assertTrue(server.find("observations", "id", 1).get("isCompleted").getAsBoolean());

        int crayons = rowWith(list, "Diya shared her crayons with a friend without being asked.");
        list.performItemClick(null, crayons, 0);
        // The same first-item choice on the second observation must leave observation 2 with
        // status Deleted, and the list must shrink to one row.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        settle();
        assertEquals("Deleted", server.find("observations", "id", 2).get("status").getAsString());
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A photo the teacher sent Anita in their thread, stored as the wall stores a sent message. */
    private static void sentPhoto(MyContact anita) {
        // Builds a sent image message in thread 1 from user 201 to the given contact, with one
        // media key pointing under the images folder. It writes the message into user 201's local
        // database, and the profile's media grid later counts it.
        Wall wall = new Wall();
        wall.setLocalId("7001");
        wall.setId(7001);
        wall.setThreadId(1);
        Wall.CreatedBy teacher = new Wall.CreatedBy();
        teacher.setId(201);
        wall.setCreatedBy(teacher);
        wall.setTimestamp("2026-12-14T11:00:00.000Z");
        wall.setMessageType("image/jpg");
        Wall.MediaKeys photo = new Wall.MediaKeys();
        photo.setKey("photo-7001");
        photo.setPath(new File(Environment.getExternalStorageDirectory(), "School Diary/Media/School Diary Images/sports.jpg").getPath());
        wall.setMediaKeys(new ArrayList<>(java.util.Collections.singletonList(photo)));
        wall.setRecipients(new ArrayList<>(java.util.Collections.singletonList(anita)));
        AppRennonor.getSqliteHelper(201).mOpenHelper.addChatMessagesInDB(wall, false);
    }

    @Test
    public void E9_contactsListAndAContactsProfileWithSharedMedia() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        ContactActivity contacts = build(openHomeRow(home, R.id.menu_contacts), ContactActivity.class);
        ListView list = contacts.findViewById(R.id.contactList);
        // The full contact list must hold at least three entries; typing "anita" into the search
        // must filter it to one.
        assertTrue(list.getAdapter().getCount() >= 3);
        type(contacts, R.id.contactSearch, "anita");
        assertEquals(1, list.getAdapter().getCount());
        // The message is stored before the click, so it is already in the database when the
        // profile is built and its media grid shows one item.
        sentPhoto((MyContact) list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        ProfileDetailsActivity profile = next(contacts, ProfileDetailsActivity.class);
        assertEquals("Anita Rao", ((androidx.appcompat.widget.Toolbar) profile.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView media = profile.findViewById(R.id.mediaGridView);
        assertEquals(1, media.getAdapter().getItemCount());
    }
}
