// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics SDK, not on Maven Central).
// Log lines and non-fatal exceptions are kept in memory (the last MAX_ENTRIES of each) and written to logcat;
// nothing is reported anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_ENTRIES = 100;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        add(logs, message);
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        // As in the SDK, a null throwable is ignored with a warning.
        if (throwable == null) {
            Log.w(TAG, "recordException called with null, ignored");
            return;
        }
        add(exceptions, throwable);
        Log.w(TAG, "non-fatal recorded", throwable);
    }

    /** The log lines recorded so far, oldest first. */
    public List<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** The non-fatal exceptions recorded so far, oldest first. */
    public List<Throwable> getRecordedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<>(exceptions);
        }
    }

    private static <T> void add(List<T> list, T item) {
        synchronized (list) {
            if (list.size() == MAX_ENTRIES) {
                list.remove(0);
            }
            list.add(item);
        }
    }
}
