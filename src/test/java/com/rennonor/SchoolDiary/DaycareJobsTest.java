/*
 * Drives the daycare screens end to end under Robolectric against the server object inherited from
 * CareServerTest, then checks both what the screens show and the rows stored in the server's
 * daycareGroups table. Teacher tests reach the day sheet for a grade and its chosen children
 * through daySheet, open one section at a time with section, fill and save its form with save, and
 * read stored groups back with groups. Photo and activity tests keep their list activity in an
 * ActivityController so it can be paused while a child screen runs and resumed afterward to
 * reload. Parent tests seed server tables directly before logging in.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.v2.DCFoodActivity;
import com.rennonor.SchoolDiary.activity.v2.DCLiquidActivity;
import com.rennonor.SchoolDiary.activity.v2.DCMedicationsActivity;
import com.rennonor.SchoolDiary.activity.v2.DCMoodActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareActivitiesListActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareAddActivityActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareFilteredChildSelectorActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareParentReportActivity;
import com.rennonor.SchoolDiary.activity.v2.DaycarePendingRatingsListActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareChildSelectActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareGradeChildActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCarePhotosListActivity;
import com.rennonor.SchoolDiary.activity.v2.DaycarePhotoPostActivity;
import com.rennonor.SchoolDiary.activity.v2.DayCareTimingActivity;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.adapter.ChildsFilterAdapter;
import com.rennonor.SchoolDiary.pojo.Grade;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each test starts from a login through home and moves between screens only by real clicks and
 * menu items, so the order of steps follows what the screens require. settle is called after each
 * action that reaches the server, before any list or table is checked.
 */
public class DaycareJobsTest extends CareServerTest {

    /**
     * Child id used by the grade 13 tests and by the parent tests; it is compared with adapter
     * item ids and matched against the server's childIds arrays.
     */
    private static final long DIYA = 1002;

