/*
 * Three AsyncTask subclasses fetch notification pages for one user from the backend. One passes a
 * notification id under olderThan, one passes an id under newerThan, and one passes no id. Each
 * runs its GET in doInBackground off the UI thread and folds the HTTP outcome into a single
 * Object. onPostExecute then routes that Object, on the UI thread, to the StringListener: a
 * response body goes to onSuccess together with forUserId, an ErrorMessages is unwrapped into
 * onError, and null becomes onError(null). The tasks share no state, and like any AsyncTask each
 * instance can be executed only once.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;

public class NotificationTask {

    /**
     * Pages through notifications by putting olderThanId in the path of the olderThan endpoint and
     * requesting limit=100.
     */
    public static class OlderThanNotificationTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog progressDialog;
        private CustomListener.StringListener stringListener;
        private Context context;
        private boolean isLoadingVisiable;
        /**
         * Sent with the request to NetworkUtils and passed back as the second onSuccess argument,
         * so the listener can tell which user the body belongs to.
         */
        private long forUserId;

        /**
         * Concatenated into the URL path as a decimal long; for example, 5230 gives
         * .../notifications/olderThan/5230?limit=100.
         */
        private long olderThanId;

        public OlderThanNotificationTask(CustomListener.StringListener stringListener, long olderThanId, Context context, boolean isLoadingVisiable, long forUserId) {
            this.stringListener = stringListener;
            this.olderThanId = olderThanId;
            this.context = context;
            this.isLoadingVisiable = isLoadingVisiable;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isLoadingVisiable) {
            }
        }

        /**
         * Maps the status code to a result: 200, 201 and 204 return the raw response, and 500
         * returns the server-error string resource wrapped in ErrorMessages. Any other code, such
         * as 401 or 404, falls through to null. A thrown exception, including a failed connection,
         * becomes an ErrorMessages holding the exception's message, or an empty string when that
         * message is null, so the listener can receive "" rather than null.
         */
        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                ResponseData responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/notifications/olderThan/" + olderThanId + "?limit=100", forUserId);
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(e.getMessage() != null ? e.getMessage().toString() : "");
            }
        }

        /**
         * Runs on the UI thread with whatever doInBackground returned. The dialog is dismissed
         * before the listener is called, so it is already gone if the listener throws; any such
         * exception is caught and only printed.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (isLoadingVisiable) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    stringListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    stringListener.onError(null);
                } else {
                    // toString() turns the response Object into the String that
                    // StringListener.onSuccess takes.
                    stringListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors OlderThanNotificationTask in every step except that the id goes under the newerThan
     * path segment.
     */
    public static class NewerThanNotificationTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog progressDialog;
        private CustomListener.StringListener stringListener;
        private Context context;
        private boolean isLoadingVisiable;
        private long forUserId;

        /**
         * Placed in the path as a decimal long; for example, 5230 gives
         * .../notifications/newerThan/5230?limit=100.
         */
        private long newerThanId;

        public NewerThanNotificationTask(CustomListener.StringListener stringListener, long newerThanId, Context context, boolean isLoadingVisiable, long forUserId) {
            this.stringListener = stringListener;
            this.newerThanId = newerThanId;
            this.context = context;
            this.isLoadingVisiable = isLoadingVisiable;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isLoadingVisiable) {
            }
        }

        /**
         * Uses the same status mapping as the older-than task: 200, 201 or 204 give the body, 500
         * gives the server-error message, other codes give null, and exceptions give their message
         * or "".
         */
        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                ResponseData responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/notifications/newerThan/" + newerThanId + "?limit=100", forUserId);
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(e.getMessage() != null ? e.getMessage().toString() : "");
            }
        }

        /**
         * Delivers the result on the UI thread in the same order as the other tasks: dismiss the
         * dialog first, then call exactly one listener method.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (isLoadingVisiable) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    stringListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the first page of notifications without an anchor id, using the same limit=100
     * query as the paged tasks.
     */
    public static class GetAllNotificationTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener stringListener;
        private boolean isLoadingVisiable;
        private long forUserId;

        public GetAllNotificationTask(Context context, CustomListener.StringListener stringListener, boolean isLoadingVisiable, long forUserId) {
            this.context = context;
            this.stringListener = stringListener;
            this.isLoadingVisiable = isLoadingVisiable;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isLoadingVisiable) {
            }
        }

        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                // The URL carries no id, so only forUserId varies between runs of this task.
                ResponseData responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/notifications?limit=100", forUserId);
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(e.getMessage() != null ? e.getMessage().toString() : "");
            }
        }

        /**
         * A null result, whether from an unhandled status or a null body, becomes onError(null),
         * and a listener exception is swallowed after printing.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (isLoadingVisiable) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    stringListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
