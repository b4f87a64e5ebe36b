/*
 * Shows one wall thread's messages read-only. onCreate reads threadId and broadcastId from the
 * intent and titles the toolbar by the "tag_ids" flag. It then starts a WallResponseTask for the
 * thread. On success the messages go into a MyWallResponseCommentAdapter, which shares this
 * screen's single MediaPlayer. onDestroy tells the adapter to release its use of that player
 * before the player itself is released. threadId and broadcastId are protected so
 * WallPendingListActivity can choose its task with them.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.MyWallResponseCommentAdapter;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.ChatMessage;
import com.rennonor.SchoolDiary.pojo.WallResponse;

import java.util.ArrayList;

/**
 * The messages of an approved ("tag_ids" true) or rejected wall thread ("threadId"), read only.
 */
public class WallApproveListActivity extends BaseActivity {
    protected long threadId;
    protected long broadcastId;
    /**
     * One player for the whole screen, handed to the adapter and released only in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private MyWallResponseCommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall_approve_list);
        // A missing extra reads as 0 for both ids.
        threadId = getIntent().getLongExtra("threadId", 0);
        broadcastId = getIntent().getLongExtra("broadcastId", 0);
        Toolbar toolbar = findViewById(R.id.wallApproveToolbar);
        toolbar.setTitle(getIntent().getBooleanExtra("tag_ids", false) ? R.string.wall_approve_approved : R.string.wall_approve_rejected);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new WallTask.WallResponseTask(this, new CustomListener.MyWallDetailsListener() {
            @Override
            public void onSuccess(ChatMessage message) {
                // A null list from the server becomes an empty one, so the adapter and the empty
                // view both see zero rows.
                ArrayList<WallResponse> messages = message.getMessages() != null ? message.getMessages() : new ArrayList<WallResponse>();
                ListView listView = findViewById(R.id.wallApproveList);
                adapter = new MyWallResponseCommentAdapter(WallApproveListActivity.this, R.layout.my_wall_response_comment_list_item_right,
                        messages, mediaPlayer, listView, null, null, loggedInUserId);
                listView.setAdapter(adapter);
                // The empty placeholder shows only when the thread has no messages.
                findViewById(R.id.wallApproveEmpty).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String error) {
                // A null error falls back to the generic error text.
                Toast.makeText(WallApproveListActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            }
        }, loggedInUserId, threadId).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item counts as handled; only Up does anything, and it closes the screen.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The adapter stays null if the task had not succeeded before the screen closed.
        if (adapter != null) {
            adapter.releaseMediaPlayer();
        }
        // The adapter is told first while the player is still usable; after release the player
        // can't be used again.
        mediaPlayer.release();
        super.onDestroy();
    }
}
