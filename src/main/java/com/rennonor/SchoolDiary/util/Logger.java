/*
 * Writes debug and error lines to logcat, under the app's own tag unless one is given. Null tags
 * and messages are logged as the text "null" rather than throwing.
 */
package com.rennonor.SchoolDiary.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; every message goes out under one tag unless a tag is given.
 */
public class Logger {
    private static final String TAG = "SchoolDiary";

    public static void logger(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logger(String tag, String message) {
        Log.d(String.valueOf(tag), String.valueOf(message));
    }

    public static void errorLog(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Long JSON is split into chunks, since logcat cuts a single line at about 4000 characters.
     */
    public static void loggerForJson(String message) {
        String text = String.valueOf(message);
        // A 9000-character message goes out as three lines of 4000, 4000 and 1000 characters; an
        // empty message logs nothing.
        for (int start = 0; start < text.length(); start += 4000) {
            Log.d(TAG, text.substring(start, Math.min(text.length(), start + 4000)));
        }
    }
}
