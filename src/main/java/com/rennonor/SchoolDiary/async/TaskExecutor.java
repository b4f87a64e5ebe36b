/*
 * Starts AsyncTasks with a null params array on an executor that runs them side by side. execute
 * uses the platform's shared pool, and execute4 uses a static pool of four threads that lasts as
 * long as the class.
 */
package com.rennonor.SchoolDiary.async;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs AsyncTasks in parallel instead of on the default serial executor. Tasks get no params.
 */
public class TaskExecutor {
    private static final Executor FOUR_THREADS = Executors.newFixedThreadPool(4);

    /**
     * The cast lets a task of any parameter type be started, and doInBackground then receives null
     * as its params.
     */
    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask<?, ?, ?> task) {
        ((AsyncTask<Object, ?, ?>) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

    /**
     * Uses a separate pool of four threads, so the task is not queued behind the shared pool.
     */
    @SuppressWarnings("unchecked")
    public static void execute4(AsyncTask<?, ?, ?> task) {
        ((AsyncTask<Object, ?, ?>) task).executeOnExecutor(FOUR_THREADS, (Object[]) null);
    }
}
