/*
 * Shows a one-button alert on an activity, optionally closing the activity when OK is pressed.
 */
package com.rennonor.SchoolDiary.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class Dialogs {

    public static void showDialogAlert(Activity activity, String title, String message) {
        showDialogAlert(activity, title, message, false);
    }

    /**
     * With finishOnOk the activity is closed once the user confirms.
     */
    public static void showDialogAlert(final Activity activity, String title, String message, final boolean finishOnOk) {
        // No dialog is shown for a missing or finishing activity, whose window can no longer host
        // one.
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!finishOnOk)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (finishOnOk) activity.finish();
                })
                .show();
    }
}
