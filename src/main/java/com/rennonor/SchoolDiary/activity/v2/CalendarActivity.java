/*
 * Shows a month calendar for either a grade or one child, chosen by the "isGrade" extra, and marks
 * the month's holidays on it. onCreate builds the Caldroid fragment for the current month and
 * calls loadHolidays. Each month change, or the refresh action, moves the shared month field and
 * calls loadHolidays again. For a child, loadHolidays also fetches the month's marks, caches them
 * per monthKey and colours the days through showMarks. Tapping a day either opens the grade's
 * attendance or shows the child's summary sheet.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.fragments.AttendanceSummaryBottomSheet;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.AttendanceHolidayResponse;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.pojo.HolidayEvent;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import hirondelle.date4j.DateTime;

/**
 * Month calendar of attendance with the month's holidays marked. For a grade ("isGrade"), a past
 * or present day opens that day's attendance of the grade; for a child ("child_details"), the
 * child's days are coloured present or absent and a day shows its periods in
 * AttendanceSummaryBottomSheet.
 */
public class CalendarActivity extends BaseActivity {

    /**
     * Read once in onCreate and used afterwards: grade mode needs "grade_details" and child mode
     * needs "child_details", because the other of the two is dereferenced without a null check.
     */
    private boolean isGrade;
    private Grade grade;
    private Child child;
    private CaldroidFragment caldroidFragment;
    /**
     * The month on screen; loadHolidays, monthKey and showMarks all read it, and onChangeMonth
     * moves it to day 1 of the new month.
     */
    private final Calendar month = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        isGrade = getIntent().getBooleanExtra("isGrade", false);
        grade = (Grade) getIntent().getSerializableExtra("grade_details");
        child = (Child) getIntent().getSerializableExtra("child_details");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calendar_title);
        // A grade shows its display text; a child shows the first name, with the last name added
        // after a space only when it is present.
        toolbar.setSubtitle(isGrade ? grade.getDisplayText() : child.getFirstName() + (child.getLastName() != null ? " " + child.getLastName() : ""));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        // Caldroid months run from 1 to 12 while Calendar.MONTH runs from 0 to 11, hence the +1;
        // onChangeMonth undoes it with -1.
        args.putInt(CaldroidFragment.MONTH, month.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, month.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);
        // Days after today cannot be picked; onSelectDate also ignores any date after the current
        // moment.
        caldroidFragment.setMaxDate(new Date());
        // "ISTODAY" only highlights today; it does not open the day.
        if (getIntent().getBooleanExtra("ISTODAY", false)) {
            caldroidFragment.setSelectedDate(new Date());
        }
        caldroidFragment.setCaldroidListener(listener);
        // The listener is attached before the commit so the first month shown already reports its
        // taps and month changes.
        getSupportFragmentManager().beginTransaction().replace(R.id.calendarContainer, caldroidFragment).commit();
        loadHolidays();
    }

    private final CaldroidListener listener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            if (date.after(new Date())) {
                return;
            }
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            if (isGrade) {
                Intent intent = new Intent(CalendarActivity.this, AttandanceActivity.class);
                intent.putExtra("DateIntent", date.getTime());
                intent.putExtra("grade_details", grade);
                intent.putExtra("periodId", 0L);
                startActivity(intent);
                // The calendar closes after handing the day to the attendance screen, so going
                // back skips it.
                finish();
            } else {
                // DateTime.forDateOnly takes a 1-based month, so the Calendar month gets +1 here
                // as well.
                AttendanceSummaryBottomSheet.Companion.newInstanceForParentView(child.getId(),
                        DateTime.forDateOnly(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)))
                        .show(getSupportFragmentManager(), "AttendanceSummaryBottomSheet");
            }
        }

        @Override
        public void onChangeMonth(int newMonth, int year) {
            // Pinning the day to 1 keeps the month valid for getActualMaximum and monthKey,
            // whatever today's day of month is.
            month.set(year, newMonth - 1, 1);
            loadHolidays();
        }
    };

    /**
     * The holidays of the month on screen, sent as M/d/yyyy.
     */
    private void loadHolidays() {
        // Builds M/d/yyyy bounds for the whole month; for example, a 30-day month 4 gives "4/1/"
        // and "4/30/" followed by the year.
        String prefix = (month.get(Calendar.MONTH) + 1) + "/";
        String year = "/" + month.get(Calendar.YEAR);
        TaskExecutor.execute(new AttendanceTask.GetAllHoliday(holidayListener, prefix + 1 + year,
                prefix + month.getActualMaximum(Calendar.DAY_OF_MONTH) + year, loggedInUserId));
        if (!isGrade) {
            // Marks are only coloured for a child; a grade calendar shows holidays alone.
            loadMarks(monthKey());
        }
    }

    /**
     * "childId/year-month" of the month on screen, the path of its marks and their cache key.
     */
    private String monthKey() {
        // Month is 1-based and has no padding, so a child id 7 in month 3 gives "7/" + year +
        // "-3".
        return child.getId() + "/" + month.get(Calendar.YEAR) + "-" + (month.get(Calendar.MONTH) + 1);
    }

    /**
     * The child's marks of the month, kept for offline use: {"attendance":[{"dateTime":S,"mode":L}]}.
     */
    private void loadMarks(final String key) {
        TaskExecutor.execute(new AttendanceTask.GetAttendance(new CustomListener.ResponseListener() {
            @Override
            public void onSuccess(String response, long forUserId) {
                // The fresh response replaces the cached copy for this month before it is drawn.
                UserPreferenceManager.Companion.forUser(loggedInUserId, CalendarActivity.this).setAttendanceForMonth(response, key);
                showMarks(key);
            }

            @Override
            public void onError(String error, long forUserId) {
                // On failure the cached copy from an earlier load is drawn instead, if there is
                // one.
                showMarks(key);
            }
        }, key, false, loggedInUserId));
    }

    private void showMarks(String key) {
        AttendanceHolidayResponse marks = UserPreferenceManager.Companion.forUser(loggedInUserId, this).getAttendanceForMonth(key);
        // Drops the result when nothing is cached, or when the user has moved to another month
        // while the fetch was running, so stale colours never land on the wrong month.
        if (marks.getAttendance() == null || !key.equals(monthKey())) {
            return;
        }
        for (AttendanceHolidayResponse.Day day : marks.getAttendance()) {
            // Mode 0 is coloured absent, mode 4 leave, and every other mode present.
            int color = day.getMode() == 0 ? R.color.calendar_absent : day.getMode() == 4 ? R.color.calendar_leave : R.color.calendar_present;
            caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(color)), DateUtils.getDateFromString(day.getDateTime()));
        }
        caldroidFragment.refreshView();
    }

    private final CustomListener.StringListener holidayListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            // A null parse result, for example from an empty response, leaves the calendar
            // untouched.
            List<HolidayEvent> holidays = new Gson().fromJson(response, new TypeToken<List<HolidayEvent>>() {
            }.getType());
            if (holidays != null) {
                for (HolidayEvent holiday : holidays) {
                    // Holidays and marks both set the day's background, so for a day that has
                    // both, whichever response arrives later decides the colour.
                    caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.calendar_holiday)),
                            DateUtils.getDateFromString(holiday.getDateTime()));
                }
                caldroidFragment.refreshView();
            }
        }

        @Override
        public void onError(String error) {
        }

        @Override
        public void onUnauthorized() {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action only appears when the caller passes "enable_menu".
        if (getIntent().getBooleanExtra("enable_menu", false)) {
            getMenuInflater().inflate(R.menu.menu_refresh, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_refresh) {
            // Refresh reloads the holidays and, for a child, the marks of the month on screen.
            loadHolidays();
        }
        return true;
    }
}
