/*
 * Shows a list of children in one of two modes, chosen by the "FROM" intent extra. In
 * "EVENTS_AGENDA" mode it lists the children whose birthdays fall in the month held by the
 * calendar field, and the previous/next buttons shift that month and reload the list from the
 * database. In the other mode it loads children from the local database according to the user's
 * role, and fetches them from the server through childsListener when none are stored. A tap then
 * opens either the questionnaires screen or the academic contacts screen for the chosen child.
 * Each reload replaces both children and childAdapter instead of updating them in place.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.activity.QuestionnairesActivity;
import com.rennonor.SchoolDiary.activity.TagsContactsAcademicListActivity;
import com.rennonor.SchoolDiary.activity.TagsContactsListActivity;
import com.rennonor.SchoolDiary.adapter.ChildsAdapter;
import com.rennonor.SchoolDiary.async.AttendanceTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.dbflow.DBQuerys;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.WallResponse;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectChildActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Uses the default locale and is shared by the "no birthday on" message and the subtitle set
     * when a date is picked.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
    /**
     * Replaced on every reload. In selection mode the click handler reads the adapter's filtered
     * list instead, so tapped positions match the filtered rows.
     */
    private ArrayList<Child> children;
    private ChildsAdapter childAdapter;
    private ListView listview;
    private CaldroidFragment dialogCaldroidFragment;
    private RelativeLayout rlMonthSelector;
    private WallResponse wallResponse;
    private EditText searchBar;
    private TextView textView, tvMonth;
    /**
     * Set only when menu_help_refresh is inflated, which happens for non-"user" roles outside
     * agenda mode. It stays null otherwise, and the refresh and progress code check for that.
     */
    private MenuItem navMore;
    /**
     * Starts at the current time. btnPrevious and btnNext move it one month at a time, and every
     * birthday query reads it.
     */
    private Calendar calendar = Calendar.getInstance();
    private Context context;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.list_grade_child_activity);
        context = this;

        tvMonth = (TextView) findViewById(R.id.tv_month);
        listview = (ListView) findViewById(R.id.listChild);
        searchBar = (EditText) findViewById(com.rennonor.npsdiary.R.id.searchBar);
        rlMonthSelector = (RelativeLayout) findViewById(R.id.lyHeader);
        // Not read here except to be passed on under the same "forword" key to the academic list
        // screen.
        wallResponse = (WallResponse) getIntent().getSerializableExtra("forword");

        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs through the adapter's Filter. The click handler uses
                // getFilteredList so that row positions stay correct while a search is active.
                childAdapter.getFilter().filter(s);
            }
        });

        String from = getIntent().getStringExtra("FROM");
        // Birthday mode shows the month header, hides the search bar and fills the list from the
        // birthday query instead of the role-based child list.
        if (from != null && from.equals("EVENTS_AGENDA")) {
            rlMonthSelector.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            textView = (TextView) findViewById(R.id.textNoBithday);
            tvMonth.setText(
                    DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR));
            FontUtils.setFont(context, tvMonth, FontUtils.MYRIADPRO_SEMIBOLD, 0);
            Common.INSTANCE.showActionBar(this, getResources().getString(R.string.birthday), null);
            FontUtils.setFont(context, textView, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_LARGE);
            // The query is given the calendar field, so the result depends on the month it
            // currently holds.
            children = DBQuerys.getAllChildrenForBirthday(db, calendar, context, loggedInUserId);
            if (children.size() == 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(
                        getResources().getString(R.string.no_birthday_on) + " " + formatter.format(calendar.getTime()));
            } else {
                textView.setVisibility(View.GONE);
            }

            // The list is sorted before the adapter is built, so the scroll loop below indexes the
            // same order as the visible rows.
            children = IOUtils.getSortChildren(children);
            // The true flag is passed only in birthday mode; selection mode passes false.
            childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);
            listview.setAdapter(childAdapter);
            Date today = Calendar.getInstance().getTime();

            // Scroll to the first child whose birthday is today
            for (int i = 0; i < children.size(); i++) {
                // When a child has no date of birth, date keeps the current time.
                Date date = new Date();
                if (children.get(i).getDateOfBirth() != null) {
                    // A value containing "-" is parsed as a date string; any other value is parsed
                    // as a long, and a non-numeric value would throw NumberFormatException.
                    date = children.get(i).getDateOfBirth().contains("-")
                            ? DateUtils.getDateFromString(children.get(i).getDateOfBirth())
                            : DateUtils
                            .getDateFromLong(Long.parseLong(children.get(i).getDateOfBirth()));
                }
                if (DateUtils.isSameDay(today, date, true)) {
                    // setSelection jumps to the row and smoothScrollToPosition animates towards
                    // it; the break stops at the first match in sorted order.
                    listview.setSelection(i);
                    listview.smoothScrollToPosition(i);
                    break;
                }
            }
            // Returning here skips the click listener and the server fetch, so rows in birthday
            // mode are not tappable.
            return;
        } else {
            searchBar.setVisibility(View.VISIBLE);
        }
        Common.INSTANCE.showActionBar(this, getResources().getString(R.string.select_a_child), null);
        // children must be filled before the size check below reads it.
        loadChildren();

        // With no local children, the adapter starts empty. Children are fetched from the server,
        // written to the database and shown through childsListener.
        if (children.size() > 0) {
            // With exactly one child, this finishes the screen and opens the contacts list, yet
            // the adapter is still built below.
            checkAndNavigate(children);
            childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, false);
            listview.setAdapter(childAdapter);
        } else {
            childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, false);
            listview.setAdapter(childAdapter);
            // The adapter starts on the empty list; childsListener later swaps in a new one built
            // from the database.
            TaskExecutor.execute(new AttendanceTask.GetChilds(childsListener, "", loggedInUserId));
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The boolean "questionnaires" extra, false by default, decides which screen a tap
                // opens.
                if (getIntent().getBooleanExtra("questionnaires", false)) {
                    String type = getIntent().getStringExtra(getResources().getString(R.string.type));
                    Intent questionariesIntent = new Intent(context, QuestionnairesActivity.class);
                    // If the type matches the wizzards string, the intent carries isWizzards=true
                    // and the whizzard string as type; any other type is passed through unchanged.
                    if (type.equalsIgnoreCase(getResources().getString(R.string.wizzards))) {
                        questionariesIntent.putExtra("isWizzards", true);
                        questionariesIntent.putExtra(context.getString(R.string.type),
                                getResources().getString(R.string.whizzard));
                    } else {
                        questionariesIntent.putExtra(context.getString(R.string.type), type);
                    }
                    questionariesIntent.putExtra("childId",
                            ((Child) childAdapter.getFilteredList().get(position)).getId());
                    startActivity(questionariesIntent);
                } else {
                    Intent intent = new Intent(context, TagsContactsAcademicListActivity.class);
                    intent.putExtra("forword", wallResponse);
                    intent.putExtra("child_details",
                            (Serializable) childAdapter.getFilteredList().get(position));
                    startActivity(intent);
                    // Only the academic path finishes this screen; the questionnaires path leaves
                    // it on the back stack.
                    finish();
                }
            }
        });
    }

    /**
     * Handles the server's children response: it stores the request time, writes children and
     * routes to the database, then rebuilds the list from the database.
     */
    CustomListener.ResponseListener childsListener = new CustomListener.ResponseListener() {

        @Override
        public void onSuccess(String s, long childId) {
            if (s != null && !TextUtils.isEmpty(s)) {
                JSONArray jArray = null;
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    jArray = jsonObject.getJSONArray("children");
                    // requestDateTime is saved for the user id given to the callback. If the JSON
                    // fails to parse before jArray is set, jArray stays null and nothing is
                    // written.
                    String lastUpdate = jsonObject.getString("requestDateTime");
                    UserPreferenceManager
                            .Companion
                            .forUser(childId, context)
                            .setChildrenTimeNewerThan(lastUpdate);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jArray != null && !TextUtils.isEmpty(jArray.toString())) {
                    Gson gson = new Gson();
                    try {
                        Type type = new TypeToken<List<Child>>() {
                        }.getType();
                        // Gson needs the TypeToken because a plain List.class would lose the Child
                        // element type to erasure.
                        ArrayList<Child> childs = gson.fromJson(jArray.toString(), type);
                        // Children and routes are written to the database, then the list is
                        // reloaded from it.
                        DBQuerys.addAllChildren(IOUtils.getChildDetails(childs), context, childId);
                        DBQuerys.addAllRoute(IOUtils.getRouteDetails(childs), context, childId);
                        // Reloading from the database, rather than showing childs directly,
                        // applies the same role-based selection as loadChildren.
                        loadChildren();
                        childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, false);
                        listview.setAdapter(childAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached on every success call, including a null or empty body, so the progress
            // indicator always clears.
            visibleProgressBar(false);
        }

        @Override
        public void onError(String error, long childId) {
            visibleProgressBar(false);
        }
    };

    /**
     * While loading, the indicator shows and navMore hides; afterwards navMore comes back, except
     * for the "user" role, which keeps it hidden.
     */
    private void visibleProgressBar(boolean show) {
        setSupportProgressBarIndeterminateVisibility(show);
        if (navMore != null) {
            navMore.setVisible(!show);
        }
        if (UserPreferenceManager
                .Companion
                .forUser(loggedInUserId, context)
                .getUserRole().equalsIgnoreCase("user")
                && navMore != null) {
            navMore.setVisible(false);
        }
    }

    /**
     * The "user" role gets only the children of loggedInUserId, and every other role gets all
     * children.
     */
    private void loadChildren() {
        if (UserPreferenceManager
                .Companion
                .forUser(loggedInUserId, context)
                .getUserRole().equalsIgnoreCase("user")) {
            children = db.getChildrenByParent(loggedInUserId);
        } else {
            children = db.getAllChildren();
        }
    }

    /**
     * Acts only when the list has exactly one child. finish() only schedules the close, so
     * startActivity after it still runs.
     */
    private void checkAndNavigate(ArrayList<Child> childs) {
        if (childs.size() == 1) {
            finish();
            Intent intent = new Intent(context, TagsContactsListActivity.class);
            intent.putExtra("child_details", childs.get(0));
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Refresh works only when navMore exists, which means the help/refresh menu was
            // inflated.
            case R.id.action_refresh:
                if (navMore != null) {
                    visibleProgressBar(true);
                    TaskExecutor.execute(new AttendanceTask.GetChilds(childsListener, "", loggedInUserId));
                }
                break;
            case R.id.action_update:
                showCalendar();
                break;

            case R.id.action_help:
                Common.INSTANCE.navigateToHelp(context, "https://www.youtube.com/watch?v=SAPTAHJ2AGk");
                break;
        }

        return true;
    }

    /**
     * Opens a Caldroid date picker dialog; the chosen date is handled by listener.
     */
    private void showCalendar() {
        dialogCaldroidFragment = new CaldroidFragment();
        dialogCaldroidFragment.setCaldroidListener(listener);
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", getResources().getString(R.string.select_a_date));
        dialogCaldroidFragment.setArguments(bundle);
        dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String from = getIntent().getStringExtra("FROM");
        // Agenda mode inflates menu_loader with action_update hidden. Outside agenda mode a "user"
        // role gets no menu, so navMore stays null.
        if (from != null && from.equals("EVENTS_AGENDA")) {
            getMenuInflater().inflate(R.menu.menu_loader, menu);
            menu.findItem(R.id.action_update).setVisible(false);
        } else if (!UserPreferenceManager
                .Companion
                .forUser(loggedInUserId, context)
                .getUserRole().equalsIgnoreCase("user")) {
            getMenuInflater().inflate(R.menu.menu_help_refresh, menu);
            navMore = menu.findItem(R.id.navMore);
        }

        return true;
    }

    /**
     * Only onSelectDate does work; the other callbacks are left empty.
     */
    final CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            Calendar.getInstance().setTime(date);
            setSubTitle(formatter.format(date));
            dialogCaldroidFragment.dismiss();
            // The list is reloaded for the calendar field, then sorted and re-adapted the same way
            // as in onCreate.
            children = DBQuerys.getAllChildrenForBirthday(db, calendar, context,
                    loggedInUserId);
            if (children.size() == 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(getResources().getString(R.string.no_birthday_on) + " "
                        + formatter.format(calendar.getTime()));
            } else {
                textView.setVisibility(View.GONE);
            }
            children = IOUtils.getSortChildren(children);
            childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);
            listview.setAdapter(childAdapter);
        }

        @Override
        public void onChangeMonth(int month, int year) {
        }

        @Override
        public void onLongClickDate(Date date, View view) {
        }

        @Override
        public void onCaldroidViewCreated() {
        }

    };

    @Override
    public void onClick(View v) {
        // Calendar.add rolls the year over, so from January btnPrevious moves to December of the
        // previous year.
        switch (v.getId()) {

            case R.id.btnPrevious:
                calendar.add(Calendar.MONTH, -1);
                setList();
                break;
            case R.id.btnNext:
                calendar.add(Calendar.MONTH, 1);
                setList();
                break;
        }
    }

    /**
     * Updates the header text at once, then posts the query to a Handler on the calling thread's
     * looper so it runs after the current click event finishes.
     */
    private void setList() {
        tvMonth.setText(
                DateUtils.getMonthForInt(calendar.get(Calendar.MONTH)) + " " + calendar.get(Calendar.YEAR));
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                children = DBQuerys.getAllChildrenForBirthday(db, calendar,
                        context, loggedInUserId);
                if (children.size() == 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getResources().getString(R.string.no_birthday_on) + " "
                            + formatter.format(calendar.getTime()));
                } else {
                    textView.setVisibility(View.GONE);
                }

                // The same sort and birthday-mode adapter flag as in onCreate, so rows keep one
                // order across month changes.
                children = IOUtils.getSortChildren(children);
                childAdapter = new ChildsAdapter(context, R.layout.attendance_list_item, children, true);
                listview.setAdapter(childAdapter);
            }
        });
    }
}
