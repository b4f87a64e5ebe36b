/*
 * Robolectric tests that drive the attendance and timetable screens end to end against the fake
 * server kept in the inherited server field. Each test signs in through home, opens a Home row,
 * and moves between screens with next and build, which read the intent the previous screen
 * started. Assertions then check views and the JSON arrays in server.data, or the request strings
 * in server.log. Shared helpers find today's attendance rows, build rows straight from list
 * adapters, and make option menus by hand. TODAY ties the stored marks to the date the screens
 * show.
 */
package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.GradesSectionActivity;
import com.rennonor.SchoolDiary.activity.TimeTableTabActivity;
import com.rennonor.SchoolDiary.activity.v2.AttandanceActivity;
import com.rennonor.SchoolDiary.activity.v2.CalendarActivity;
import com.rennonor.SchoolDiary.activity.v2.StaffAttendanceActivity;
import com.rennonor.SchoolDiary.fragments.AttendanceSummaryBottomSheet;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.activity.v3.AttendanceReviewActivity;
import com.rennonor.SchoolDiary.activity.v3.PeriodListActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class AttendanceJobsTest extends ServerTest {

    /**
     * Today in the default time zone, in the same yyyy-MM-dd form as the date field of each stored
     * attendance row.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Without a real action bar no menu exists in the test, so the activity's own
     * onCreateOptionsMenu fills a MenuBuilder that the tests can pick items from.
     */
    static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Set by withMenu and read by the tests right after it; each call replaces it.
     */
    private static Menu attendanceMenu;

    /** Starts the next screen and makes its options menu before any answer arrives, as the first frame would. */
    private static <T extends Activity> T withMenu(Activity from, Class<T> cls) throws InterruptedException {
        // The intent is taken from the screen that started it, and getNextStartedActivity consumes
        // it, so each start can be built only once. Only create has run when the menu is made, so
        // its items exist before start and resume load anything.
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).create();
        attendanceMenu = menu(controller.get());
        T activity = controller.start().postCreate(null).resume().visible().get();
        settle();
        return activity;
    }

    /**
     * Waits for the work the item starts before the caller asserts.
     */
    static void select(Activity activity, Menu menu, int id) throws InterruptedException {
        activity.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    /** Opens Attendance from the teacher's Home and picks Class 1 A. */
    private static PeriodListActivity periods(HomeActivity home) throws Exception {
        // Clicking position 0 picks the first grade row, the class that D1 checks is listed first.
        GradesActivity grades = build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        list.performItemClick(null, 0, 0);
        return next(grades, PeriodListActivity.class);
    }

    private static JsonObject mark(long childId, long periodId) {
        // Gives null when no mark exists for that child, period and today; D3 uses this to show
        // that nothing was stored.
        for (JsonElement e : server.data.getAsJsonArray("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("childId").getAsLong() == childId && a.get("periodId").getAsLong() == periodId && TODAY.equals(a.get("date").getAsString())) return a;
        }
        return null;
    }

    private static View row(GridView grid, int position) {
        // Builds a row view straight from the adapter with no recycled view, so the grid need not
        // be laid out.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void D1_gradesShowTodaysCountsAndOpenTheirPeriods() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesActivity grades = build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Class 1-A", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The present count is matched by a pattern because it depends on marks already stored for
        // today; only the total of 2 is fixed.
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().matches("Present today: \\d / 2"));
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(grades).getNextStartedActivity();
        assertEquals(PeriodListActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void D2_D3_D4_markAPeriodWithSearchMarkAllAndGridThenReviewAndSubmit() throws Exception {
        PeriodListActivity periods = periods(home("vikram.mehta@example.com", "teacher123", 0));
        RecyclerView periodList = periods.findViewById(R.id.recyclerView);
        layout(periodList);
        assertTrue(periodList.getAdapter().getItemCount() > 0);
        periodList.findViewHolderForAdapterPosition(0).itemView.performClick();
        AttandanceActivity attendance = withMenu(periods, AttandanceActivity.class);
        Menu menu = attendanceMenu;
        GridView grid = attendance.findViewById(R.id.grid);
        // The first period's grid lists both children of the class.
        assertEquals(2, grid.getAdapter().getCount());

        click(attendance, R.id.markAllPresentText);
        // Marking all gives 2 of 2. The search then narrows the grid to one child, and tapping
        // that row unmarks it, giving 1 of 2.
        assertEquals("2/2", ((TextView) attendance.findViewById(R.id.showPresentCount)).getText().toString());
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("kabir", false);
        assertEquals(1, grid.getAdapter().getCount());
        row(grid, 0).performClick();
        assertEquals("1/2", ((TextView) attendance.findViewById(R.id.showPresentCount)).getText().toString());
        select(attendance, menu, R.id.action_list_type);
        // Switching the list type shows three columns and both children again.
        assertEquals(3, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());

        select(attendance, menu, R.id.action_update);
        // The review screen splits the children into one absent tab and one present tab.
        AttendanceReviewActivity review = next(attendance, AttendanceReviewActivity.class);
        com.google.android.material.tabs.TabLayout tabs = review.findViewById(com.rennonor.npsdiary.R.id.tabs);
        assertEquals("Absent - 1", tabs.getTabAt(0).getText().toString());
        assertEquals("Present - 1", tabs.getTabAt(1).getText().toString());
        click(review, R.id.submitBtn);
        // A stored mode of 1 means present and 0 absent, here for the first period of today.
        assertEquals(1, mark(1001, 1).get("mode").getAsLong());
        assertEquals(0, mark(1003, 1).get("mode").getAsLong());
        assertTrue(review.isFinishing());
    }

    @Test
    public void D3_attendanceTakenOfflineIsKeptAndSentWhenOnlineAgain() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        PeriodListActivity periods = periods(home);
        // The general attendance entry stores marks under period 0, as the assertions below check.
        click(periods, R.id.textGeneralAttendance);
        AttandanceActivity online = withMenu(periods, AttandanceActivity.class);
        assertEquals(2, ((GridView) online.findViewById(R.id.grid)).getAdapter().getCount());
        online.finish();

        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) periods.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline part.
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the submit below must send nothing and store nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(periods, R.id.textGeneralAttendance);
        AttandanceActivity offline = withMenu(periods, AttandanceActivity.class);
        GridView grid = offline.findViewById(R.id.grid);
        layout(grid);
        assertEquals(2, grid.getAdapter().getCount());
        click(offline, R.id.markAllPresentText);
        select(offline, attendanceMenu, R.id.action_update);
        AttendanceReviewActivity review = next(offline, AttendanceReviewActivity.class);
        int posts = server.log.size();
        click(review, R.id.submitBtn);
        // The request log keeps its size and no mark is stored, so the marks wait on the device.
        assertEquals(posts, server.log.size());
        assertEquals(null, mark(1001, 0));

        shadowOf(manager).setActiveNetworkInfo(network);
        // The same review submits again once the network is back, and both children are stored as
        // present.
        click(review, R.id.submitBtn);
        assertEquals(1, mark(1001, 0).get("mode").getAsLong());
        assertEquals(1, mark(1003, 0).get("mode").getAsLong());
        GradesActivity grades = build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        // The grade's count then reads two of two, from the marks just sent.
        assertEquals("Present today: 2 / 2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void D4_submittingWithNoChildMarkedIsRefused() throws Exception {
        PeriodListActivity periods = periods(home("vikram.mehta@example.com", "teacher123", 0));
        click(periods, R.id.textGeneralAttendance);
        // The screen is only created, never started or resumed, so no child is marked when the
        // update item is picked.
        org.robolectric.android.controller.ActivityController<AttandanceActivity> controller =
                org.robolectric.Robolectric.buildActivity(AttandanceActivity.class, shadowOf(periods).getNextStartedActivity()).create();
        Menu menu = menu(controller.get());
        controller.get().onOptionsItemSelected(menu.findItem(R.id.action_update));
        AttendanceReviewActivity review = next(controller.get(), AttendanceReviewActivity.class);
        int marks = server.data.getAsJsonArray("attendance").size();
        click(review, R.id.submitBtn);
        // The request still goes out, but the stored marks keep their count and the error dialog
        // shows the generic message.
        assertTrue(server.log.contains("POST /api/attendance"));
        assertEquals(marks, server.data.getAsJsonArray("attendance").size());
        assertEquals(review.getString(R.string.oops_something_went_wrong_please_try_again_later),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void D4_reviewKeepsItsChildrenAfterARotation() throws Exception {
        PeriodListActivity periods = periods(home("vikram.mehta@example.com", "teacher123", 0));
        click(periods, R.id.textGeneralAttendance);
        AttandanceActivity attendance = withMenu(periods, AttandanceActivity.class);
        click(attendance, R.id.markAllPresentText);
        select(attendance, attendanceMenu, R.id.action_update);
        org.robolectric.android.controller.ActivityController<AttendanceReviewActivity> review =
                org.robolectric.Robolectric.buildActivity(AttendanceReviewActivity.class, shadowOf(attendance).getNextStartedActivity()).setup();
        review.recreate();
        settle();
        ViewPager pager = review.get().findViewById(com.rennonor.npsdiary.R.id.viewPager);
        // Page 1 is the present tab; both children were marked present before the rotation.
        RecyclerView present = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).requireView().findViewById(R.id.recyclerView);
        assertEquals(2, present.getAdapter().getItemCount());
        // Sorting by name must keep the same two children.
        select(review.get(), menu(review.get()), R.id.by_name);
        assertEquals(2, present.getAdapter().getItemCount());
    }

    /**
     * Finds a row by its first text; a missing row fails the test with that text.
     */
    static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString().equals(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    private static void addMark(long childId, long periodId, long mode) {
        // Any existing mark for today is removed first, so one child and period never have two
        // rows. When none exists, remove is handed null and the array is left unchanged.
        server.data.getAsJsonArray("attendance").remove(mark(childId, periodId));
        JsonObject a = new JsonObject();
        a.addProperty("childId", childId);
        a.addProperty("date", TODAY);
        a.addProperty("periodId", periodId);
        a.addProperty("mode", mode);
        a.addProperty("markedBy", 201);
        server.data.getAsJsonArray("attendance").add(a);
    }

    @Test
    public void D5_parentsMonthCalendarShowsTheMarksAndADaysPeriods() throws Exception {
        // One present period and one absent period for today, to be shown on the calendar and in
        // the day's summary.
        addMark(1001, 1, 1);
        addMark(1001, 2, 0);
        HomeActivity home = home("anita.rao@example.com", "parent123", 0);
        GradesActivity children = build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = children.findViewById(R.id.gradesList);
        int aarav = rowWith(list, "Aarav Rao");
        list.performItemClick(null, aarav, aarav);
        CalendarActivity calendar = next(children, CalendarActivity.class);

        CaldroidFragment caldroid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendarContainer);
        DateTime today = DateTime.today(TimeZone.getDefault());
        // Today's cell must carry a set background colour from the marks stored above.
        assertEquals(0xFF9FE554, ((ColorDrawable) caldroid.getBackgroundForDateTimeMap().get(CalendarHelper.convertDateToDateTime(new Date()))).getColor());
        tapDay(caldroid, today);
        settle();
        AttendanceSummaryBottomSheet sheet = (AttendanceSummaryBottomSheet) calendar.getSupportFragmentManager().findFragmentByTag("AttendanceSummaryBottomSheet");
        RecyclerView periods = sheet.requireView().findViewById(R.id.list);
        layout(periods);
        // The day's sheet lists both periods, present first and absent second.
        assertEquals(2, periods.getAdapter().getItemCount());
        assertEquals("Present", ((TextView) periods.getChildAt(0).findViewById(R.id.attendanceStatus)).getText().toString());
        assertEquals("Absent", ((TextView) periods.getChildAt(1).findViewById(R.id.attendanceStatus)).getText().toString());
    }

    private static void tapDay(CaldroidFragment caldroid, DateTime date) {
        // The month pages are held in a small fixed set of fragments, so the pager position modulo
        // NUMBER_OF_PAGES picks the one on screen.
        DateGridFragment page = caldroid.getFragments().get(caldroid.getDateViewPager().getCurrentItem() % CaldroidFragment.NUMBER_OF_PAGES);
        for (int day = 0; day < page.getGridAdapter().getCount(); day++) {
            // Walks the shown month's cells and clicks the first one that matches the day; a day
            // not on the page leads to no click.
            if (page.getGridAdapter().getDatetimeList().get(day).isSameDayAs(date)) {
                page.getGridView().performItemClick(null, day, day);
                return;
            }
        }
    }

    @Test
    public void D5_teachersMonthSummaryOpensADaysAttendanceOfTheGrade() throws Exception {
        PeriodListActivity periods = periods(home("vikram.mehta@example.com", "teacher123", 0));
        click(periods, R.id.textGeneralAttendance);
        AttandanceActivity attendance = withMenu(periods, AttandanceActivity.class);
        select(attendance, attendanceMenu, R.id.action_month_summary);
        CalendarActivity calendar = next(attendance, CalendarActivity.class);
        CaldroidFragment caldroid = (CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.calendarContainer);
        DateTime first = DateTime.today(TimeZone.getDefault()).getStartOfMonth();
        // The first of the month is always on the current page, and a teacher's tap opens that
        // day's attendance.
        tapDay(caldroid, first);
        Intent day = shadowOf(calendar).getNextStartedActivity();
        assertEquals(AttandanceActivity.class.getName(), day.getComponent().getClassName());
        // The day is passed as milliseconds at the start of that date in the default zone, along
        // with the grade, here id 11.
        assertEquals(first.getMilliseconds(TimeZone.getDefault()), day.getLongExtra("DateIntent", 0));
        assertEquals(11, ((com.rennonor.SchoolDiary.pojo.Grade) day.getSerializableExtra("grade_details")).getId());
    }

    @Test
    public void D6_branchAdminMarksStaffAttendanceWithAType() throws Exception {
        HomeActivity home = home("priya.nair@example.com", "admin123", 0);
        StaffAttendanceActivity staff = build(openHomeRow(home, R.id.menu_staff_attendance), StaffAttendanceActivity.class);
        ListView list = staff.findViewById(R.id.staffList);
        int vikram = rowWith(list, "Vikram Mehta");
        list.performItemClick(null, vikram, vikram);
        // The dialog's third entry is chosen; it is stored as mode "2" with attendance type 3 and
        // shown as "Late arrival".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        settle();
        JsonObject saved = null;
        for (JsonElement e : server.data.getAsJsonArray("staffAttendance")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("userId").getAsLong() == 201 && TODAY.equals(a.get("date").getAsString())) saved = a;
        }
        assertEquals("2", saved.get("mode").getAsString());
        assertEquals(3, saved.get("attendanceTypeId").getAsLong());
        assertEquals("Late arrival", ((TextView) list.getAdapter().getView(vikram, null, list).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void D7_weekTimetableShowsDaysPeriodsAHolidayAndMovesBetweenWeeks() throws Exception {
        // A school holiday for today is added as an event, so the timetable shows it on today's
        // tab.
        JsonObject holiday = new JsonObject();
        holiday.addProperty("id", 99);
        holiday.addProperty("schoolId", 1);
        holiday.addProperty("type", "school");
        holiday.add("ids", new com.google.gson.JsonArray());
        holiday.addProperty("description", "Rain holiday");
        holiday.addProperty("start", TODAY + "T00:00:00");
        holiday.addProperty("end", TODAY + "T00:00:00");
        holiday.addProperty("holiday", true);
        holiday.addProperty("status", "approved");
        holiday.addProperty("createdBy", 301);
        server.data.getAsJsonArray("events").add(holiday);
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesSectionActivity grades = build(openHomeRow(home, R.id.menu_time_table), GradesSectionActivity.class);
        ListView list = grades.findViewById(R.id.gradesSectionList);
        list.performItemClick(null, rowWith(list, "Class 1-A"), 0);
        TimeTableTabActivity timetable = next(grades, TimeTableTabActivity.class);

        ViewPager pager = timetable.findViewById(com.rennonor.npsdiary.R.id.viewPager);
        // The pager opens on today's tab, so another tab is picked to check an ordinary day.
        int todayTab = pager.getCurrentItem();
        int otherTab = todayTab == 0 ? 1 : 0;
        pager.setCurrentItem(otherTab);
        settle();
        View other = ((Fragment) pager.getAdapter().instantiateItem(pager, otherTab)).requireView();
        ListView day = other.findViewById(R.id.timeTableList);
        // That day lists four periods, and its first subject depends on which tab was taken.
        assertEquals(4, day.getAdapter().getCount());
        assertEquals(otherTab == 0 ? "English" : "Maths", ((TextView) day.getAdapter().getView(0, null, day).findViewById(android.R.id.text2)).getText().toString());
        pager.setCurrentItem(todayTab);
        settle();
        View today = ((Fragment) pager.getAdapter().instantiateItem(pager, todayTab)).requireView();
        assertEquals(View.VISIBLE, today.findViewById(R.id.timeTableHoliday).getVisibility());

        pager.setCurrentItem(0);
        settle();
        int requests = server.log.size();
        // The first timetable row is taken out so that the previous week's Monday comes back
        // empty; it is put back below.
        JsonElement mondayRow = server.data.getAsJsonArray("timetable").remove(0);
        click(timetable, R.id.btnPrevious);
        Calendar monday = Calendar.getInstance();
        // The test takes the tab index as days since Monday, so stepping back that many days and
        // then seven more gives the previous Monday; on tab 2, for example, that is nine days
        // back.
        monday.add(Calendar.DATE, -todayTab - 7);
        // The request for the earlier week must carry that Monday as fromDate, along with grade
        // 11.
        assertTrue(server.log.subList(requests, server.log.size()).toString().contains("timetable?childId=0&gradeId=11&fromDate=" + new SimpleDateFormat("yyyy-MM-dd").format(monday.getTime())));
        View emptyMonday = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).requireView();
        assertEquals(0, ((ListView) emptyMonday.findViewById(R.id.timeTableList)).getAdapter().getCount());
        // Both changes to the shared server data are undone, so later tests see it as before.
        server.data.getAsJsonArray("timetable").add(mondayRow);
        server.data.getAsJsonArray("events").remove(holiday);
    }
}
