/*
 * Loads the fee data for one child in the background and delivers it through a ResponseListener.
 * forUserId is echoed back on both success and error. FeesFetch shows no progress UI.
 * doInBackground sends a GET for childId on behalf of forUserId and maps the status code to a body
 * string, an ErrorMessages holder or null. onPostExecute then dispatches on the type of that
 * result.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;

public class FeesTask {


    public static class FeesFetch extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener listener;
        private Context context;
        private long childId,forUserId;

        /**
         * Stores its arguments only; nothing runs until the task is executed, and the Context is
         * later used for string resources and the cancellation toast.
         */
        public FeesFetch(Context context, CustomListener.ResponseListener listener, long childId, long forUserId) {
            this.listener = listener;
            this.childId = childId;
            this.context = context;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            // Nothing is shown while the request runs; this only calls the superclass.
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://api.campus-portal.example/api/" + "fees/child/" + childId;
                ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);

                // 200, 201 and 204 return the body. 408 and 500 map to localized ErrorMessages.
                // Any other status, such as 403, yields null.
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
            // Reached only after an exception in the try block, since every switch branch returns;
            // any failure is reported as a connectivity problem.
            return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (result instanceof ErrorMessages) {
                    // Unlike the StringListener tasks, onError here also receives forUserId, so
                    // the error message case and the null case both carry the user id.
                    listener.onError(((ErrorMessages) result).getMessage(),forUserId);
                } else if (result == null) {
                    listener.onError(null,forUserId);
                } else {

                    // Reached only for a non-null result that is not ErrorMessages, which here is
                    // the response body from a 200, 201 or 204.
                    listener.onSuccess(result.toString(),forUserId);
                }
            } catch (Exception e) {
                // Listener exceptions are caught and printed rather than propagated to the main
                // thread.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation shows a toast and reports onError(null, forUserId), the same call used
            // for an unrecognized status.
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            listener.onError(null,forUserId);
        }
    }
}