    /** Teacher: Home's daycare row, the grade, then the given children; returns the day sheet. */
    private static DayCareActivity daySheet(long gradeId, long... childIds) throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesActivity grades = build(openHomeRow(home, R.id.menu_daycare), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        // Every row whose grade id matches is clicked, with no early stop. performItemClick gets a
        // null view and the row index as both position and id. If no row matches, nothing is
        // clicked before the following next call.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Grade) list.getAdapter().getItem(i)).getId() == gradeId) list.performItemClick(null, i, i);
        }
        DayCareGradeChildActivity pick = next(grades, DayCareGradeChildActivity.class);
        RecyclerView children = pick.findViewById(R.id.recyclerView);
        // Layout must run before tapChild, because findViewHolderForAdapterPosition returns null
        // for rows that have not been laid out.
        layout(children);
        // Ids are tapped in the order given; an id that no row holds is skipped without error.
        for (long id : childIds) tapChild(children, id);
        // The update menu item is what moves from child selection on to the day sheet.
        shadowOf(pick).clickMenuItem(R.id.action_update);
        return next(pick, DayCareActivity.class);
    }

    /**
     * Scans every adapter position and clicks each row whose child id matches. The view holder
     * must exist, so an unlaid-out list makes this throw a NullPointerException. Whether a click
     * selects or unselects the child is left to the adapter.
     */
    private static void tapChild(RecyclerView children, long id) {
        for (int i = 0; i < children.getAdapter().getItemCount(); i++) {
            if (((ChildsFilterAdapter) children.getAdapter()).getItem(i).getId() == id) children.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
    }

    /** Types the values into the entry form's inputs in order (null leaves one as it is) and saves. */
    private static void save(Activity entry, Object... values) throws InterruptedException {
        // The code assumes the inputs sit at odd child indices of the form, input i at index
        // 2*i+1. For the values ("09:00 AM", "Idli", "Plate", "2"), that means children 1, 3, 5
        // and 7.
        ViewGroup form = entry.findViewById(R.id.fieldsContainer);
        for (int i = 0; i < values.length; i++) {
            View input = form.getChildAt(2 * i + 1);
            // An Integer is taken as a Spinner position, as in the mood save with 1. Any other
            // non-null value is cast to String and set on a TextView, so passing another type
            // throws ClassCastException.
            if (values[i] instanceof Integer) ((Spinner) input).setSelection((Integer) values[i]);
            else if (values[i] != null) ((TextView) input).setText((String) values[i]);
        }
        // Saving goes through the update menu item. settle follows it so the caller can read the
        // stored group straight away.
        shadowOf(entry).clickMenuItem(R.id.action_update);
        settle();
    }

    /**
     * Clicks the given row on the sheet and returns the activity it started, typed as cls. The
     * food tests call it twice for the same row, and each call opens a fresh entry screen.
     */
    private static <T extends Activity> T section(DayCareActivity sheet, int row, Class<T> cls) throws Exception {
        click(sheet, row);
        return next(sheet, cls);
    }

    /** The server's groups of that header holding the child today. */
    private static List<JsonObject> groups(String headerKey, long childId) {
        // Today is formatted as yyyy-MM-dd with Locale.ROOT, so the digits do not depend on the
        // device locale when compared as plain strings with each group's date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.table("daycareGroups")) {
            JsonObject g = e.getAsJsonObject();
            // A group matches when its date and headerKey are equal and the child's id appears
            // anywhere in the JSON text of its childIds array. For example, 1003 is found in
            // "[1001,1003]".
            if (g.get("date").getAsString().equals(today) && g.get("headerKey").getAsString().equals(headerKey) && g.getAsJsonArray("childIds").toString().contains(String.valueOf(childId))) out.add(g);
        }
        // Results keep the server table's order; an empty list means no group under that header
        // names the child today.
        return out;
    }

    @Test
    public void H1_H2_H3_teacherRecordsTheDayOfAChild() throws Exception {
        DayCareActivity sheet = daySheet(13, DIYA);
        // Before anything is saved, the check-in tick is hidden. Ticks are the screen's sign that
        // a section holds an entry.
        assertEquals(View.GONE, sheet.findViewById(R.id.ticCheckIn).getVisibility());

        // Strings line up with the entry screen's inputs in order. The two food saves reopen the
        // same section and each makes its own entry.
        save(section(sheet, R.id.llCheckIn, DayCareTimingActivity.class), "08:15 AM", "Dropped by mother");
        save(section(sheet, R.id.llfood, DCFoodActivity.class), "09:00 AM", "Idli", "Plate", "2");
        save(section(sheet, R.id.llfood, DCFoodActivity.class), "09:30 AM", "Banana", "Piece", "1");
        save(section(sheet, R.id.llLiquid, DCLiquidActivity.class), "10:00 AM", "150");
        save(section(sheet, R.id.llmoods, DCMoodActivity.class), 1);
        save(section(sheet, R.id.llMedication, DCMedicationsActivity.class), "11:00 AM", "Paracetamol", "2 ml");

        // All five saved sections now show their tick, while accident, never touched, stays
        // hidden.
        for (int tick : new int[]{R.id.ticCheckIn, R.id.ticfood, R.id.ticLiquid, R.id.ticmoods, R.id.ticmedication}) {
            assertEquals(View.VISIBLE, sheet.findViewById(tick).getVisibility());
        }
        assertEquals(View.GONE, sheet.findViewById(R.id.ticaccident).getVisibility());
        // The counts follow the saves above: one group under the first key, and two under the key
        // where both food entries went. A second save adds a group instead of replacing the first.
        assertEquals(1, groups("a39vrr", DIYA).size());
        assertEquals(2, groups("3g1wg5", DIYA).size());
        assertTrue(groups("3g1wg5", DIYA).toString().contains("Banana"));
        // The mood spinner position 1 is expected to be stored as the text :smile:, not as the
        // index.
        assertTrue(groups("b8ed7f", DIYA).toString().contains(":smile:"));
        assertTrue(groups("ba0a08", DIYA).get(0).toString().contains("Paracetamol"));
    }

    @Test
    public void H2_H3_oneEntryForAGroupAndNoneWithoutAChild() throws Exception {
        // Grade 11 with two children selected: one save makes a single group whose childIds lists
        // both, found here through either child.
        DayCareActivity sheet = daySheet(11, 1001, 1003);
        DCFoodActivity food = section(sheet, R.id.llfood, DCFoodActivity.class);
        save(food, "12:30 PM", "Khichdi", "Bowl", "1");
        assertEquals(1, groups("3g1wg5", 1001).size());
        assertEquals("[1001,1003]", groups("3g1wg5", 1003).get(0).get("childIds").toString());

        DCFoodActivity again = section(sheet, R.id.llfood, DCFoodActivity.class);
        // The relativeLayout opens the child picker for this entry. The test expects the picker to
        // list the same two children.
        again.findViewById(R.id.relativeLayout).performClick();
        DayCareChildSelectActivity picker = next(again, DayCareChildSelectActivity.class);
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        layout(rows);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Clicking both rows is expected to leave none selected. Confirming then shows the
        // please_select_atleast_one_child toast and keeps the picker open.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(picker).clickMenuItem(R.id.action_update);
        assertEquals(picker.getString(R.string.please_select_atleast_one_child), ShadowToast.getTextOfLatestToast());
        assertTrue(!picker.isFinishing());
    }

    @Test
    public void H4_photosWithHashtagsAreListedAndOneIsDeleted() throws Exception {
        DayCareActivity sheet = daySheet(13, DIYA);
        click(sheet, R.id.llPhotos);
        ActivityController<DayCarePhotosListActivity> photos = go(sheet, DayCarePhotosListActivity.class);
        // Two posts: two photos with hashtag rows 0 and 5, then one photo with no tags. The list
        // then shows one item per post, and the server holds one group per post.
        post(photos, 2, 0, 5);
        post(photos, 1);
        RecyclerView list = photos.get().findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, groups("m97ekj", DIYA).size());
        // Tags are stored as #name joined by comma and space in row order; rows 0 and 5 are
        // expected to carry the check_in and HEADER_LUNCH names.
        String tags = "#" + sheet.getString(R.string.check_in) + ", #" + sheet.getString(R.string.HEADER_LUNCH);
        assertTrue(groups("m97ekj", DIYA).toString().contains(tags));

        // A long press on the item's container opens the delete confirmation, and the positive
        // button confirms it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, groups("m97ekj", DIYA).size());

        // Removing the remaining group straight from the server table leaves the next delete with
        // nothing to remove. The app is expected to show the toast text error instead.
        server.table("daycareGroups").remove(groups("m97ekj", DIYA).get(0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void H4_aPhotoOfTwoChildrenGoneFromTheServerIsNotReportedRemoved() throws Exception {
        DayCareActivity sheet = daySheet(11, 1001);
        click(sheet, R.id.llPhotos);
        ActivityController<DayCarePhotosListActivity> photos = go(sheet, DayCarePhotosListActivity.class);
        click(photos.get(), R.id.addPhotos);
        Intent gallery = shadowOf(photos.get()).getNextStartedActivityForResult().intent;
        // The gallery result is delivered by hand, with the picked paths in the all_path string
        // list extra.
        shadowOf(photos.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", new ArrayList<>(List.of(photo(sheet).getPath()))));
        // The list is paused before the post screen is built and resumed only after posting, so it
        // reloads with the new photo.
        photos.pause();
        ActivityController<DaycarePhotoPostActivity> post = go(photos.get(), DaycarePhotoPostActivity.class);
        click(post.get(), R.id.btnItemSelected);
        Intent forChildren = shadowOf(post.get()).getNextStartedActivityForResult().intent;
        DayCareChildSelectActivity picker = build(forChildren, DayCareChildSelectActivity.class);
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        layout(rows);
        // Child 1003 is added to the photo alongside child 1001 from the day sheet.
        tapChild(rows, 1003);
        shadowOf(picker).clickMenuItem(R.id.action_update);
        // The picker's result intent is handed back to the post screen between pause and resume,
        // the order in which Android delivers activity results.
        post.pause();
        shadowOf(post.get()).receiveResult(forChildren, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        post.resume();
        shadowOf(post.get()).clickMenuItem(R.id.action_update);
        settle();
        photos.resume();
        settle();
        // The stored photo group now lists both children.
        assertEquals("[1001,1003]", groups("m97ekj", 1003).get(0).get("childIds").toString());

        // With the group gone from the server, a long press on the two-child item opens a dialog
        // with absent and present choices. Both are tried, and each must end in the error toast.
        server.table("daycareGroups").remove(groups("m97ekj", 1003).get(0));
        for (int choice : new int[]{R.id.absent, R.id.present}) {
            RecyclerView list = photos.get().findViewById(R.id.recyclerView);
            layout(list);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((CompoundButton) dialog.findViewById(choice)).setChecked(true);
            dialog.findViewById(R.id.okBtn).performClick();
            settle();
            assertEquals("error", ShadowToast.getTextOfLatestToast());
            // Pausing and resuming between rounds reloads the list, so the second round starts
            // from a freshly built row.
            photos.pause().resume();
        }
    }

    @Test
    public void H5_anActivityForTheChildsAgeIsAddedListedAndDeleted() throws Exception {
        DayCareActivity sheet = daySheet(13, DIYA);
        click(sheet, R.id.llActivities);
        ActivityController<DayCareActivitiesListActivity> activities = go(sheet, DayCareActivitiesListActivity.class);
        click(activities.get(), R.id.btnAddActivities);
        activities.pause();
        DayCareAddActivityActivity add = next(activities.get(), DayCareAddActivityActivity.class);
        RecyclerView offered = add.findViewById(R.id.recyclerView);
        layout(offered);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < offered.getAdapter().getItemCount(); i++) {
            names.add(((TextView) offered.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtHeaderName)).getText().toString());
        }
        // The offered list is expected to be exactly these three names in this order, read from
        // each laid-out row.
        assertEquals(List.of("Phonics", "Outdoor play", "Music and movement"), names);
        // Choosing the first offer and Next starts the filtered child selector for a result.
        offered.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relativeLayout).performClick();
        shadowOf(add).clickMenuItem(R.id.action_next_button);
        Intent forChildren = shadowOf(add).getNextStartedActivityForResult().intent;
        DayCareFilteredChildSelectorActivity selector = build(forChildren, DayCareFilteredChildSelectorActivity.class);
        // The selector is confirmed without changes. Passing its result back to the add screen is
        // what triggers the save.
        shadowOf(selector).clickMenuItem(R.id.action_update);
        shadowOf(add).receiveResult(forChildren, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        settle();
        // The saved activity name sits in the second entry of the group's fields array.
        assertEquals("Phonics", groups("s9d7za", DIYA).get(0).getAsJsonArray("fields").get(1).getAsJsonObject().get("value").getAsString());

        // Resuming reloads the list, which now holds the one saved activity; deleting it must
        // clear both the row and the server group.
        activities.resume();
        settle();
        RecyclerView list = activities.get().findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, groups("s9d7za", DIYA).size());
    }

    @Test
    public void H5_anActivityGoneFromTheServerIsNotReportedRemoved() throws Exception {
        DayCareActivity sheet = daySheet(13, DIYA);
        click(sheet, R.id.llActivities);
        ActivityController<DayCareActivitiesListActivity> activities = go(sheet, DayCareActivitiesListActivity.class);
        click(activities.get(), R.id.btnAddActivities);
        activities.pause();
        DayCareAddActivityActivity add = next(activities.get(), DayCareAddActivityActivity.class);
        RecyclerView offered = add.findViewById(R.id.recyclerView);
        layout(offered);
        offered.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relativeLayout).performClick();
        shadowOf(add).clickMenuItem(R.id.action_next_button);
        Intent forChildren = shadowOf(add).getNextStartedActivityForResult().intent;
        DayCareFilteredChildSelectorActivity selector = build(forChildren, DayCareFilteredChildSelectorActivity.class);
        shadowOf(selector).clickMenuItem(R.id.action_update);
        shadowOf(add).receiveResult(forChildren, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        settle();
        activities.resume();
        settle();

        // With the stored group removed behind the list's back, the confirmed delete is expected
        // to end in the error toast.
        server.table("daycareGroups").remove(groups("s9d7za", DIYA).get(0));
        RecyclerView list = activities.get().findViewById(R.id.recyclerView);
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performLongClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void H6_parentWhoLeavesThePendingDayStaysOnTheReport() throws Exception {
        // Yesterday is now minus 86400000 milliseconds, one day, in the same yyyy-MM-dd form. It
        // is seeded as a past report for child 1001.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() - 86400000L));
        server.table("daycareReports").add(com.google.gson.JsonParser.parseString("{\"id\": 900, \"childId\": 1001, \"date\": \"" + yesterday + "\"}"));
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        DayCareGradeChildActivity pick = build(openHomeRow(home, R.id.menu_daycare), DayCareGradeChildActivity.class);
        RecyclerView children = pick.findViewById(R.id.recyclerView);
        layout(children);
        tapChild(children, 1001);
        // Backing out of the pending-ratings screen and then pausing and resuming the report must
        // not start another activity. A null next started activity shows the report stayed in
        // front.
        ActivityController<DayCareParentReportActivity> report = go(next(pick, DayCareActivity.class), DayCareParentReportActivity.class);
        next(report.get(), DaycarePendingRatingsListActivity.class).onBackPressed();
        report.pause().resume();
        settle();
        assertNull(shadowOf(report.get()).getNextStartedActivity());
    }

    @Test
    public void H6_parentSeesTheDayRatesItAndRatesThePendingDay() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // Seeds a group for child 1002 today with one text field, which the parent's timeline is
        // expected to show.
        server.table("daycareGroups").add(com.google.gson.JsonParser.parseString("{\"id\": 900, \"date\": \"" + today + "\", \"headerKey\": \"0fda61\", \"childIds\": [1002], "
                + "\"createdBy\": 201, \"fields\": [{\"key\": \"0fda61\", \"value\": \"Colours of the rainbow\", \"timestamp\": \"" + today + "T10:00:00Z\"}]}"));
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        DayCareGradeChildActivity pick = build(openHomeRow(home, R.id.menu_daycare), DayCareGradeChildActivity.class);
        RecyclerView children = pick.findViewById(R.id.recyclerView);
        layout(children);
        tapChild(children, DIYA);
        DayCareActivity sheet = next(pick, DayCareActivity.class);
        DayCareParentReportActivity report = next(sheet, DayCareParentReportActivity.class);

        // This screen's ids come from the npsdiary R class rather than the app's own R.
        RecyclerView timeline = report.findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        layout(timeline);
        assertTrue(rows(timeline).contains("Colours of the rainbow"));

        DaycarePendingRatingsListActivity pending = next(report, DaycarePendingRatingsListActivity.class);
        RecyclerView days = pending.findViewById(com.rennonor.npsdiary.R.id.recyclerView);
        layout(days);
        // Exactly one pending day is listed. Rating it 3 and confirming must finish the pending
        // screen.
        assertEquals(1, days.getAdapter().getItemCount());
        ((RatingBar) days.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ratingBar)).setRating(3);
        shadowOf(pending).clickMenuItem(R.id.action_update);
        settle();
        assertTrue(pending.isFinishing());

        ((RatingBar) report.findViewById(R.id.ratingBar)).setRating(5);
        click(report, R.id.btnOk);
        assertTrue(report.isFinishing());
        assertTrue(groups("r3jw8z", DIYA).toString().contains("\"value\":\"5\""));
        // The pending day's rating is looked up by a fixed date string and the same header. When
        // several groups match, the last one in table order decides the flag.
        boolean pendingRated = false;
        for (JsonElement e : server.table("daycareGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("date").getAsString().equals("2026-12-14") && g.get("headerKey").getAsString().equals("r3jw8z")) pendingRated = g.toString().contains("\"value\":\"3\"");
        }
        assertTrue(pendingRated);
    }

    /** Picks that many photos in the gallery, ticks the hashtag rows given and posts; back on the list. */
    private static void post(ActivityController<DayCarePhotosListActivity> photos, int count, int... hashtagRows) throws Exception {
        // The list is read once from the controller, so the later pause and resume act on this
        // same activity.
        DayCarePhotosListActivity list = photos.get();
        click(list, R.id.addPhotos);
        Intent gallery = shadowOf(list).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        // Each photo call supplies one path, and count sets how many are picked.
        for (int i = 0; i < count; i++) {
            paths.add(photo(list).getPath());
        }
        shadowOf(list).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("all_path", paths));
        // The list is paused while the post screen runs, as when another activity covers it.
        photos.pause();
        DaycarePhotoPostActivity post = next(list, DaycarePhotoPostActivity.class);
        RecyclerView tags = post.findViewById(R.id.recyclerView);
        layout(tags);
        // Hashtag rows are clicked by adapter position, so the list must be laid out and every
        // given position must exist, or the call throws.
        for (int row : hashtagRows) tags.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.relativeLayout).performClick();
        shadowOf(post).clickMenuItem(R.id.action_update);
        settle();
        // The post screen must finish after update. Resuming the list and settling then reloads it
        // before the caller counts items.
        assertTrue(post.isFinishing());
        photos.resume();
        settle();
    }
}
