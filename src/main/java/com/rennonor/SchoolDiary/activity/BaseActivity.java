/*
 * onCreate fills the three fields that every logged-in screen uses, so a subclass must call
 * super.onCreate before touching them. The user id is read once at creation, so a later change of
 * user does not reach a screen that already exists. summaryAPICall saves the summary under the
 * user id the task reports back, not this field, so a late reply is stored for the user who asked
 * for it.
 */
package com.rennonor.SchoolDiary.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Summary;

/**
 * Base of the screens of the logged-in account: its id, its database and the app.
 */
public class BaseActivity extends AppCompatActivity {
    protected long loggedInUserId;
    protected SqliteHelper.DatabaseHandler db;
    protected AppRennonor appRennonor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appRennonor = (AppRennonor) getApplication();
        loggedInUserId = AppRennonor.getLoggedInUserId();
        // Shares the helper that AppRennonor caches per user, so every screen of one user works on
        // the same open database.
        db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper;
    }

    public void setSubTitle(String subTitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subTitle);
        }
    }

    /**
     * Fetches today's summary for the account, stores it and tells the screens that show counts.
     */
    public void summaryAPICall() {
        TaskExecutor.execute(new WallTask.GetSummary(new CustomListener.ResponseListener() {
            @Override
            public void onSuccess(String result, long forUserId) {
                UserPreferenceManager.Companion.forUser(forUserId).setSummary(new Gson().fromJson(result, Summary.class));
                sendBroadcast(new Intent("com.rennonor.Summary"));
            }

            @Override
            public void onError(String error, long forUserId) {
            }
        }, loggedInUserId));
    }
}
