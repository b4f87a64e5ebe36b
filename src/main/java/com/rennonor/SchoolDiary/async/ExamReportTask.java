/*
 * Fetches a child's sub-term performance report on a background thread and hands the result to a
 * string listener on the UI thread. The nested task can show a blocking progress dialog in
 * onPreExecute. doInBackground sends a GET for childId on behalf of forUserId and turns the HTTP
 * status into one of three results: the raw response string, an ErrorMessages holder, or null.
 * onPostExecute removes the dialog and sends these outcomes to onSuccess or onError. Cancellation
 * also ends in onError(null), after a toast.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

import java.net.HttpURLConnection;

public class ExamReportTask {

    public static class getExamReportTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId, childId;
        private CustomListener.StringListener stringListener;
        /**
         * When false, no dialog is created, so progressDialog stays null and onPostExecute skips
         * the dismiss.
         */
        private boolean isLoadingVisiable;

        /**
         * Only stores its arguments; the request starts when the caller executes the task. If
         * isLoadingVisiable is true, the Context must be able to show a dialog.
         */
        public getExamReportTask(Context context, CustomListener.StringListener stringListener,
                                 boolean isLoadingVisiable, long childId, long forUserId) {
            this.stringListener = stringListener;
            this.context = context;
            this.isLoadingVisiable = isLoadingVisiable;
            this.childId = childId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isLoadingVisiable) {
                progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                url = "https://api.campus-portal.example/api/PerformanceReport/SubTerms/" + childId;
                ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);
                Logger.logger("ExamReport Url = " + url);
                Logger.logger("ExamReport Response Data  : " + data.getResponse());
                // 200, 201 and 204 pass the body string through. 408 and 500 become ErrorMessages
                // with localized text. Any other code, for example 404, returns null, which
                // onPostExecute reports as onError(null).
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the try block throws, because every switch branch returns; this
            // includes a null data, which fails on getResponse() in the log line above.
            return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (isLoadingVisiable) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // Only a result that is neither ErrorMessages nor null reaches onSuccess, and
                // forUserId is passed back alongside the body.
                if (result instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                // Exceptions thrown by the listener or the dismiss are caught here and printed,
                // not propagated.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation is reported as a network problem: a short toast, then onError(null),
            // the same callback used for an unrecognized status.
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            stringListener.onError(null);
        }
    }
}
