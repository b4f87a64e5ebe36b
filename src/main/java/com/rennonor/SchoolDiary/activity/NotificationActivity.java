/*
 * Shows the user's notifications from a local database, 100 rows per page, and keeps that database
 * filled from the server. On create it requests either the full list (when no newer-than id is
 * stored) or only notifications newer than the stored id. Either listener stores the rows, saves
 * the newer/older-than ids from the reply and calls showData, which builds the adapter from the
 * first local page. Scrolling to the bottom appends the next local page, and when the database has
 * no more rows it asks the server for older ones, whose listener stores them and appends the next
 * page. The loading flag lets one bottom-of-list load run at a time, and notificationOffset is the
 * shared position of the next page to read.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.ProgressView;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.adapter.NotificationListAdapter;
import com.rennonor.SchoolDiary.async.NotificationTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Notifications;
import com.rennonor.SchoolDiary.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    private Context context;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Holds the rows parsed from the last server reply; they are only passed on to the database,
     * while the screen shows notificationsNewList.
     */
    private List<Notifications> notificationList;
    private NotificationListAdapter notificationListAdapter;
    private ProgressView progressView;
    private int totalCount ;
    /**
     * Row offset of the next local page to read. Each successful read moves it on by 100: the
     * first showData reads from 0, the first bottom-of-list read from 100, the next from 200.
     */
    private int notificationOffset =0;
    private boolean newerThanCheck;
    private LinearLayoutManager layoutManager;
    int visibleItemCount,totalItemCount,pastVisiblesItems;
    /**
     * Latch for bottom-of-list loads: true means a load may start. It is set false when one starts
     * and set true again by a non-empty local page or by either answer of the older-than request.
     */
    private boolean loading = true;
    public ProgressBar progressBar;
    /**
     * The rows on screen. showData replaces it and hands it to a new adapter; later pages are
     * added to this same list and the adapter is told to refresh.
     */
    List<Notifications>notificationsNewList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        context = this;

        // Runs here and again in onResume, so it runs on each creation and on each return to this
        // screen.
        db.updateNotification();

        init();

        // A stored newer-than id of 0 means nothing has been synced for this user yet, so the full
        // list is requested; otherwise only notifications newer than that id are fetched.
        if (UserPreferenceManager.Companion.forUser(loggedInUserId, context).getNotificationNewerThan() == 0) {

            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            // The progress view is stopped by whichever listener answers, on success or on error.
            new NotificationTask.GetAllNotificationTask(context, notificationGetListener,
                    true, loggedInUserId).execute();

        } else {

            progressView.start();
            progressView.setVisibility(View.VISIBLE);
            new NotificationTask.NewerThanNotificationTask(notificationNewerThanListener,
                    UserPreferenceManager.Companion.forUser(loggedInUserId, context).getNotificationNewerThan(),
                    context, true, loggedInUserId).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        db.updateNotification();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        // Returns true for every item, including ones not handled above; only home closes the
        // screen.
        return true;
    }

    public void init() {
        // View ids are taken from com.rennonor.npsdiary.R, while the layout, strings and drawables
        // come from this package's R.
        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.notification));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        recyclerView = (RecyclerView) findViewById(com.rennonor.npsdiary.R.id.recyclerViewList);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        notificationList=new ArrayList<>();
        notificationsNewList=new ArrayList<>();

        progressView = (ProgressView) findViewById(com.rennonor.npsdiary.R.id.progressView);
        progressBar = (ProgressBar) findViewById(com.rennonor.npsdiary.R.id.progressBar);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a load.
                if(dy > 0)
                {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if (loading)
                    {
                        // The bottom is reached when the first visible position plus the visible
                        // count covers the item count: 10 rows visible from position 90 of 100
                        // gives 100 >= 100.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            loading = false;
                            progressBar.setVisibility(View.VISIBLE);

                            List<Notifications>notificationsList=new ArrayList<>();
                            // Reads the page at the current offset. A non-empty page reopens the
                            // latch and advances the offset, so the next bottom-of-list scroll
                            // reads the following page.
                            notificationsList =db.getAllNotification(notificationOffset);


                            if (notificationsList.size()>0)
                            {
                                loading=true;
                                notificationsNewList.addAll(notificationsList);
                                notificationListAdapter.notifyDataSetChanged();
                                notificationOffset=notificationOffset+100;
                                progressBar.setVisibility(View.GONE);
                            }
                            Logger.logger("notificationsNewList2 ="+notificationsNewList.size());

                            // Nothing more cached locally: fetch older notifications from the server
                            if (notificationsList.size()==0)
                            {
                                // The latch stays false here until notificationOlderThanListener
                                // answers and sets it back to true.
                                new NotificationTask.OlderThanNotificationTask(notificationOlderThanListener,
                                        UserPreferenceManager.Companion.forUser(loggedInUserId, context).getNotificationOlderThan(),
                                        context, true, loggedInUserId).execute();

                            }

                        }
                    }
                }
            }
        });

    }

    /**
     * Answers the full fetch. The reply is parsed twice: whole, to read the newer/older-than ids,
     * and through its "notifications" array into a list. The ids are saved only when the database
     * reports success, so after a failed insert the stored newer-than id stays unchanged and the
     * next start sends the same request again.
     */
    CustomListener.StringListener notificationGetListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String result, long userId) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            Gson gson = new Gson();
            Notifications notifications = gson.fromJson(result, Notifications.class);
            if (notifications != null) Logger.logger("NewerThanIDSet = " + notifications.getNewerThanId());
            JSONArray notificationArr = null;
            if (result != null && !TextUtils.isEmpty(result)) {
                try {
                    JSONObject messageJson = new JSONObject(result);
                    notificationArr = messageJson.getJSONArray("notifications");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<List<Notifications>>() {
                }.getType();
                notificationList = new Gson().fromJson(notificationArr.toString(), type);

                Logger.logger("Get_notificationList = "+notificationList.size());
                // The full and older-than paths pass true here, the newer-than path passes false.
                boolean dataInsertGet = db.addAndUpdateNotification(notificationList, true);

                Logger.logger("dataInsertGet = " + dataInsertGet);
                if (dataInsertGet) {
                    UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
                    manager.setNotificationNewerThan(notifications.getNewerThanId());
                    Logger.logger("NewerThanIDGet = " + manager.getNotificationNewerThan());
                    manager.setNotificationOlderThan(notifications.getOlderThanId());
                }
            }

            // Runs even when the reply was empty, so whatever the database already holds is still
            // shown.
            showData();

        }

        @Override
        public void onUnauthorized() {

        }

        @Override
        public void onError(String response) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            showData();
        }
    };


    /**
     * Answers the newer-than fetch. It parses and stores the reply the same way as the full fetch
     * and, on a successful insert, replaces both stored ids.
     */
    CustomListener.StringListener notificationNewerThanListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String result, long userId) {

            progressView.stop();
            progressView.setVisibility(View.GONE);
            JSONArray notificationArr = null;
            if (result != null && !TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                Notifications notifications = gson.fromJson(result, Notifications.class);

                try {
                    JSONObject messageJson = new JSONObject(result);
                    notificationArr = messageJson.getJSONArray("notifications");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<List<Notifications>>() {
                }.getType();
                notificationList= new Gson().fromJson(notificationArr.toString(), type);
                Logger.logger("Newer_notificationList = "+notificationList.size());
                boolean dataInsertNewer = db.addAndUpdateNotification(notificationList, false);

                if (dataInsertNewer)
                {
                    UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
                    Logger.logger("NewerThanID = " + notifications.getNewerThanId());
                    manager.setNotificationNewerThan(notifications.getNewerThanId());
                    manager.setNotificationOlderThan(notifications.getOlderThanId());

                }
            }

            showData();

        }

        @Override
        public void onUnauthorized() {

        }

        @Override
        public void onError(String response) {
            progressView.stop();
            progressView.setVisibility(View.GONE);
            showData();
        }
    };




    /**
     * Answers the older-than fetch started at the list bottom. It reopens the latch before
     * anything else. On a successful insert it updates only the older-than id, leaving newer-than
     * as it was. It then reads the next local page at the current offset and appends it.
     */
    CustomListener.StringListener notificationOlderThanListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String result, long userId) {

            loading=true;

            progressBar.setVisibility(View.GONE);
            JSONArray notificationArr = null;
            if (result != null && !TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                Notifications notifications = gson.fromJson(result, Notifications.class);

                try {
                    JSONObject messageJson = new JSONObject(result);
                    notificationArr = messageJson.getJSONArray("notifications");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<List<Notifications>>() {
                }.getType();

                notificationList = new Gson().fromJson(notificationArr.toString(), type);

                Logger.logger("Older_notificationList = "+notificationList.size());
                boolean dataInsertOlder = db.addAndUpdateNotification(notificationList, true);

                if (dataInsertOlder)
                {
                    // Uses the userId given to the callback rather than loggedInUserId.
                    UserPreferenceManager manager = UserPreferenceManager.Companion.forUser(userId, context);
                    manager.setNotificationOlderThan(notifications.getOlderThanId());
                }

             }



            List<Notifications>notificationsListOlder=new ArrayList<>();
            Logger.logger("offset ="+notificationOffset);
            // If the rows just stored landed at or beyond the current offset, this read returns
            // them; an empty read leaves the offset where it was.
            notificationsListOlder=db.getAllNotification(notificationOffset);

            if (notificationsListOlder.size()>0)
            {
                notificationsNewList.addAll(notificationsListOlder);
                notificationOffset=notificationOffset+100;
            }

            Logger.logger("notificationsNewListOlder = "+notificationsNewList.size());
            Logger.logger("notificationsOlderThan = " + notificationsListOlder.size());

            // Refreshes the adapter even when no rows were added.
            notificationListAdapter.notifyDataSetChanged();

        }

        @Override
        public void onUnauthorized() {

        }

        @Override
        public void onError(String response) {
            // Reopening the latch on error lets the next bottom-of-list scroll send the older-than
            // request again.
            loading=true;
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Replaces the shown list with the page at the current offset, builds a new adapter on it and
     * advances the offset by 100. It is reached once per creation, from the first listener that
     * answers, so it normally reads from offset 0 and leaves the offset at 100.
     */
    private void showData() {

        notificationsNewList = db.getAllNotification(notificationOffset);
        notificationOffset += 100;
        Logger.logger("notificationsNewListSize  =" + notificationsNewList.size());
        Logger.logger("notificationsNewList  =" + (new Gson()).toJson(notificationsNewList));

        notificationListAdapter = new NotificationListAdapter(context, notificationsNewList,loggedInUserId);
        recyclerView.setAdapter(notificationListAdapter);
        notificationListAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

}
