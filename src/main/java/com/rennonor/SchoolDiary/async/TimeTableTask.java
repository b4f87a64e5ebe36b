/*
 * Fetches timetable rows off the main thread and hands the outcome to a StringListener on the main
 * thread. The constructor captures every query value. onPreExecute may show a blocking progress
 * dialog. doInBackground turns the HTTP status into one of four result kinds: the response body,
 * the boxed 401, an ErrorMessages, or null. onPostExecute closes the dialog and sends each kind to
 * onSuccess, onUnauthorized or onError. forUserId goes both to the request and back to the
 * listener.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;

public class TimeTableTask {

    /**
     * Fetches the timetable rows of a child or a grade between two days given as
     * "yyyy-MM-dd'T'00:00:00'Z'". The answer is a JSON list of TimeTable.
     */
    public static class GetTimeTable extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener listener;
        /**
         * When false no dialog is created, so progressDialog stays null and onPostExecute skips
         * the dismiss.
         */
        private boolean showProgress;
        private long childId, gradeId, forUserId;
        private String fromDate, toDate;
        private ProgressDialog progressDialog;

        public GetTimeTable(Context context, CustomListener.StringListener listener, boolean showProgress, long childId, long gradeId, String fromDate, String toDate, long forUserId) {
            this.context = context;
            this.listener = listener;
            this.showProgress = showProgress;
            this.childId = childId;
            this.gradeId = gradeId;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getResources().getString(R.string.loading_please_wait));
                // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it
                // after the request ends.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Both childId and gradeId are always sent, whatever the caller filled in.
                // forUserId does not go into the query string; it goes to sendHttpGet.
                String url = "https://app.example/api/timetable?childId=" + childId + "&gradeId=" + gradeId + "&fromDate=" + fromDate + "&toDate=" + toDate;
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    // 201 and 204 count as success like 200. If getResponse() gives null here,
                    // onPostExecute still reports onError(null), not onSuccess.
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        // The boxed Integer is only a marker: onPostExecute checks it with
                        // instanceof to call onUnauthorized, and its value is never read.
                        return HttpURLConnection.HTTP_UNAUTHORIZED;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                // Any other status, for example 404 or 403, ends here as null, which onPostExecute
                // turns into onError with no message.
                return null;
            } catch (Exception e) {
                // Any exception, including one from a null ResponseData, is reported as the
                // network-connection message.
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                // The dialog is closed first, so it is gone before any listener callback runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The checks run in order: ErrorMessages, then the Integer marker, then null. Only
                // what is left, a response body, reaches onSuccess as its toString().
                if (response instanceof ErrorMessages) {
                    listener.onError(((ErrorMessages) response).getMessage());
                } else if (response instanceof Integer) {
                    listener.onUnauthorized();
                } else if (response == null) {
                    listener.onError(null);
                } else {
                    listener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                // An exception thrown by the listener is printed and swallowed, so the task ends
                // without crashing the main thread.
                e.printStackTrace();
            }
        }
    }
}
