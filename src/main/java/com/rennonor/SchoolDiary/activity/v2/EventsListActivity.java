/*
 * Shows one day's events in groups that the user can expand. The groups are birthdays, festivals,
 * grade events, school events and parent/child events, all read from the event details stored for
 * the logged-in user. Each refresh calls getHashMap, which rebuilds both the group headers and the
 * per-group lists, and then setList, which builds a new adapter over them. A refresh happens on
 * create, after a fetch started from a notification, after a delete, after the add screen returns
 * OK, and when a refresh broadcast arrives. Users with the "user" role never see the add action.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.SelectGradeORContactActivity;
import com.rennonor.SchoolDiary.adapter.EventsAdapter;
import com.rennonor.SchoolDiary.async.EventsTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.EventDetails;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EventsListActivity extends BaseActivity {

    /**
     * Holds the details most recently read from the user's preferences by getHashMap.
     */
    private EventDetails eventDetails;
    /**
     * Holds the group titles in display order. getHashMap rebuilds this list, and setList reads
     * it, so the two must run in that order.
     */
    private ArrayList<String> listHeaders;
    /**
     * Maps each title in listHeaders to the events in that group. A group is only present when it
     * has at least one event.
     */
    private HashMap<String, ArrayList<Object>> map;
    private EventsAdapter adapter;
    /**
     * Static flag set to true after a successful delete. Nothing in this class sets it back to
     * false.
     */
    public static boolean isEventDeleted;

    private ExpandableListView eventsList;
    private MenuItem menuUpdate;
    private Context context;
    private Date selectedDate;
    /**
     * True when the screen was opened with FROM_PUSH. In that case events are fetched again, and
     * going back leads to EventsActivity.
     */
    boolean byNotifiaction;
    /**
     * True when the selected day is before today. Delete callbacks check it so they don't bring
     * back the add item.
     */
    private boolean disableAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventslist_activity);
        getWindow().setWindowAnimations(R.style.animSlideRight);
        context = this;

        eventsList = findViewById(R.id.eventsList);

        // Defaults to -1. Any value of zero or less falls back to today's date.
        long dateIntent = getIntent().getLongExtra("DateIntent", -1);

        byNotifiaction = getIntent().getBooleanExtra("FROM_PUSH", false);

        Common.INSTANCE.showActionBar(EventsListActivity.this, getResources().getString(R.string.events), null);
        // Midnight matters here because festival, grade, school and parent events must equal this
        // Date exactly in compareTo.
        selectedDate = (dateIntent > 0 ? new Date(dateIntent) : getTodaysDateTruncatedTime());

        Calendar cal = Calendar.getInstance();
        // Example: if the selected date is yesterday at midnight and now is 10:00, it compares
        // earlier and is not the same day, so adding is disabled. Today's midnight is earlier than
        // now but is the same day, so adding stays enabled.
        if (selectedDate.compareTo(cal.getTime()) < 0 && !DateUtils.isSameDay(selectedDate, cal.getTime(), false)) {
            disableAdd = true;
            // The options menu may not exist yet at this point, so menuUpdate can still be null.
            if (menuUpdate != null)
                menuUpdate.setVisible(false);
        }

        String role = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole();
        if (role.equalsIgnoreCase("user") && menuUpdate != null)
            menuUpdate.setVisible(false);

        map = getHashMap(selectedDate);
        setList();

        // Hides the add item while the fetch runs. eventsListener later stores the result and
        // rebuilds the list.
        if (byNotifiaction) {
            visibleProgressBar(true);
            TaskExecutor.execute(new EventsTask.GetEvents(eventsListener, "", loggedInUserId));
        }
    }

    /**
     * Returns today at 00:00:00.000 in the default time zone. For example, 14:35:12.250 becomes
     * 00:00:00.000 on the same day.
     */
    private Date getTodaysDateTruncatedTime() {
        Calendar c = Calendar.getInstance();
        c.setTime(c.getTime());

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }


    /**
     * Builds a new adapter on every call and expands every group so each day's events show at
     * once.
     */
    private void setList() {

        adapter = new EventsAdapter(context, listHeaders, map, deListener, loggedInUserId);
        eventsList.setAdapter(adapter);

        for (int i = 0; i < listHeaders.size(); i++)
            eventsList.expandGroup(i);

    }


    /**
     * Resets listHeaders and fills it as a side effect, adding groups in a fixed order. If no
     * details are stored, it returns an empty map and leaves the headers empty.
     */
    private HashMap<String, ArrayList<Object>> getHashMap(Date date) {
        listHeaders = new ArrayList<>();
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        eventDetails = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getEventDetails();

        ArrayList<Object> birthdays = new ArrayList<Object>();
        Logger.logger("getBirthdays");
        if (eventDetails != null) {
            if (eventDetails.getBirthdays() != null) {

                Calendar cal = Calendar.getInstance();
                for (EventDetails.Birthday birthday : eventDetails.getBirthdays()) {

                    // Birthdays are matched against this year's occurrence
                    birthday.setEventOn(birthday.getDateTime(), cal.get(Calendar.YEAR));
                    // The birthday object's eventOn is changed in place, so the stored details now
                    // carry this year's date.
                    Date dateFromString = DateUtils.getDateFromString(birthday.getEventOn());
                    // Birthdays are matched as the same day, while the other groups below need an
                    // exact match down to the millisecond.
                    if (DateUtils.isSameDay(dateFromString, date, true))
                        birthdays.add(birthday);
                }

                if (birthdays.size() > 0) {
                    listHeaders.add("Birthdays");
                    map.put("Birthdays", birthdays);
                }
            }

            ArrayList<Object> festivals = new ArrayList<Object>();

            Logger.logger("getFestivals");
            if (eventDetails.getFestivals() != null) {
                for (EventDetails.Festival festival : eventDetails.getFestivals()) {
                    // Matches only when the parsed date equals the selected Date to the
                    // millisecond. The default date works because it is truncated to midnight.
                    if (DateUtils.getDateFromString(festival.getDateTime()).compareTo(date) == 0)
                        festivals.add(festival);
                }
                if (festivals.size() > 0) {
                    listHeaders.add("Festivals");
                    map.put("Festivals", festivals);
                }
            }


            ArrayList<Object> gradeEvents = new ArrayList<Object>();
            Logger.logger("getGradeEvents");
            if (eventDetails.getGradeEvents() != null) {
                for (EventDetails.GradeEvent gradeEvent : eventDetails.getGradeEvents()) {
                    if (DateUtils.getDateFromString(gradeEvent.getDateTime()).compareTo(date) == 0)
                        gradeEvents.add(gradeEvent);
                }
                if (gradeEvents.size() > 0) {
                    listHeaders.add("Grade events");
                    map.put("Grade events", gradeEvents);
                }
            }


            ArrayList<Object> schoolEvents = new ArrayList<Object>();

            if (eventDetails.getSchoolEvents() != null) {
                for (EventDetails.SchoolEvent schoolEvent : eventDetails.getSchoolEvents()) {
                    if (DateUtils.getDateFromString(schoolEvent.getDateTime()).compareTo(date) == 0)
                        schoolEvents.add(schoolEvent);
                }

                if (schoolEvents.size() > 0) {
                    listHeaders.add("School events");
                    map.put("School events", schoolEvents);
                }
            }

            Logger.logger("getParentEvents");
            ArrayList<Object> parentEvents = new ArrayList<Object>();

            if (eventDetails.getParentEvents() != null) {
                for (EventDetails.ParentEvent parentEvent : eventDetails.getParentEvents()) {
                    if (DateUtils.getDateFromString(parentEvent.getDateTime()).compareTo(date) == 0)
                        parentEvents.add(parentEvent);
                }
                if (parentEvents.size() > 0) {
                    listHeaders.add("Parent/Child events");
                    map.put("Parent/Child events", parentEvents);
                }
            }
        }
        return map;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menuUpdate is only set here. The listener callbacks below call it without a null check.
        getMenuInflater().inflate(R.menu.menu_loader, menu);
        menuUpdate = menu.findItem(R.id.action_update);
        menuUpdate.setTitle(R.string.add);
        if (UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole().equalsIgnoreCase("user"))
            menuUpdate.setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                // Calling finish after onBackPressed still closes the screen when opened from a
                // notification, where onBackPressed also starts EventsActivity.
                finish();
                break;
            case R.id.action_update:
                Intent intent = new Intent(EventsListActivity.this, SelectGradeORContactActivity.class);
                intent.putExtra("DATE", selectedDate.getTime());
                // onActivityResult uses request code 100 to rebuild the list when the add screen
                // returns RESULT_OK.
                this.startActivityForResult(intent, 100);
                break;
        }
        return true;
    }

    /**
     * Hides the add item while the progress indicator shows, and shows it again when the indicator
     * is hidden.
     */
    private void visibleProgressBar(boolean isVisible) {
        setSupportProgressBarIndeterminateVisibility(isVisible);
        if (menuUpdate != null)
            menuUpdate.setVisible(!isVisible);
    }

    /**
     * Handles the event fetch. It stores the raw response, merges it with database data through
     * IOUtils.getCustomEventDetails, stores the merged result, and then rebuilds the list.
     */
    CustomListener.ResponseListener eventsListener = new CustomListener.ResponseListener() {

        @Override
        public void onSuccess(String eventDetails, long id) {

            setSupportProgressBarIndeterminateVisibility(false);

            UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
            String role = manager.getUserRole();
            if (!role.equalsIgnoreCase("user"))
                menuUpdate.setVisible(true);
            manager.setEventDetails(eventDetails);
            try {
                SqliteHelper sqliteHelper = AppRennonor.getSqliteHelper(id);
                // If the helper lookup throws, db keeps its earlier value and the merge below uses
                // that.
                db = sqliteHelper.mOpenHelper;
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventDetails details = IOUtils.getCustomEventDetails(db, manager.getEventDetails());
            manager.setEventDetails(details);

            map = getHashMap(selectedDate);
            setList();
        }

        @Override
        public void onError(String error, long id) {
            setSupportProgressBarIndeterminateVisibility(false);
        }
    };
    /**
     * Drives the delete flow. onStart hides the add item and shows progress, and success or error
     * restores the item unless the role is "user" or the day is in the past.
     */
    CustomListener.DeleteEventListener deListener = new CustomListener.DeleteEventListener() {

        @Override
        public void onSuccess() {
            isEventDeleted = true;
            setSupportProgressBarIndeterminateVisibility(false);

            String role = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole();
            if (!role.equalsIgnoreCase("user") && !disableAdd)
                menuUpdate.setVisible(true);
            map = getHashMap(selectedDate);
            setList();
        }

        @Override
        public void onStart() {
            setSupportProgressBarIndeterminateVisibility(true);
            menuUpdate.setVisible(false);
        }

        @Override
        public void onError() {
            setSupportProgressBarIndeterminateVisibility(false);
            String role = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getUserRole();
            if (!role.equalsIgnoreCase("user") && !disableAdd)
                menuUpdate.setVisible(true);
            Toast.makeText(context, getResources().getString(R.string.error_occured_unable_to_delete_event), Toast.LENGTH_SHORT).show();

        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            map = getHashMap(selectedDate);
            setList();

        }
    }

    /**
     * Any "com.rennonor.refreshevent" broadcast rebuilds the list from the stored details.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            map = getHashMap(selectedDate);
            setList();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rennonor.refreshevent");
        // Registered on every resume. onStop unregisters it so broadcasts stop once the screen is
        // no longer visible.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is caught
            // and only printed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // CLEAR_TOP with SINGLE_TOP brings an existing EventsActivity to the front instead of
        // stacking a new one.
        if (byNotifiaction)
            startActivity(new Intent(context, EventsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
