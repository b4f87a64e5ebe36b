/*
 * Shows one Monday-to-Sunday week of a child's timetable as seven swipeable day tabs, with the
 * selected day's date in a header. onCreate computes the week bounds. init reads the grade and
 * child ids from the intent and sets calendar to now. getHoliday requests the month's holidays,
 * and getAllTimeTable loads the week from the local database, or from the network when nothing is
 * cached and the device is online. setupViewPager matches each timetable row to a weekday by its
 * formatted date string and fills day fragments that are kept and reused across weeks. The static
 * calendar and selectedPositon are shared by the tab listener and the next and previous buttons,
 * which step the header one day at a time and load the adjacent week when stepping past Sunday or
 * before Monday.
 */
package com.rennonor.SchoolDiary.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.TimeTableTask;
import com.rennonor.SchoolDiary.fragments.TimeTableFragment;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.HolidayEvent;
import com.rennonor.SchoolDiary.pojo.TimeTable;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Timetable Tab Screen
 */
public class TimeTableTabActivity extends BaseFragmentActivity implements View.OnClickListener {

    private Context context;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewPagerAdapter adapter;
    /**
     * Bounds of the displayed week, Monday through the following Sunday, used as the range for
     * every database read and network request in this class.
     */
    private Date startDate, endDate;

    /**
     * timeTableList holds the parsed server response; timeTables holds the rows read back from the
     * database for the current week, which is what setupViewPager displays.
     */
    private List<TimeTable> timeTableList, timeTables;
    private TextView tv_month, noDataText;
    private ImageView btnNext;
    /**
     * Static, so every instance of this activity shares it; it holds the day shown in the header
     * and is moved by the tab listener and the next and previous buttons.
     */
    private static Calendar calendar;
    /**
     * Index of the selected tab, 0 for Monday to 6 for Sunday; onClick briefly pushes it to 7 or
     * -1 to detect stepping into the next or previous week.
     */
    private int selectedPositon;
    private List<HolidayEvent> holidays;
    /**
     * Each day of the displayed week formatted as yyyy-MM-dd'T'00:00:00'Z', compared by string
     * equality with TimeTable.getDate().
     */
    private String dateMon, dateTue, dateWed, dateThu, dateFri, dateSat, dateSun;

    /**
     * One fragment per weekday, created the first time that day has a row and afterwards refilled
     * through loadDay rather than replaced.
     */
    private TimeTableFragment monFragment, tueFragment, wedFragment, thuFragment, friFragment, satFragment, sunFragment;

    /**
     * Both stay 0 when the intent carries no grade or child extra, and are passed unchanged to the
     * database and the timetable request.
     */
    private long gradeId = 0, childId = 0;

    private Child selectedChild;

    private String date;

