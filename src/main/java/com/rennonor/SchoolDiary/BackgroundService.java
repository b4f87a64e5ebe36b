/*
 * For the user id in the start intent, it first resends each stored message-read receipt and drops
 * that id from the stored list when the call succeeds. It then asks for notifications: all of them
 * when no newer-than marker is stored, otherwise only those after the marker. The reply is written
 * to that user's database, the markers move forward, and a broadcast tells listeners to recount.
 * The notification call ends with stopSelf for this start's id on success or error; the receipt
 * calls run on their own and may finish later.
 */
package com.rennonor.SchoolDiary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.async.MessageTask;
import com.rennonor.SchoolDiary.async.NotificationTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Notifications;

import java.util.ArrayList;

/**
 * Catches up for one account while the app is open: sends again the read receipts that failed,
 * then fetches the notifications newer than the last ones stored and tells Home the new count.
 */
public class BackgroundService extends Service {
    /**
     * Extra key for the user id. A missing value reads as 0, which onStartCommand treats as no
     * user.
     */
    private static final String EXTRA_USER_ID = "user-id";

    public static Intent getIntent(Context context, long forUserId) {
        return new Intent(context, BackgroundService.class).putExtra(EXTRA_USER_ID, forUserId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a zero id means there is no user, so the service stops at once without
        // any network call.
        final long forUserId = intent != null ? intent.getLongExtra(EXTRA_USER_ID, 0) : 0;
        if (forUserId == 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(forUserId, this);
        ArrayList<String> messagesToRead = preferenceManager.getMessagesToRead();
        if (messagesToRead != null) {
            // Loops over a copy, because each success callback rereads the stored list, removes
            // one id and saves the list back.
            for (String messageId : new ArrayList<>(messagesToRead)) {
                TaskExecutor.execute(new MessageTask.MessageReadTask(this, messageId, new CustomListener.MessageReadListener() {
                    @Override
                    public void onSuccess(String result, long messageId, long forUserId) {
                        ArrayList<String> pending = preferenceManager.getMessagesToRead();
                        // The ids are stored as text, so the long is turned into a string to
                        // match. An id already gone from the list leaves the stored list as it
                        // was.
                        if (pending != null && pending.remove("" + messageId)) {
                            preferenceManager.setMessagesToRead(pending);
                        }
                    }

                    @Override
                    public void onError(long messageId, long forUserId) {
                    }
                }, forUserId));
            }
        }

        CustomListener.StringListener notificationListener = new CustomListener.StringListener() {
            @Override
            public void onSuccess(String result, long userId) {
                JsonObject json = new Gson().fromJson(result, JsonObject.class);
                if (json != null && json.has("notifications")) {
                    ArrayList<Notifications> notifications = new Gson().fromJson(json.get("notifications"),
                            new TypeToken<ArrayList<Notifications>>() {
                            }.getType());
                    // The markers move only when addAndUpdateNotification returns true. Otherwise
                    // the next run asks for the same range again.
                    if (AppRennonor.getSqliteHelper(forUserId).mOpenHelper.addAndUpdateNotification(notifications, false)) {
                        if (json.has("newerThanId")) {
                            preferenceManager.setNotificationNewerThan(json.get("newerThanId").getAsLong());
                        }
                        // The older-than marker is taken once, from the first stored reply, and
                        // kept after that. The newer-than marker follows every stored reply.
                        if (preferenceManager.getNotificationOlderThan() == 0 && json.has("olderThanId")) {
                            preferenceManager.setNotificationOlderThan(json.get("olderThanId").getAsLong());
                        }
                    }
                    // Sent whenever the reply has a notifications field, even when storing it
                    // returned false.
                    sendBroadcast(new Intent("com.rennonor.NotificationCount"));
                }
                stopSelf(startId);
            }

            @Override
            public void onError(String error) {
                stopSelf(startId);
            }
        };
        // Zero means no newer-than marker has been stored for this user yet, so the full list is
        // fetched.
        if (preferenceManager.getNotificationNewerThan() == 0) {
            new NotificationTask.GetAllNotificationTask(this, notificationListener, false, forUserId).execute();
        } else {
            new NotificationTask.NewerThanNotificationTask(notificationListener, preferenceManager.getNotificationNewerThan(),
                    this, false, forUserId).execute();
        }
        // Not sticky: if the process is killed, the system does not restart the service, so each
        // run comes only from an explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
