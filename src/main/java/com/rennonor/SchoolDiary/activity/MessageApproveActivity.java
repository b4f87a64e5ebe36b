/*
 * Lists the wall messages returned by MessageApproveListNewerThanTask, with an empty-state view
 * when there are none. isApproved and load are the two hooks a subclass overrides to reuse this
 * screen for another list: isApproved picks the toolbar title and is passed to the row adapter,
 * and load picks the request. Both hooks are called from onCreate, and every response goes to
 * listListener, which rebuilds the whole list.
 */
package com.rennonor.SchoolDiary.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.adapter.MessageApproveListAdapter;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Wall;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Wall messages that have been approved, as the server lists them; a row opens its thread.
 */
public class MessageApproveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_approve_list);
        Toolbar toolbar = findViewById(R.id.wallApproveToolbar);
        toolbar.setTitle(isApproved() ? R.string.wall_approve_approved : R.string.wall_approve_rejected);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        load();
    }

    protected boolean isApproved() {
        return true;
    }

    protected void load() {
        // The weak reference lets the task reach this activity without keeping it alive; the
        // answer arrives in listListener.
        new WallTask.MessageApproveListNewerThanTask(new WeakReference<>(this), listListener, 0, loggedInUserId).execute();
    }

    /**
     * Protected so a subclass's load can hand this same listener to its own task.
     */
    protected CustomListener.StringListener listListener = new CustomListener.StringListener() {
        @Override
        public void onSuccess(String response, long forUserId) {
            // Starts empty so that a null response, or one without "wallResponses", still shows
            // the empty view.
            ArrayList<Wall> walls = new ArrayList<>();
            JsonObject json = new Gson().fromJson(response, JsonObject.class);
            if (json != null && json.has("wallResponses")) {
                walls = new Gson().fromJson(json.get("wallResponses"), new TypeToken<ArrayList<Wall>>() {
                }.getType());
            }
            ((ListView) findViewById(R.id.wallApproveList)).setAdapter(new MessageApproveListAdapter(walls, MessageApproveActivity.this, isApproved()));
            // A new adapter is set on each response, and the empty view is shown exactly when the
            // parsed list has no rows.
            findViewById(R.id.wallApproveEmpty).setVisibility(walls.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onError(String error) {
            // Falls back to the generic error text when the task gives no message.
            Toast.makeText(MessageApproveActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }
}
