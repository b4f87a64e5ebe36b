/*
 * Adds approve and reject actions to the read-only thread view. The parent's onCreate still loads
 * the messages; this class only changes the title. The menu gets both actions for every role
 * except "teacher". Each action runs a thread task when broadcastId is 0 and a broadcast task
 * otherwise. All four outcomes end in done, which shows the error and stays on the screen, or
 * shows the success text and finishes.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;

/**
 * The messages of a wall thread waiting for approval. Roles other than teacher approve it or
 * reject it with a reason: a plain thread when "broadcastId" is 0, else the broadcast. The screen
 * closes once the server has it.
 */
public class WallPendingListActivity extends WallApproveListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super because super installs the toolbar, and it replaces the approved
        // or rejected title the parent set.
        getSupportActionBar().setTitle(R.string.pending_for_approval);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The role comparison ignores case. A teacher gets no actions, so the approve and reject
        // branches below are reached only from other roles.
        if (!UserPreferenceManager.Companion.forUser(loggedInUserId, this).getUserRole().equalsIgnoreCase("teacher")) {
            // The string resource ids double as menu item ids; onOptionsItemSelected compares
            // against them.
            menu.add(0, R.string.approve, 0, R.string.approve).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, R.string.reject, 1, R.string.reject).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * A non-null error means failure, and message is then ignored, which is why the error paths
     * pass 0. On success the toast uses message as a string resource and the screen closes.
     */
    private void done(String error, int message) {
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.approve) {
            // 0 is also what the parent stores when the intent had no broadcastId.
            if (broadcastId == 0) {
                new WallTask.ThreadApprovalTask(new CustomListener.ApprovalListener() {
                    @Override
                    public void onSuccess(String response) {
                        done(null, R.string.thread_approve);
                    }

                    @Override
                    public void onError(String error) {
                        done(error != null ? error : getString(R.string.msg_error), 0);
                    }
                }, this, threadId, loggedInUserId).execute();
            } else {
                // The broadcast tasks report through a StringListener, built by stringListener
                // with the success text to show.
                new WallTask.MessageBroadcastApproveTask(stringListener(R.string.thread_approve), broadcastId, loggedInUserId).execute();
            }
            return true;
        } else if (item.getItemId() == R.string.reject) {
            // A new field for each dialog; it is final so the button's listener can read it.
            final EditText reason = new EditText(this);
            reason.setHint(R.string.reject_reason_hint);
            new AlertDialog.Builder(this).setView(reason).setPositiveButton(R.string.reject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = reason.getText().toString();
                    // A blank or whitespace-only reason only shows a toast. The positive button
                    // has already closed the dialog, so the user must choose Reject again. A
                    // reason that is not blank is sent as typed, untrimmed.
                    if (text.trim().isEmpty()) {
                        Toast.makeText(WallPendingListActivity.this, R.string.please_enter_the_reason_for_rejection, Toast.LENGTH_SHORT).show();
                    } else if (broadcastId == 0) {
                        new WallTask.ThreadRejectTask(new CustomListener.RejectListener() {
                            @Override
                            public void onSuccess(String response) {
                                done(null, R.string.thread_reject);
                            }

                            @Override
                            public void onError(String error) {
                                done(error != null ? error : getString(R.string.msg_error), 0);
                            }
                        }, WallPendingListActivity.this, threadId, text, loggedInUserId).execute();
                    } else {
                        new WallTask.MessageBroadcastRejectTask(stringListener(R.string.thread_reject), broadcastId, text, loggedInUserId).execute();
                    }
                }
            }).setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        // Other items, Up included, go to the parent, which finishes on Up.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the broadcast callbacks so they end in done like the thread ones; forUserId is not
     * used.
     */
    private CustomListener.StringListener stringListener(final int message) {
        return new CustomListener.StringListener() {
            @Override
            public void onSuccess(String response, long forUserId) {
                done(null, message);
            }

            @Override
            public void onError(String error) {
                done(error != null ? error : getString(R.string.msg_error), 0);
            }
        };
    }
}