    private boolean forwordBackwordCheck;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.time_table_activity);

        try {
            db = AppRennonor.getSqliteHelper(AppRennonor.getLoggedInUserId()).mOpenHelper;
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(43543);

        Calendar calStart = Calendar.getInstance();
        calStart.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, Sunday's DAY_OF_WEEK is 1, so the shift on the next step
        // alone would give 2 - 1 = +1 and jump to the next Monday. Stepping back one day to
        // Saturday first gives 2 - 7 = -5 and lands on the Monday before, so Sunday belongs to the
        // week it ends.
        if (calStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calStart.add(Calendar.DATE, calStart.get(Calendar.DAY_OF_WEEK) * -1);
        }
        calStart.add(Calendar.DAY_OF_WEEK, calStart.getFirstDayOfWeek() - calStart.get(Calendar.DAY_OF_WEEK));
        startDate = calStart.getTime();
        // Cloned so the end keeps the start's time of day; Monday plus 6 days is Sunday.
        Calendar calEnd = (Calendar) calStart.clone();
        calEnd.add(Calendar.DAY_OF_YEAR, 6);
        endDate = calEnd.getTime();

        // Order matters: init sets the static calendar and the views, and getHoliday and
        // getAllTimeTable then read them.
        init();
        getHoliday();
        getAllTimeTable();
    }

    /**
     * Collects each day from startdate, stepping one day, while strictly before enddate, so
     * enddate itself is left out. For a Monday and the Sunday six days later at the same time of
     * day, this yields six dates, Monday to Saturday. If enddate is not after startdate the list
     * is empty.
     */
    public List<Date> getDaysBetweenDates(Date startdate, Date enddate) {
        List<Date> dates = new ArrayList<Date>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startdate);
        while (calendar.getTime().before(enddate)) {
            Date result = calendar.getTime();
            dates.add(result);
            calendar.add(Calendar.DATE, 1);
        }
        return dates;
    }

    /**
     * set toolBar and other views and read the intent extras
     */
    public void init() {

        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.time_table));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        // The grade extra is unboxed to long and the child extra supplies childId; without them
        // both ids keep their default 0.
        if (getIntent().getSerializableExtra("grade_details") != null) {
            gradeId = (long) getIntent().getSerializableExtra("grade_details");
        }
        if (getIntent().getSerializableExtra("child_details") != null) {
            selectedChild = (Child) getIntent().getSerializableExtra("child_details");
            childId = selectedChild.getId();
        }

        btnNext = (ImageView) findViewById(R.id.btnNext);
        tv_month = (TextView) findViewById(R.id.tv_month);
        noDataText = (TextView) findViewById(com.rennonor.npsdiary.R.id.noDataText);
        // calendar starts at the current moment; setHeaderDate zeroes its time fields once
        // holidays have been loaded.
        calendar = Calendar.getInstance();
        setHeaderDate(calendar);
    }

    /**
     * get all time table items
     */
    public void getAllTimeTable() {
        // Cached rows for the week are read first. Online, a request is sent only when that read
        // finds nothing; otherwise the cached week is shown. Offline, setupViewPager runs with
        // whatever is cached, and with an empty list it only rebinds the tabs and leaves the pager
        // and the no-data text as they are.
        timeTables = db.getTimeTable(childId, gradeId, startDate, endDate);
        Logger.logger("timeTablesSize = " + timeTables.size());
        if (!IOUtils.isConnectingToInternet(getApplicationContext())) {

            AppRennonor.checkNetworkConnection(context);
            setupViewPager(calendar, startDate, endDate);//set view pager if data already exist

        } else {
            // The time part of the pattern is literal, so both bounds are sent as midnight with a
            // Z suffix whatever their actual time of day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.getDefault());
            String startDt = format.format(startDate);
            String endDt = format.format(endDate);
            if (timeTables == null || timeTables.size() == 0) {
                new TimeTableTask.GetTimeTable(context, timeTableGetListener, true, childId, gradeId, startDt, endDt, loggedInUserId).execute();

            } else {
                setupViewPager(calendar, startDate, endDate);
            }
        }

    }


    /**
     * get all current month holiday and set with header view
     */
    public void getHoliday() {
        // Builds month/day/year strings for the month calendar is in, without padding the day:
        // month 04, which has 30 days, gives 04/1/yyyy and 04/30/yyyy with the year in place of
        // yyyy. The result reaches getAllHolidayListener.
        SimpleDateFormat monthDate = new SimpleDateFormat("MM");
        String month_name = monthDate.format(calendar.getTime());
        SimpleDateFormat yearDate = new SimpleDateFormat("yyyy");
        String year_name = yearDate.format(calendar.getTime());

        String startDate = month_name + "/" + calendar.getActualMinimum(Calendar.DAY_OF_MONTH) + "/" + year_name;
        String endDate = month_name + "/" + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + year_name;
        TaskExecutor.execute(new AttendanceTask.GetAllHoliday(getAllHolidayListener, startDate, endDate, loggedInUserId));
    }

    /**
     * set viewpager and all the tab with data all week
     */
    private void setupViewPager(Calendar calendar_n, Date startDate, Date endDate) {
        // Views are looked up on every call because this runs at start and again whenever another
        // week is shown.
        viewPager = (ViewPager) findViewById(com.rennonor.npsdiary.R.id.viewPager);
        tabLayout = (TabLayout) findViewById(com.rennonor.npsdiary.R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.computeScroll();
        List<Date> allWeekList = getDaysBetweenDates(startDate, endDate);

        // Same literal-midnight pattern as the request, so a row matches a day only if its date
        // string is in exactly this form.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.getDefault());
        dateMon = simpleDate.format(allWeekList.get(0));
        dateTue = simpleDate.format(allWeekList.get(1));
        dateWed = simpleDate.format(allWeekList.get(2));
        dateThu = simpleDate.format(allWeekList.get(3));
        dateFri = simpleDate.format(allWeekList.get(4));
        dateSat = simpleDate.format(allWeekList.get(5));
        // Sunday is formatted from endDate because getDaysBetweenDates leaves the end out; indexes
        // 0 to 5 hold Monday to Saturday.
        dateSun = simpleDate.format(endDate);


        //get current week all day data & check it set data to tab according date type
        if (timeTables != null && timeTables.size() > 0) {
            viewPager.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            // Each existing day is emptied first, so a weekday with no row in this week shows no
            // periods rather than the previous week's.
            for (TimeTableFragment day : new TimeTableFragment[]{monFragment, tueFragment, wedFragment, thuFragment, friFragment, satFragment, sunFragment}) {
                if (day != null) day.loadDay(null);
            }
            // Rows are matched to a weekday by exact string; a null row, a row with a null date,
            // or a date outside the week is skipped.
            for (TimeTable timetable : timeTables) {
                if (timetable != null && timetable.getDate() != null) {
                    if (timetable.getDate().equals(dateMon)) {
                        if (monFragment != null) {
                            monFragment.loadDay(timetable.getDayPlan());
                        } else {
                            monFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateTue)) {
                        if (tueFragment != null) {
                            tueFragment.loadDay(timetable.getDayPlan());
                        } else {

                            tueFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateWed)) {
                        if (wedFragment != null) {
                            wedFragment.loadDay(timetable.getDayPlan());
                        } else {

                            wedFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateThu)) {
                        if (thuFragment != null) {
                            thuFragment.loadDay(timetable.getDayPlan());
                        } else {
                            thuFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateFri)) {
                        if (friFragment != null) {
                            friFragment.loadDay(timetable.getDayPlan());
                        } else {
                            friFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateSat)) {
                        if (satFragment != null) {
                            satFragment.loadDay(timetable.getDayPlan());
                        } else {
                            satFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    } else if (timetable.getDate().equals(dateSun)) {
                        if (sunFragment != null) {
                            sunFragment.loadDay(timetable.getDayPlan());
                        } else {
                            sunFragment = new TimeTableFragment(context, timetable.getDayPlan());
                        }
                    }
                }
            }
            // A new adapter is built each time with the fragments in Monday-to-Sunday order, so
            // tab index i is the i-th day from Monday.
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(monFragment, getResources().getString(R.string.monday));
            adapter.addFragment(tueFragment, getResources().getString(R.string.tuesday));
            adapter.addFragment(wedFragment, getResources().getString(R.string.wednesday));
            adapter.addFragment(thuFragment, getResources().getString(R.string.thursday));
            adapter.addFragment(friFragment, getResources().getString(R.string.friday));
            adapter.addFragment(satFragment, getResources().getString(R.string.saturday));
            adapter.addFragment(sunFragment, getResources().getString(R.string.sunday));
            viewPager.setAdapter(adapter);
            // getCurrentDayInt gives 2 for Monday through 7 for Saturday and 8 for Sunday, so
            // subtracting 2 maps Monday to tab 0 and Sunday to tab 6.
            selectedPositon = getCurrentDayInt(calendar_n) - 2;
            viewPager.setCurrentItem(selectedPositon);
            adapter.notifyDataSetChanged();

            // On selection the header date moves by the number of tabs jumped: going from tab 1 to
            // tab 4 adds 3 days to calendar. selectedPositon must still hold the previous tab when
            // this runs, so it is updated only afterwards.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tabs) {
                    calendar.add(Calendar.DATE, tabs.getPosition() - selectedPositon);
                    setHeaderDate(calendar);
                    selectedPositon = tabs.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

        }

    }

    /**
     * Returns the day of week, with sunday mapped to 8 so it comes after saturday in the listing
     */
    public int getCurrentDayInt(Calendar calendar) {
        calendar.setTime(calendar.getTime());
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            Logger.logger("selectedDayOfWeek = " + 8);
            return 8;
        } else {
            // Other days return Calendar's own values, 2 for Monday through 7 for Saturday.
            return calendar.get(Calendar.DAY_OF_WEEK);
        }

    }

    /**
     * set header current month year and also check the holiday if come by API
     */
    public void setHeaderDate(Calendar calendar) {
        //if Holiday is found it is loaded into the day's tab
        if (holidays != null && holidays.size() > 0) {
            for (HolidayEvent element : holidays) {
                final Date holidayDate = DateUtils.getDateFromString(element.getDateTime());
           /*set calender time*/
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                final Date calDate = calendar.getTime();
                // Only the day now in the header is checked, and the match is exact to the
                // millisecond, so a holiday parsed to any time other than local midnight is not
                // matched.
                if (holidayDate.getTime() == calDate.getTime()) {
                     /*time is equal*/
                    if (monFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 2) {
                        monFragment.loadHoliday();
                    } else if (tueFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 3) {
                        tueFragment.loadHoliday();
                    } else if (wedFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 4) {
                        wedFragment.loadHoliday();
                    } else if (thuFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 5) {
                        thuFragment.loadHoliday();
                    } else if (friFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 6) {
                        friFragment.loadHoliday();
                    } else if (satFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 7) {
                        satFragment.loadHoliday();
                    } else if (sunFragment != null && calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                        sunFragment.loadHoliday();
                    }
                }
            }
        }
        // Calendar.MONTH is zero-based and is passed as-is to DateUtils.getMonthForInt; the header
        // reads day, month text and year.
        tv_month.setText(calendar.get(Calendar.DAY_OF_MONTH) + " " +
                DateUtils.getMonthForInt(calendar.get(Calendar.MONTH))
                + " " + calendar.get(Calendar.YEAR));
    }

    /**
     * get current month all holiday Listener
     */
    CustomListener.StringListener getAllHolidayListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String string, long key) {
            // TypeToken keeps the generic List<HolidayEvent> type, which a plain class literal
            // would lose to erasure.
            Type timeTableType = new TypeToken<List<HolidayEvent>>() {
            }.getType();
            holidays = new Gson().fromJson(string, timeTableType);
            // Run again because the request may finish after init has already set the header, so
            // the holiday check must cover the day shown now.
            setHeaderDate(calendar);
        }

        // On error or unauthorized nothing is stored, so holidays keeps its previous value, null
        // at first, and no holiday is marked.
        @Override
        public void onError(String error) {

        }

        @Override
        public void onUnauthorized() {

        }
    };

    /***
     * Read input stream convert into string for get data from json file
     */
    public String inputStreamToString(InputStream inputStream) {
        try {
            // Reads as many bytes as available() reports, in a single read, and decodes them with
            // the platform default charset; an IOException yields null.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes, 0, bytes.length);
            String json = new String(bytes);
            return json;
        } catch (IOException e) {
            return null;
        }
    }

    //TimeTable GET List Listener
    CustomListener.StringListener timeTableGetListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String string, long key) {
            // A null body leaves the screen unchanged.
            if (string != null) {
                Type timeTableType = new TypeToken<List<TimeTable>>() {
                }.getType();
                timeTableList = new Gson().fromJson(string, timeTableType);
                // The parsed rows are written to the database for the current week and read back,
                // so the tabs show the stored rows rather than the raw response.
                db.addTimeTable(timeTableList, childId, gradeId, startDate, endDate);
                timeTables = db.getTimeTable(childId, gradeId, startDate, endDate);
                Logger.logger("ListSize = " + timeTables.size());
                if (timeTables.size() != 0) {
                    setupViewPager(calendar, startDate, endDate);
                } else {
                    // An empty result shows the no-data text and hides the pager if one was
                    // already set up.
                    noDataText.setVisibility(View.VISIBLE);
                    if (viewPager != null) {
                        viewPager.setVisibility(View.GONE);
                    }
                }
            }

        }

        @Override
        public void onUnauthorized() {
            Toast.makeText(context, getResources().getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(context, R.string.msg_no_data_found, Toast.LENGTH_SHORT).show();
        }
    };

    //Adding toolbar menu icon refresh

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    /**
     * set toolbar back listener and refresh button also
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // Refresh requests the displayed week even when rows are cached; the listener stores
            // and redisplays the result.
            case R.id.action_refresh:

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.getDefault());
                String startDt = format.format(startDate);
                String endDt = format.format(endDate);
                new TimeTableTask.GetTimeTable(context, timeTableGetListener, true, childId, gradeId, startDt, endDt, loggedInUserId).execute();
                break;

        }

        // Returns true for every item, including ones not handled above.
        return true;
    }


    /**
     * handle back, add, next and previous buttons
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnNext:
                // Navigation does nothing until setupViewPager has created an adapter, that is,
                // until some week has been shown with data.
                if (adapter != null) {
                    selectedPositon += 1;
                    // Reaching adapter.getCount() means stepping past Sunday. calStart is the day
                    // after calendar and calEND is six days later, so with calendar on a Sunday
                    // they are the next Monday and Sunday.
                    if (selectedPositon == adapter.getCount()) {

                        Calendar calStart = Calendar.getInstance();
                        calStart.setTime(calendar.getTime());
                        calStart.add(Calendar.DATE, 1);

                        Calendar calEND = Calendar.getInstance();
                        calEND.setTime(calStart.getTime());
                        calEND.add(Calendar.DATE, 6);

                        // calendar moves 8 days here, not 1. When the selected tab then changes,
                        // the tab listener also shifts calendar by the new position minus
                        // selectedPositon, which is still 7 at this point: for tab 0 that is -7.
                        calendar.add(Calendar.DATE, 8);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.getDefault());
                        String sDate = format.format(calStart.getTime());

                        startDate = calStart.getTime();
                        endDate = calEND.getTime();

                        String startDt = format.format(startDate);
                        String endDt = format.format(endDate);


                        // The new Monday's string decides the path. If it is found, the week is
                        // read from the database and shown. Otherwise it is requested and shown
                        // when timeTableGetListener succeeds, so the setCurrentItem below runs
                        // before any response arrives.
                        if (db.isDateExist(sDate)) {
                            getAllTimeTable();
                            setupViewPager(calendar, calStart.getTime(), calEND.getTime());
                        } else {
                            new TimeTableTask.GetTimeTable(context, timeTableGetListener, true, childId, gradeId, startDt, endDt, loggedInUserId).execute();
                        }
                        viewPager.setCurrentItem(0, false);

                    } else {
                        // Within the week the pager moves one tab and calendar one day.
                        viewPager.setCurrentItem(selectedPositon, false);
                        calendar.add(Calendar.DATE, 1);
                    }
                    setHeaderDate(calendar);
                }
                break;

            case R.id.btnPrevious:
                if (adapter != null) {
                    selectedPositon -= 1;
                    Logger.logger("selectedPrevious = " + selectedPositon);
                    // -1 means stepping back before Monday. calStart is the day before calendar
                    // and calEND is six days earlier, so with calendar on a Monday they are the
                    // previous Sunday and Monday. That is why startDate takes calEND and endDate
                    // takes calStart here.
                    if (selectedPositon == -1) {

                        Calendar calStart = Calendar.getInstance();
                        calStart.setTime(calendar.getTime());
                        calStart.add(Calendar.DATE, -1);

                        Calendar calEND = Calendar.getInstance();
                        calEND.setTime(calStart.getTime());
                        calEND.add(Calendar.DATE, -6);

                        // As with next, calendar moves 8 days, backwards this time, and the tab
                        // listener may shift it again when the selected tab changes.
                        calendar.add(Calendar.DATE, -8);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.getDefault());
                        String sDate = format.format(calStart.getTime());

                        startDate = calEND.getTime();
                        endDate = calStart.getTime();

                        String startDt = format.format(startDate);
                        String endDt = format.format(endDate);

                        if (db.isDateExist(sDate)) {

                            getAllTimeTable();

                            setupViewPager(calendar, calEND.getTime(), calStart.getTime());
                        } else {
                            new TimeTableTask.GetTimeTable(context, timeTableGetListener, true, childId, gradeId, startDt, endDt, loggedInUserId).execute();
                        }
                        // The last tab, Sunday, is selected for the earlier week.
                        viewPager.setCurrentItem(adapter.getCount() - 1, false);

                    } else {
                        viewPager.setCurrentItem(selectedPositon, false);
                        calendar.add(Calendar.DATE, -1);
                    }
                    setHeaderDate(calendar);
                    Logger.logger("selectedPositionPre =" + selectedPositon);
                    Logger.logger("selectedPrevious2 = " + calendar.getTime());

                }
                break;

            case R.id.btnAdd:
                // Starts TagsContactsListActivity without extras.
                startActivity(new Intent(context, TagsContactsListActivity.class));
                break;
        }
    }
}
