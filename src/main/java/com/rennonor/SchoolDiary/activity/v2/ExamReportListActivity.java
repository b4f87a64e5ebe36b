/*
 * Shows a child's exam reports for one academic year at a time. When online, it fetches reports
 * through ExamReportTask, parses the JSON array with Gson, and saves the list to the local
 * database. Offline or on error, it reads the database directly. The screen always displays from
 * the database through getListFromDB. That method first selects the year flagged as current, and
 * the calendar action lets the user pick another year by its label. Both paths filter by academic
 * year id, sort with ExamReportListExtensions, and set up a new adapter.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.ExamReportAdapter;
import com.rennonor.SchoolDiary.async.ExamReportTask;
import com.rennonor.SchoolDiary.extensions.ExamReportListExtensions;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.ExamReport;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExamReportListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ExamReportAdapter examReportAdapter;
    private Context context;
    private Child selectedChild;
    private List<ExamReport> examReportList;
    /**
     * Index in the year-picker dialog of the last year the user chose, or null before any choice.
     * It is an index, not a year id.
     */
    private Integer selectedYear;
    private long childId;
    /**
     * All reports for the child as last read from the database. Both the year picker and the
     * filtering use this list.
     */
    private List<ExamReport> newExamReportList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_report_list_activity);
        context = this;
        Toolbar toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar);
        setSupportActionBar(toolbar);
        // init must run before showActionBar because it sets selectedChild, whose name goes in the
        // title.
        init();

        Common.INSTANCE.showActionBar(this, getResources().getString(R.string.exam_report), selectedChild.getFullName());
        Logger.logger("ChildId =" + selectedChild.getId());

        if (!IOUtils.isConnectingToInternet(getApplicationContext())) {
            AppRennonor.checkNetworkConnection(context);
            getListFromDB();
        } else {

            new ExamReportTask.getExamReportTask(context, examReportListener, true, selectedChild.getId(), loggedInUserId).execute();
        }
    }

    CustomListener.StringListener examReportListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String value, long dbId) {
            Logger.logger("ExamReport Response =" + new Gson().toJson(value));
            // A non-array response throws JSONException, which is caught. The database copy is
            // still displayed below.
            if (value != null && !TextUtils.isEmpty(value)) {
                JSONArray jsonarrayObject = null;
                try {
                    jsonarrayObject = new JSONArray(value);
                    Type listType = new TypeToken<List<ExamReport>>() {}.getType();
                    examReportList = new Gson().fromJson(jsonarrayObject.toString(), listType);
                    Logger.logger("getExamReportList = " + examReportList.size());
                    // Saves the parsed reports under the child's id before reloading, so the
                    // screen always reads back from the database.
                    db.addExamReport(examReportList, selectedChild.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.logger("ChildId_DB =" + selectedChild.getId());
            getListFromDB();
        }

        @Override
        public void onError(String message) {
            getListFromDB();
        }

        // Left empty, so an unauthorized response leaves the list unchanged.
        @Override
        public void onUnauthorized() {

        }
    };

    private void init() {

        String role = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole();
        // Branch admins and teachers pass the child under "child_details", and other roles under
        // "ExamReport". If neither extra is set, the CHILDID long is used to load the child from
        // the database, defaulting to 0.
        if (role.equalsIgnoreCase("branchAdmin") || role.equalsIgnoreCase("teacher"))
            selectedChild = (Child) getIntent().getSerializableExtra("child_details");
        else
            selectedChild = (Child) getIntent().getSerializableExtra("ExamReport");

        if (selectedChild == null) {
            childId = getIntent().getLongExtra("CHILDID", 0);
            selectedChild = db.getChildByID(childId);
        }

        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        examReportList = new ArrayList<>();
        newExamReportList = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar_refresh, menu);
        MenuItem item = menu.findItem(R.id.action_refresh);
        // Only the calendar action stays visible. It opens the academic year picker.
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_calendar:

                getAcademicYear();

                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Removes duplicate labels and keeps the first report for each label in list order. For
     * example, labels A, A, B give the choices A and B.
     */
    public void getAcademicYear() {
        Logger.logger("Size of list =" + newExamReportList.size());
        // One entry per distinct academic year label
        List<ExamReport> temp = new ArrayList<>();
        boolean isExist;
        for (int i = 0; i < newExamReportList.size(); i++) {
            isExist = true;
            for (int j = 0; j < temp.size(); j++) {
                if (newExamReportList.get(i).getAcademicYearLabel().equals(temp.get(j).getAcademicYearLabel())) {
                    isExist = false;
                    break;
                }
            }
            if (isExist) {
                temp.add(newExamReportList.get(i));
            }
        }
        Logger.logger("sizeOfTemp =" + temp.size());

        final String[] academicYears = new String[temp.size()];

        int selectedacYear = 0;

        for (int i = 0; i < temp.size(); i++) {
            academicYears[i] = temp.get(i).getAcademicYearLabel();

            // Preselects the last report flagged as the current year. A year the user chose
            // earlier then replaces it, because selectedYear is checked after.
            if (temp.get(i).isCurrentAcademicYear()) {
                selectedacYear = i;
            }
            if (selectedYear != null) {
                selectedacYear = selectedYear;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ExamReportListActivity.this);
        builder.setTitle(context.getResources().getString(R.string.select_an_academic_year));
        builder.setSingleChoiceItems(academicYears, selectedacYear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                selectedYear = i;
                long acYearId = 0;
                for (ExamReport examReport : newExamReportList) {
                    // Uses the academic year id of the first report with the chosen label. If none
                    // matches, the id stays 0.
                    if (examReport.getAcademicYearLabel().equals(academicYears[i])) {
                        Logger.logger("examReport Id = " + examReport.getAcademicYearId());
                        acYearId = examReport.getAcademicYearId();
                        break;
                    }
                }
                List<ExamReport> newList = getSortedList(acYearId);
                examReportAdapter = new ExamReportAdapter(context, newList, selectedChild, loggedInUserId);
                recyclerView.setAdapter(examReportAdapter);
                // Shows the vertical line only when ExamReportListExtensions says the filtered
                // list suits the tree layout.
                findViewById(R.id.verticalLine).setVisibility(ExamReportListExtensions.INSTANCE.shouldShowTreeView(newList) ? View.VISIBLE : View.INVISIBLE);
                examReportAdapter.notifyDataSetChanged();
                dialogInterface.dismiss();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Keeps only reports with the given academic year id, then sorts them with
     * ExamReportListExtensions.
     */
    public List<ExamReport> getSortedList(long acYerId) {
        List<ExamReport> newList = new ArrayList<>();
        for (ExamReport examReport : newExamReportList) {
            if (examReport.getAcademicYearId() == acYerId)
                newList.add(examReport);
        }
        return ExamReportListExtensions.INSTANCE.sortList(newList);
    }

    public void getListFromDB() {
        newExamReportList = db.getExamReport(selectedChild.getId());
        Logger.logger("SizeOfDBList =" + newExamReportList.size());
        long id = 0;
        // Takes the id of the first report flagged as the current year. If none is flagged, the id
        // stays 0 and only reports with year id 0 are shown.
        for (ExamReport examReport : newExamReportList) {
            if (examReport.isCurrentAcademicYear()) {
                id = examReport.getAcademicYearId();
                break;
            }
        }
        List<ExamReport> newList = getSortedList(id);
        examReportAdapter = new ExamReportAdapter(context, newList, selectedChild, loggedInUserId);
        recyclerView.setAdapter(examReportAdapter);
        findViewById(R.id.verticalLine).setVisibility(ExamReportListExtensions.INSTANCE.shouldShowTreeView(newList) ? View.VISIBLE : View.INVISIBLE);
        examReportAdapter.notifyDataSetChanged();
    }

}
