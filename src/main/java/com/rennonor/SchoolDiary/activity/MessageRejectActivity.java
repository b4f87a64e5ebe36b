/*
 * Reuses the approved-messages screen for rejected ones: isApproved returning false changes the
 * title and the adapter's mode, and load asks for the rejected list, handing this activity to the
 * task as well as the weak reference and the inherited listListener.
 */
package com.rennonor.SchoolDiary.activity;

import com.rennonor.SchoolDiary.async.WallTask;

import java.lang.ref.WeakReference;

/**
 * Wall messages that have been rejected, as the server lists them; a row opens its thread.
 */
public class MessageRejectActivity extends MessageApproveActivity {

    @Override
    protected boolean isApproved() {
        return false;
    }

    @Override
    protected void load() {
        new WallTask.MessageRejectedListNewerThanTask(new WeakReference<>(this), listListener, this, 0, loggedInUserId).execute();
    }
}
