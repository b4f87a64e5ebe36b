/*
 * Shows one grade's attendance for a single day and period, and lets the user mark children
 * present and send the marks for review. init reads the date, period, grade and period list from
 * the intent, then either requests attendance through AttendanceTask.GetGradeAttendance or, when
 * offline, loads a cached list from UserPreferenceManager. getGradeAttendanceListener parses the
 * reply and fetches any children missing from the local database through childsListener; both
 * paths end in showData. showData merges attendance with children, caches the result, orders it,
 * and binds an AttendanceGridAdapter. The fields attendances, rollNoList, childAttendance and
 * adapter are shared by every path, and the menu handlers for search, layout toggle and review
 * rebuild the adapter from them.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.v3.AttendanceReviewActivity;
import com.rennonor.SchoolDiary.adapter.AttendanceGridAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse;
import com.rennonor.SchoolDiary.pojo.AttendanceResponse;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.services.models.PeriodResponse;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Dialogs;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AttandanceActivity extends BaseActivity {

    private ProgressView progressView;
    private GridView grid;
    /**
     * Full attendance list for the day, built by showData or read from the offline cache; present
     * counts and search both read from it.
     */
    private List<AttendanceResponse> attendances;
    /**
     * Display order: children with a nonzero roll number sorted by number, with nameList appended
     * after them.
     */
    private List<AttendanceResponse> rollNoList;
    /**
     * Children whose roll number is 0, sorted by first name and then appended to rollNoList.
     */
    private List<AttendanceResponse> nameList;
    /**
     * Subset of attendances that matches the current search query; rebuilt on every query change.
     */
    private ArrayList<AttendanceResponse> finalChildrenList;
    private Context context;
    private Grade selectedGrade;
    private AttendanceGridAdapter adapter;
    private CheckBox ctMarkAll;
    /**
     * Selected day in epoch milliseconds from the "DateIntent" extra, 0 when absent; the header,
     * the request key and the cache key are built from it through calendar.
     */
    private long dateTime;
    private long periodId;
    private TextView showPresentCount;
    /**
     * Starts as an empty object so the adapter rebuilds can read isCanTakeAttendance before any
     * server reply arrives.
     */
    private AttendanceChildResponse childAttendance;
    /**
     * Today's year, month and day, captured by showCalendar and used as the upper bound for the
     * date picker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private Calendar calendar;
    /**
     * Never assigned in this class, so it stays false and unchecking "mark all" always clears
     * every child.
     */
    private boolean checkBoxEnable;
    private boolean canTakeAttendance;
    private ArrayList<Child> children;
    private ArrayList<PeriodResponse> allPeriods;
    TextView markAllPresentText;
    /**
     * Formats the selected day as a two-digit day followed by a short month name for the action
     * bar subtitle.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");

    /**
     * Child ids that appear in the server attendance but not in the local database; they are
     * fetched before showData runs.
     */
    private List<Long> newChilds = new ArrayList<>();
    private MenuItem menuUpdate;
    private MenuItem menuListType;
    private boolean isGrid = false;
    /**
     * Row layout handed to each new adapter; changeLayout switches it between the list and grid
     * variants.
     */
    int layoutResourceId = R.layout.attendance_list_single;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_activity);
        context = AttandanceActivity.this;
        init();
        UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        // The tip is shown once for each activity class name, then its flag is cleared so later
        // launches skip it.
        if (userPreferenceManager.getTipAttendance(this.getClass().getName())) {
            Dialogs.showDialogAlert(AttandanceActivity.this, getResources().getString(R.string.tip), getResources().getString(R.string.click_to_mark_present));
            userPreferenceManager.setTipAttendance(false, this.getClass().getName());
        }
        // Tapping the label toggles the checkbox, which in turn fires the checkbox listener below.
        markAllPresentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ctMarkAll.isChecked()) {
                    ctMarkAll.setChecked(false);
                } else {
                    ctMarkAll.setChecked(true);
                }
            }
        });
        ctMarkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignored until an adapter exists, which happens only after data has loaded.
                if (adapter != null) {
                    if (isChecked) {
                        adapter.setAllChecked(true);
                    } else {
                        if (!checkBoxEnable) {
                            adapter.setAllChecked(false);
                        }
                    }
                }
            }
        });

        layoutResourceId = R.layout.attendance_list_single;
    }

    /**
     * Rebuilds the adapter from the full rollNoList, so an active search filter is dropped when
     * the layout changes; the present count is recomputed from attendances.
     */
    public void changeLayout() {
        if (isGrid) {
            // Grid mode shows three cells per row, and list mode shows one row per child.
            grid.setNumColumns(3);
            layoutResourceId = R.layout.attendance_grid_single;
        } else {
            grid.setNumColumns(1);
            layoutResourceId = R.layout.attendance_list_single;
        }
        adapter = new AttendanceGridAdapter(AttandanceActivity.this, layoutResourceId, rollNoList, ctMarkAll, showPresentCount, getPresentCount(attendances), loggedInUserId);
        grid.setAdapter(adapter);
        // Offline, childAttendance is still the empty object created in init, so the permission
        // comes from its default.
        canTakeAttendance = childAttendance.isCanTakeAttendance();
        adapter.canTakeAttendance = canTakeAttendance;
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects views and intent extras, then loads attendance either from the network or from the
     * offline cache.
     */
    public void init() {
        grid = (GridView) findViewById(R.id.grid);
        ctMarkAll = findViewById(R.id.ctMarkAll);
        markAllPresentText = findViewById(R.id.markAllPresentText);
        showPresentCount = findViewById(R.id.showPresentCount);
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView);
        rollNoList = new ArrayList<>();
        nameList = new ArrayList<>();
        attendances = new ArrayList<>();
        childAttendance = new AttendanceChildResponse();
        children = new ArrayList<>();
        allPeriods = new ArrayList<>();
        dateTime = getIntent().getLongExtra("DateIntent", 0);
        periodId = getIntent().getLongExtra("periodId", 0);
        // This replaces the empty list assigned just above and may be null when the extra is
        // missing.
        allPeriods = (ArrayList<PeriodResponse>) getIntent().getSerializableExtra("allPeriods");
        selectedGrade = (Grade) getIntent().getSerializableExtra("grade_details");
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);
        // The action bar title reads "grade-section" and the subtitle is the formatted day.
        Common.INSTANCE.showActionBar(this, selectedGrade.getName() + "-" + selectedGrade.getSectionName(), formatter.format(calendar.getTime()));
        if (IOUtils.isConnectingToInternet(getApplicationContext())) {
            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            // The request path is "gradeId/year-month-day/periodId"; Calendar.MONTH is zero-based,
            // hence the +1, and the parts are not zero-padded, so the fifth of March with period 4
            // becomes ".../2-3-5/4" style "year-3-5/4".
            TaskExecutor.execute(new AttendanceTask.GetGradeAttendance(getGradeAttendanceListener, selectedGrade.getId() + "/" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)+"/"+periodId, loggedInUserId));
        } else {
            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            Dialogs.showDialogAlert(this, getResources().getString(R.string.app_name), getResources().getString(R.string.please_check_your_internet));
            UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

            attendances = userPreferenceManager.getGradeAttendanceForMonth(selectedGrade.getId() + "/" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
            if (attendances != null && attendances.size() > 0) {
                // Same split as showData: a nonzero roll number goes to rollNoList and a zero goes
                // to nameList, and each list is re-sorted after every insertion.
                for (int i = 0; i < attendances.size(); i++) {
                    if (attendances.get(i).getChild().getRollNumber() != 0) {
                        rollNoList.add(attendances.get(i));
                        Logger.logger("rollNoListBeforeSort = " + new Gson().toJson(rollNoList));
                        sortArrayListByRollNo();
                        Logger.logger("rollNoListAfterSort = " + new Gson().toJson(rollNoList));
                    } else {
                        nameList.add(attendances.get(i));
                        Logger.logger("nameListBeforeSort = " + new Gson().toJson(nameList));
                        sortArrayListByName();
                        Logger.logger("nameListAfterSort = " + new Gson().toJson(nameList));
                    }
                }
                // Appending after sorting keeps children without roll numbers below all numbered
                // ones.
                if (nameList != null && nameList.size() > 0) {
                    rollNoList.addAll(nameList);
                }
                int presentCount = getPresentCount(attendances);
                // The counter reads "present/total", for example "18/25".
                showPresentCount.setText(presentCount + "/" + attendances.size());
                adapter = new AttendanceGridAdapter(AttandanceActivity.this, layoutResourceId, rollNoList, ctMarkAll, showPresentCount, presentCount, loggedInUserId);
                grid.setAdapter(adapter);
            }
            // The progress view is started and stopped within this synchronous block, so it shows
            // only while the cache is read.
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attendance, menu);
        menuUpdate = menu.findItem(R.id.action_update);
        menuListType = menu.findItem(R.id.action_list_type);
        menuListType.setVisible(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                RefreshList(query);
                Logger.logger("onQueryTextChange" + query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.logger("onQueryTextChange" + query);
                RefreshList(query);
                return true;
            }

        });
        return true;
    }

    /**
     * Filters attendances by a case-insensitive substring match against "first middle last
     * scholarNumber rollNumber". For example, the query "7" matches roll 17 and any scholar number
     * containing 7. An empty query matches everyone. Matches keep the order of attendances, not
     * the sorted roll-number order.
     */
    private void RefreshList(String query) {
        finalChildrenList = new ArrayList<>();
        if (attendances != null) {
            for (int i = 0; i < attendances.size(); i++) {
                Child child = attendances.get(i).getChild();
                String name = child.getFirstName();
                // Middle and last names are added only when present, so names without them carry
                // no extra spaces.
                if (child.getMiddleName() != null) {
                    name = name + " " + child.getMiddleName();
                }
                if (child.getLastName() != null) {
                    name = name + " " + child.getLastName();
                }
                String nameRollNo = name + " " + child.getScholarNumber() + " " + child.getRollNumber();
                if (nameRollNo.toLowerCase().contains(query.toLowerCase())) {
                    finalChildrenList.add(attendances.get(i));
                }
            }
        }
        // The present count is taken from the full list, not from the filtered one, so the counter
        // does not change while searching.
        adapter = new AttendanceGridAdapter(AttandanceActivity.this, layoutResourceId, finalChildrenList, ctMarkAll, showPresentCount, getPresentCount(attendances), loggedInUserId);
        grid.setAdapter(adapter);
        canTakeAttendance = childAttendance.isCanTakeAttendance();
        adapter.canTakeAttendance = canTakeAttendance;
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_update:
                // The review screen receives the full attendance list plus the date, period, grade
                // id and, when present, the period list; request code 1 is matched in
                // onActivityResult.
                Intent intent = new Intent(AttandanceActivity.this, AttendanceReviewActivity.class);
                intent.putExtra("attendanceObject", (Serializable) attendances);
                intent.putExtra("dateTime", dateTime);
                intent.putExtra("periodId", periodId);
                if (allPeriods != null) {
                    intent.putExtra("allPeriods", allPeriods);
                }
                intent.putExtra("gradeId", selectedGrade.getId());
                startActivityForResult(intent, 1);
                break;
            case R.id.action_list_type:
                // Flips between grid and list; the menu title then names the other mode the user
                // can switch to.
                isGrid = isGrid ? false : true;
                if (isGrid) {
                    menuListType.setTitle(context.getString(R.string.list_view));
                } else {
                    menuListType.setTitle(context.getString(R.string.grid_view));
                }
                changeLayout();
                break;
            case R.id.action_month_summary:
                // Opens the monthly calendar for this grade with the same attendance permission,
                // then closes this screen.
                Intent intentMonthly = new Intent(context, CalendarActivity.class);
                intentMonthly.putExtra("ISTODAY", true);
                intentMonthly.putExtra("grade_details", selectedGrade);
                intentMonthly.putExtra("isGrade", true);
                intentMonthly.putExtra("enable_menu", true);
                intentMonthly.putExtra("attendancePermission", canTakeAttendance);
                startActivity(intentMonthly);
                finish();
                break;
        }
        return true;
    }


    /**
     * Opens a date picker at today and snaps any later date back to today, so only today or
     * earlier days can be chosen.
     */
    public void showCalendar() {
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(this, dateListener, mYear, mMonth, mDay) {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                // restrict user from selecting a future date
                if (year > mYear) {
                    view.updateDate(mYear, mMonth, mDay);
                }
                if (month > mMonth && year == mYear) {
                    view.updateDate(mYear, mMonth, mDay);
                }
                if (dayOfMonth > mDay && year == mYear && month == mMonth) {
                    view.updateDate(mYear, mMonth, mDay);
                }
            }
        };
        dialog.show();
    }

    /**
     * Requests attendance for the picked day using the same path format as init. The picked date
     * is held only in the local cal, so dateTime and calendar still refer to the day from the
     * intent.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            TaskExecutor.execute(new AttendanceTask.GetGradeAttendance(getGradeAttendanceListener, selectedGrade.getId() + "/" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH)+"/"+periodId, loggedInUserId));
        }
    };
    /**
     * Handles the attendance reply. When every child id is already in the local database it calls
     * showData directly; otherwise it first fetches the missing children through childsListener,
     * which calls showData when done.
     */
    CustomListener.ResponseListener getGradeAttendanceListener = new CustomListener.ResponseListener() {

        @Override
        public void onSuccess(String response, long tag) {
            Type collectionType = new TypeToken<AttendanceChildResponse>() {
            }.getType();
            childAttendance = new Gson().fromJson(response, collectionType);
            Logger.logger("getGradeAttendanceListener childAttendance = " + new Gson().toJson(childAttendance));
            children = db.getChildren(selectedGrade.getId() + "");
            Logger.logger("getGradeAttendanceListener Childs from DB:" + new Gson().toJson(children));
            // An empty attendance list, or a reply that parsed to null, shows the "no children in
            // this grade" alert instead of the roster.
            if (childAttendance != null && childAttendance.getAttendance().size() > 0) {
                for (AttendanceChildResponse.Attendance attendance : childAttendance.getAttendance()) {
                    boolean isNew = true;
                    // Linear search over the grade's stored children; a child id with no match is
                    // queued in newChilds.
                    Iterator<Child> iterator = children.iterator();
                    while (iterator.hasNext()) {
                        Child gradeChild = iterator.next();
                        if (gradeChild.getId() == attendance.getChildId()) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        newChilds.add(attendance.getChildId());
                    }
                }
                Logger.logger("getGradeAttendanceListener getGradeAttendanceListener newChilds.length = " + newChilds.size());
                if (newChilds.size() > 0) {
                    // The tag is passed through so childsListener can hand the same value to
                    // showData.
                    TaskExecutor.execute(new AttendanceTask.GetChildsById(childsListener, newChilds, tag));
                } else {
                    showData(tag);
                }
            } else {
                Dialogs.showDialogAlert(AttandanceActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.no_children_in_specified_grade), true);
            }
            // The spinner stops here even if the child fetch is still running.
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }

        @Override
        public void onError(String response, long tag) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
        }

    };
    /**
     * Receives the missing children, stores them, reloads the grade's children from the database
     * so the new ones are included, then builds the roster.
     */
    private CustomListener.ResponseListener childsListener = new CustomListener.ResponseListener() {
        @Override
        public void onSuccess(String response, long tag) {
            try {
                Type collectionType = new TypeToken<List<Child>>() {
                }.getType();
                ArrayList<Child> childs = new Gson().fromJson(response.toString(), collectionType);
                Logger.logger("children = " + new Gson().toJson(childs));
                db.updateChildrenAdmin(childs);
                children = db.getChildren(selectedGrade.getId() + "");
                Logger.logger("childrensOnSuccess = " + new Gson().toJson(children));
                showData(tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String response, long tag) {

        }

    };

    /**
     * Requires that children be loaded and that onCreateOptionsMenu has already set menuUpdate. It
     * builds attendances from the server entries and the stored children, caches them, fills
     * rollNoList and nameList, and binds a new adapter.
     */
    public void showData(long tag) {
        if (children != null && children.size() > 0) {
            attendances = IOUtils.childToAttendanceModel(childAttendance.getAttendance(), children, dateTime, db, periodId);

            UserPreferenceManager userPreferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
            // Cached as JSON under "gradeId/year-month-day" without the period, which is the key
            // the offline branch of init reads.
            userPreferenceManager.setGradeAttendanceForMonth(new Gson().toJson(attendances), selectedGrade.getId() + "/" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
            Logger.logger("attendances 1 = " + new Gson().toJson(attendances));
            // rollNoList and nameList are not cleared here, so entries from an earlier call stay
            // in them.
            for (int i = 0; i < attendances.size(); i++) {
                if (attendances.get(i).getChild().getRollNumber() != 0) {
                    rollNoList.add(attendances.get(i));
                    Logger.logger("rollNoListBeforeSort = " + new Gson().toJson(rollNoList));
                    sortArrayListByRollNo();
                    Logger.logger("rollNoListAfterSort = " + new Gson().toJson(rollNoList));
                } else {
                    nameList.add(attendances.get(i));
                    Logger.logger("nameListBeforeSort1 = " + new Gson().toJson(nameList));
                    sortArrayListByName();
                    Logger.logger("nameListAfterSort1 = " + new Gson().toJson(nameList));
                }
            }
            // Numbered children come first, then the unnumbered ones in name order.
            if (nameList != null && nameList.size() > 0) {
                rollNoList.addAll(nameList);
            }
            int presentCount = getPresentCount(attendances);
            showPresentCount.setText(presentCount + "/" + attendances.size());
            Logger.logger("attendancesList =" + new Gson().toJson(attendances));
            adapter = new AttendanceGridAdapter(AttandanceActivity.this, layoutResourceId, rollNoList, ctMarkAll, showPresentCount, presentCount, loggedInUserId);

            // The mark-all bar and the update menu item are shown only when the server reports
            // permission to take attendance.
            canTakeAttendance = childAttendance.isCanTakeAttendance();
            RelativeLayout lyMidle = findViewById(R.id.lyMidle);
            lyMidle.setVisibility(canTakeAttendance ? View.VISIBLE : View.GONE);
            adapter.canTakeAttendance = canTakeAttendance;
            menuUpdate.setVisible(canTakeAttendance);
            grid.setAdapter(adapter);
        } else {
            Dialogs.showDialogAlert(AttandanceActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.no_children_in_specified_grade), true);
        }
    }

    /**
     * Counts entries whose mode is "1", "2" or "3"; every other mode counts as absent. For
     * example, modes "1", "0" and "3" give 2.
     */
    public int getPresentCount(List<AttendanceResponse> attendances) {

        int presentedCount = 0;
        for (AttendanceResponse attendance : attendances) {
            if (attendance.getMode().equals("1")) {
                presentedCount += 1;
            } else if (attendance.getMode().equals("2")) {
                presentedCount += 1;
            } else if (attendance.getMode().equals("3")) {
                presentedCount += 1;
            }
        }
        return presentedCount;
    }

    /**
     * Sorts rollNoList ascending by roll number. Only nonzero roll numbers reach this list, so the
     * zero guards never decide a comparison here; rolls 12, 3 and 7 end up as 3, 7, 12.
     */
    protected void sortArrayListByRollNo() {
        Collections.sort(rollNoList, new Comparator<AttendanceResponse>() {
            @Override
            public int compare(AttendanceResponse lhs, AttendanceResponse rhs) {
                if (lhs.getChild().getRollNumber() == 0) {
                    return 0;
                } else if (rhs.getChild().getRollNumber() == 0) {
                    return 0;
                } else {
                    return (Integer.valueOf(lhs.getChild().getRollNumber())).compareTo(rhs.getChild().getRollNumber());
                }
            }
        });
    }

    /**
     * Sorts nameList by first name, ignoring case. A null first name compares equal to anything,
     * so its position relative to the others is left to the sort.
     */
    protected void sortArrayListByName() {
        Collections.sort(nameList, new Comparator<AttendanceResponse>() {
            @Override
            public int compare(AttendanceResponse lhs, AttendanceResponse rhs) {
                if (lhs.getChild().getFirstName() == null) {
                    return 0;
                } else if (rhs.getChild().getFirstName() == null) {
                    return 0;
                } else {
                    return lhs.getChild().getFirstName().compareToIgnoreCase(rhs.getChild().getFirstName());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result, whatever the request code, closes this screen so the user returns
        // to the previous one.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

}
