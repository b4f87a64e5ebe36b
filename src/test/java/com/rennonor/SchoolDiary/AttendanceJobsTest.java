package com.rennonor.SchoolDiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.activity.HomeActivity;
import com.rennonor.SchoolDiary.activity.v2.AttandanceActivity;
import com.rennonor.SchoolDiary.activity.v2.GradesActivity;
import com.rennonor.SchoolDiary.activity.v3.AttendanceReviewActivity;
import com.rennonor.SchoolDiary.activity.v3.PeriodListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AttendanceJobsTest extends ServerTest {

    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /**
     * Robolectric makes a new application per test, but two statics outlive it: the view-model
     * factory keeps the first test's application and AppRennonor keeps its databases.
     */
    @Before
    public void forgetLastTestsApplication() throws Exception {
        java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        java.lang.reflect.Field helpers = AppRennonor.class.getDeclaredField("helpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
    }

    /** The server refuses attendance on Sundays. */
    private static void assumeSchoolDay() {
        assumeTrue(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
    }

    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Menu attendanceMenu;

    /** Starts the next screen and makes its options menu before any answer arrives, as the first frame would. */
    private static <T extends Activity> T withMenu(Activity from, Class<T> cls) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).create();
        attendanceMenu = menu(controller.get());
        T activity = controller.start().postCreate(null).resume().visible().get();
        settle();
        return activity;
    }

    private static void select(Activity activity, Menu menu, int id) throws InterruptedException {
        activity.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    /** Logs the teacher in, opens Attendance from Home, picks Class 1 A. */
    private static PeriodListActivity periods() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesActivity grades = Robolectric_build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        list.performItemClick(null, 0, 0);
        return next(grades, PeriodListActivity.class);
    }

    private static <T extends Activity> T Robolectric_build(Intent intent, Class<T> cls) throws InterruptedException {
        T activity = org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    private static JsonObject mark(long childId, long periodId) {
        for (JsonElement e : server.data.getAsJsonArray("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("childId").getAsLong() == childId && a.get("periodId").getAsLong() == periodId && TODAY.equals(a.get("date").getAsString())) return a;
        }
        return null;
    }

    private static View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void D1_gradesShowTodaysCountsAndOpenTheirPeriods() throws Exception {
        HomeActivity home = home("vikram.mehta@example.com", "teacher123", 0);
        GradesActivity grades = Robolectric_build(openHomeRow(home, R.id.menu_attendance), GradesActivity.class);
        ListView list = grades.findViewById(R.id.gradesList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Class 1-A", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().matches("Present today: \\d / 2"));
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(grades).getNextStartedActivity();
        assertEquals(PeriodListActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void D2_D3_D4_markAPeriodWithSearchMarkAllAndGridThenReviewAndSubmit() throws Exception {
        assumeSchoolDay();
        PeriodListActivity periods = periods();
        RecyclerView periodList = periods.findViewById(R.id.recyclerView);
        layout(periodList);
        assertTrue(periodList.getAdapter().getItemCount() > 0);
        periodList.findViewHolderForAdapterPosition(0).itemView.performClick();
        AttandanceActivity attendance = withMenu(periods, AttandanceActivity.class);
        Menu menu = attendanceMenu;
        GridView grid = attendance.findViewById(R.id.grid);
        assertEquals(2, grid.getAdapter().getCount());

        click(attendance, R.id.markAllPresentText);
        assertEquals("2/2", ((TextView) attendance.findViewById(R.id.showPresentCount)).getText().toString());
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("kabir", false);
        assertEquals(1, grid.getAdapter().getCount());
        row(grid, 0).performClick();
        assertEquals("1/2", ((TextView) attendance.findViewById(R.id.showPresentCount)).getText().toString());
        select(attendance, menu, R.id.action_list_type);
        assertEquals(3, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());

        select(attendance, menu, R.id.action_update);
        AttendanceReviewActivity review = next(attendance, AttendanceReviewActivity.class);
        com.google.android.material.tabs.TabLayout tabs = review.findViewById(com.rennonor.npsdiary.R.id.tabs);
        assertEquals("Absent - 1", tabs.getTabAt(0).getText().toString());
        assertEquals("Present - 1", tabs.getTabAt(1).getText().toString());
        click(review, R.id.submitBtn);
        assertEquals(1, mark(1001, 1).get("mode").getAsLong());
        assertEquals(0, mark(1003, 1).get("mode").getAsLong());
        assertTrue(review.isFinishing());
    }
}
