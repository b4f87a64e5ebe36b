/*
 * Shows a parent the day-care report for one child on one day and lets them submit a star rating
 * for that day. init reads the child and the date from the intent, and every onResume calls
 * fetchData, whose asynchronous listener parses the JSON reply, fills the list and may open the
 * pending-ratings screen. The OK button calls postDataToServer, which builds the request through
 * getDaycareHeaderObject; on success the day is removed from the saved pending-ratings list and
 * the screen closes. The calendar menu item replaces dateTime and fetches again, so dateTime,
 * flag, childId and dates are state shared by all these paths.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.DayCareParentReportAdapter;
import com.rennonor.SchoolDiary.async.DayCareTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.DayCareBase;
import com.rennonor.SchoolDiary.pojo.DayCareParentResponse;
import com.rennonor.SchoolDiary.pojo.DaycareFieldsGroupResponse;
import com.rennonor.SchoolDiary.pojo.DaycareNewParentResponse;
import com.rennonor.SchoolDiary.pojo.FieldEntry;
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest;
import com.rennonor.SchoolDiary.services.response.RetrofitResponse;
import com.rennonor.SchoolDiary.tasks.DaycareTask;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DayCareParentReportActivity extends BaseActivity {


    private ProgressView progressView;
    private LinearLayout ratingView;
    private RecyclerView recyclerView;
    private DayCareParentReportAdapter dayCareParentReportAdapter;
    private Context context;
    private Child child;
    /**
     * Starts as an empty response in init so it is never null before the first fetch returns, and
     * is replaced by each successful fetch.
     */
    private DaycareNewParentResponse parentResponses;
    private Button btnOk;
    private RatingBar ratingBar;
    private TextView txtNoData,txtFeedback;
    private View timeLineView;
    private int rating;
    private ArrayList<FieldEntry> fields;
    /**
     * Pending-rating dates from the last fetch, which postDataToServer later prunes and saves, so
     * a successful fetch must happen before a post.
     */
    private ArrayList<Date> dates;
    /**
     * Formats the toolbar subtitle as day and short month name, with no year.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM");
    private String selectedRating;
    private DaycareTask daycareTask = ((AppRennonor) AppRennonor.getAppContext()).getDataTasksComponent().getDaycareTask();
    /**
     * Never assigned in the code shown, so it keeps its default false and the rating entry is
     * built from selectedRating alone.
     */
    private boolean existStar;
    private Calendar dateTime;
    /**
     * True when the intent names the child by a separate id and date; then childId and the given
     * date are used instead of the child object and today, and the calendar menu item is hidden.
     */
    private boolean flag=false;
    private long childId=0;
    private HashMap<String, FieldEntry> childFields;
    /**
     * Guards against reopening the pending-ratings screen, since returning from it triggers
     * onResume and a new fetch.
     */
    private boolean pendingRatingsShown;

    /**
     * Fixed header key sent with every rating request in setFieldEntries.
     */
    private static final String SCREEN_HEADER_KEY = "r3jw8z";
    private CaldroidFragment dialogCaldroidFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (Constants.APP_FLAVOR == Constants.AppFlavor.Zoment)
            setTheme(R.style.RatingBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.daycare_parent_report_activity);
        context = this;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted under this fixed id, if it is showing, so it clears once
        // this screen opens.
        notificationManager.cancel(455341);
        init();

    }

    private void init() {
        Intent intent = getIntent();
         // The child comes either as a serialized object or, failing that, as a database lookup by
         // the CHILDID extra (default 0).
         child = (Child) intent.getSerializableExtra("tag_ids");
        if (child==null) {
            long id = intent.getLongExtra("CHILDID",0);
             child=db.getChildByID(id);
        }
        flag=intent.getBooleanExtra("flag",false);
        if (flag) {
            childId=intent.getLongExtra("child_id",0);
             // Taken from the intent as-is; if the extra is absent dateTime stays null and the
             // next lines fail.
             dateTime = (Calendar) intent.getSerializableExtra("attendance_date");
        }else {
             dateTime = Calendar.getInstance();
            dateTime.setTimeZone(TimeZone.getDefault());
        }
        dateTime.setTimeInMillis(dateTime.getTime().getTime());
        // Used only for logging; Calendar.MONTH is zero-based, so March (2) is logged as 3, and
        // fields are not zero-padded.
        String date = dateTime.get(Calendar.YEAR) + "/" + (dateTime.get(Calendar.MONTH) + 1) + "/" + dateTime.get(Calendar.DAY_OF_MONTH);
        Logger.logger("Intents received = " + flag + " * " + date + "*" + childId);

        Toolbar toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(child.getFullName());
        toolbar.setSubtitle(formatter.format(dateTime.getTime()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        ratingView = (LinearLayout) findViewById(R.id.ratingView);
        btnOk = (Button) findViewById(R.id.btnOk);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        txtFeedback = (TextView) findViewById(R.id.txtFeedback);
        txtNoData = (TextView) findViewById(com.rennonor.npsdiary.R.id.txtNoData);
        recyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        progressView = (ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);
        // Empty placeholder lists so later size checks work before any server reply.
        parentResponses = new DaycareNewParentResponse(new ArrayList<>(), new ArrayList<>());
        timeLineView = (View) findViewById(R.id.timeLineView);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logger("tag", "" + ratingBar.getRating());
                // Rounds half stars to whole numbers, so 2.5 becomes 3 while 0.4 becomes 0 and is
                // rejected with a toast.
                rating = Math.round(ratingBar.getRating());
                selectedRating = "" + rating;
                if (rating == 0) {
                    Toast.makeText(context, getResources().getString(R.string.please_select_atleast_one_star), Toast.LENGTH_SHORT).show();
                } else {
                    if (flag){
                        // Sends the rating for the intent's child id when flag is set, otherwise
                        // for the child object's id.
                        postDataToServer(childId);
                    }else {
                        postDataToServer(child.getId());
                    }
                    // The button is shown again only if the post fails, so a rating can be
                    // submitted successfully only once per screen instance.
                    btnOk.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, not only on creation, so the report refreshes after returning
        // from the pending-ratings screen.
        fetchData(child);
    }

    private void fetchData(Child child) {
        // The spinner is stopped by both onSuccess and onError of daycareParentListener.
        progressView.start();
        progressView.setVisibility(View.VISIBLE);
        if (flag) {
            // Both branches pass the same dateTime and user; only the source of the child id
            // differs, as in the OK button.
            TaskExecutor.execute(new DayCareTask.GetDaycareParent(context,
                    daycareParentListener, childId, dateTime, this.loggedInUserId));

        }else {
            TaskExecutor.execute(new DayCareTask.GetDaycareParent(context,
                    daycareParentListener, child.getId(), dateTime, this.loggedInUserId));
        }

    }

    CustomListener.DaycareListener daycareParentListener = new CustomListener.DaycareListener() {
        @Override
        public void onSuccess(String data, String data2) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            Type collectionType = new TypeToken<DaycareNewParentResponse>() {
            }.getType();
            // Gson needs the TypeToken's Type to build the full object graph from the reply
            // string; the second string argument is not used.
            parentResponses = new Gson().fromJson(data, collectionType);
            Logger.logger("parentResponses = " + child.getId() + " * " + parentResponses.getEntries().size());
            dates= parentResponses.getPendingRating();
            // Saves the server's pending-rating dates for this user so the list survives after the
            // screen closes.
            UserPreferenceManager.Companion.forUser(loggedInUserId, context).setPendingRatingsList(parentResponses.getPendingRating());

            // The pending-ratings list is opened only while the day on screen is today, and once per
            // screen. Past days picked from the calendar never trigger it.
            boolean isTodayOpened= DateUtils.isSameDay(dateTime.getTime(), Calendar.getInstance().getTime(), true);
            // Launches only when there is at least one pending date, the day on screen is today
            // and the list has not been shown yet.
            if (parentResponses != null && parentResponses.getPendingRating().size() > 0&&isTodayOpened&&!pendingRatingsShown) {
                pendingRatingsShown = true;
                Intent in=new Intent(DayCareParentReportActivity.this,DaycarePendingRatingsListActivity.class);
                in.putExtra("child_details",child);
                startActivity(in);
            }
            ArrayList<DayCareParentResponse> list = new ArrayList<>();
            // An empty entry list takes the else branch, which shows the no-data text and hides
            // the rating and timeline views.
            if (parentResponses.getEntries().size() > 0) {
                ratingView.setVisibility(View.VISIBLE);
                timeLineView.setVisibility(View.VISIBLE);
                txtNoData.setVisibility(View.GONE);
                if (parentResponses != null && parentResponses.getEntries().size() > 0) {
                    for (DayCareParentResponse responses : parentResponses.getEntries()) {
                        // Entries whose header matches the localized rating label are held back
                        // from the list and hide the rating box, because the day has already been
                        // rated.
                        if (!responses.getHeaderName().equals(DayCareParentReportActivity.this.context.getResources().getString(R.string.rating))) {
                            list.add(responses);
                        } else {
                            ratingView.setVisibility(View.GONE);

                        }
                    }
                }

                Logger.logger("ListData = " + new Gson().toJson(list));
                // A new adapter is built for every fetch rather than updating the old one.
                dayCareParentReportAdapter = new DayCareParentReportAdapter(context, list);
                recyclerView.setAdapter(dayCareParentReportAdapter);
                dayCareParentReportAdapter.notifyDataSetChanged();
            } else {
                dayCareParentReportAdapter = new DayCareParentReportAdapter(context, list);
                recyclerView.setAdapter(dayCareParentReportAdapter);
                dayCareParentReportAdapter.notifyDataSetChanged();
                ratingView.setVisibility(View.GONE);
                txtNoData.setVisibility(View.VISIBLE);
                timeLineView.setVisibility(View.GONE);


            }
        }

        @Override
        public void onError(String data) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            // The spinner is hidden but the list keeps whatever it showed before, so a failed
            // refetch after a date change can leave the previous day's rows beside the no-data
            // text.
            txtNoData.setVisibility(View.VISIBLE);
        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rating, menu);
        Drawable feedback=menu.findItem(R.id.action_feedback).getIcon();
        if (feedback != null) {
            // Copying the drawable before tinting keeps the white filter from changing other users
            // of the same icon resource.
            feedback.mutate();
            feedback.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        MenuItem actionUpdate=menu.findItem(R.id.action_update);
        MenuItem actionFeedback=menu.findItem(R.id.action_feedback);
        // The date picker is offered only when the screen was opened without the flag extra.
        if (!flag){
            actionUpdate.setVisible(true);
        } else {
            actionUpdate.setVisible(false);
        }
        // The feedback item is always hidden, even though its icon is tinted above.
        actionFeedback.setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up arrow closes the screen.
                finish();
                break;
            case R.id.action_update:
                showCalendar();
                break;
            default:
                break;
        }
        return true;
    }

    private void showCalendar() {
        dialogCaldroidFragment = new CaldroidFragment();
        dialogCaldroidFragment.setCaldroidListener(listener);
        Bundle args = new Bundle();
        args.putString("dialogTitle",
                getResources().getString(R.string.select_a_date));
        dialogCaldroidFragment.setArguments(args);
        dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }

    final CaldroidListener listener = new CaldroidListener() {
        @Override
        public void onSelectDate(final Date date, View view) {
            Date currentTime2 = Calendar.getInstance().getTime();
            // Rejects any date later than the current moment; accepted dates replace the time in
            // dateTime, so fetch and post both use the picked day.
            if(date.compareTo(currentTime2)>0){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_select_current_or_previous_date), Toast.LENGTH_SHORT).show();

            }else {
                dateTime.setTime(date);
                setSubTitle(formatter.format(date));
                 // The dialog stays open after a rejected date so the user can pick again.
                 dialogCaldroidFragment.dismiss();
                fetchData(child);
            }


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


    private void postDataToServer(long childId) {
        fields = new ArrayList<>();

        // A zero id, the default when the intent extra is missing, sends nothing.
        if (childId != 0) {
            FieldEntryRequest entryReq = getDaycareHeaderObject(childId);
            if (entryReq != null) {

                Logger.logger("entryReq = " + new Gson().toJson(entryReq));
                progressView.start();
                progressView.setVisibility(View.VISIBLE);
                // Keeps the fields of the first and only header built by getDaycareHeaderObject.
                fields.addAll(((DayCareBase.Header) entryReq.getHeaders().get(0)).getFields());

                // The result callback handles success and failure; a failure brings the OK button
                // back so the user can retry.
                daycareTask.postFieldEntries(entryReq, this.loggedInUserId, null, new Function1<RetrofitResponse<DaycareFieldsGroupResponse, String>, Unit>() {
                    @Override
                    public Unit invoke(RetrofitResponse<DaycareFieldsGroupResponse, String> daycareFieldsGroupResponseStringRetrofitResponse) {
                        if (daycareFieldsGroupResponseStringRetrofitResponse.isSuccess()){
                            progressView.stop();
                            progressView.setVisibility(View.GONE);
                            Iterator<Date> dateIterator = dates.iterator();
                            while (dateIterator.hasNext()) {
                                // Drops every pending date on the same day as dateTime, then saves
                                // the shorter list, so the rated day is no longer offered as
                                // pending.
                                if (DateUtils.isSameDay(dateIterator.next(), dateTime.getTime(), true)){
                                    dateIterator.remove();
                                }
                            }
                            UserPreferenceManager.Companion.forUser(loggedInUserId, context).setPendingRatingsList(dates);

                            finish();
                        } else {
                            progressView.stop();
                            progressView.setVisibility(View.GONE);
                            btnOk.setVisibility(View.VISIBLE);
                            Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
                        }
                        return Unit.INSTANCE;
                    }
                });


            } else {
                // Reached when the rating value was empty and getDaycareHeaderObject returned
                // null.
                Toast.makeText(context, getResources().getString(R.string.please_select_atleast_one_star), Toast.LENGTH_SHORT).show();
            }
        }
    }


    private FieldEntryRequest getDaycareHeaderObject(long childId) {
        ArrayList<FieldEntry> fieldEntries = new ArrayList<>();
        // Builds one rating field entry, keyed by a fixed field id, from selectedRating; when
        // existStar is set, any value stored for this child is preferred through
        // getAppropriateFieldEntry.
        fieldEntries.add(existStar?getAppropriateFieldEntry(childId, "n36a21", selectedRating,dateTime): FieldEntry.getField("n36a21", selectedRating, childId, dateTime));
        Iterator iterator = fieldEntries.iterator();
        while (iterator.hasNext()) {
            FieldEntry entry = (FieldEntry) iterator.next();
            // Entries with a null or empty value are removed, so a rating string like "3" survives
            // while "" leaves the list empty.
            if (entry.getValue() != null && !TextUtils.isEmpty(entry.getValue())) {
                entry.setValue(entry.getValue());
            } else {
                iterator.remove();
            }
        }
        FieldEntryRequest entryReq = new FieldEntryRequest();
        if (fieldEntries.size() > 0) {
            ArrayList<Long> childIds = new ArrayList<>();
            childIds.add(childId);
            // The request carries the field entries, the fixed header key, the day derived from
            // dateTime and a one-element list with the child id.
            entryReq.setFieldEntries(fieldEntries, SCREEN_HEADER_KEY, DateUtils.getDaycareDate(dateTime), childIds);
            return entryReq;
        } else {
            // Null tells postDataToServer that no valid rating was built.
            return null;
        }
    }
    private FieldEntry getAppropriateFieldEntry(long childId, String id, String defaultValue, Calendar date) {
        // The lookup key is the child id followed by the field id, so child 42 and field "x" give
        // "42x".
        FieldEntry editedEntry = childFields.get(childId + id);
        if (editedEntry != null && editedEntry.getValue() != null && !TextUtils.isEmpty(editedEntry.getValue())) {
            // A stored non-empty value wins over the value just chosen; otherwise defaultValue is
            // used.
            return FieldEntry.getField(id, editedEntry.getValue(), childId, date);
        }
        else {
            return FieldEntry.getField(id, defaultValue, childId, date);
        }
    }



}
