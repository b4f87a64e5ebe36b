/*
 * Fetches one day's daycare records from the server in the background and reports the result to a
 * DaycareListener on the main thread. The three AsyncTask subclasses share the same flow and
 * differ only in the request path: by grade, by a child id sent as a query parameter, or as a
 * child's timeline. Each builds a year/month/day string from its Calendar and sends a GET for the
 * given user id. In doInBackground it maps the HTTP status to a body, an ErrorMessages or null,
 * and onPostExecute turns that into onSuccess or onError. Context, listener and Calendar are used
 * without null checks, so none of them may be null.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class DayCareTask {
    /**
     * Loads the daycare data of a whole grade for the day held in dateTime.
     */
    public static class GetDaycare extends AsyncTask<Void, Void, Object> {
        private CustomListener.DaycareListener daycareResponse;
        private Context context;
        private long gradeId;
        /**
         * Read on the worker thread to build the path and again on the main thread to build the
         * date passed to onSuccess, so the caller should not change it while the task runs.
         */
        private Calendar dateTime;
        private long forUserId;

        public GetDaycare(Context context,
                          CustomListener.DaycareListener daycareResponse,
                          long gradeId,
                          Calendar dateTime,
                          long forUserId) {
            this.daycareResponse = daycareResponse;
            this.dateTime = dateTime;
            this.context = context;
            this.gradeId = gradeId;
            this.forUserId = forUserId;
        }

        /**
         * Only calls super, so nothing is shown before the request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread, so it only returns a value and leaves every listener call to
         * onPostExecute.
         */
        @Override
        protected Object doInBackground(Void... params) {
            try {
                // year/month/day path segment, month made 1-based
                String dateQuery = dateTime.get(Calendar.YEAR) + "/" + (dateTime.get(Calendar.MONTH) + 1) + "/" + dateTime.get(Calendar.DAY_OF_MONTH);
                // With gradeId 12 and a Calendar whose MONTH is 0 and DAY_OF_MONTH is 7, the path
                // ends in /12/<year>/1/7. Fields are not zero-padded.
                ResponseData data = NetworkUtils.sendHttpGet("https://portal.example/api/daycare/grade/" + gradeId + "/" + dateQuery, forUserId);
                switch (data.getResponseCode()) {
                    // 201 and 204 fall through to the same branch as 200, so all three return
                    // whatever body NetworkUtils read.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    // 408 and 500 become ErrorMessages holding localized text, which onPostExecute
                    // passes to onError as a readable message.
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    // Other statuses, such as 401 or 404, yield null, which reaches the listener
                    // as onError(null) with no message.
                    default:
                        return null;
                }
            } catch (Exception e) {
                // Any exception thrown while building or sending the request is reported with the
                // network-check message, whatever its cause.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * Runs on the main thread. The ErrorMessages check comes before the null check, so only a
         * non-null, non-error result reaches onSuccess. That result is passed as its toString()
         * together with the date DateUtils.getDaycareDate derives from the same Calendar.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                if (response instanceof ErrorMessages) {
                    daycareResponse.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    daycareResponse.onError(null);
                } else {
                    daycareResponse.onSuccess(response.toString(), DateUtils.getDaycareDate(dateTime));
                }
            } catch (Exception e) {
                // An exception thrown by the listener itself is only printed, so it does not
                // escape the callback.
                e.printStackTrace();
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
         * listener still gets onError(null) and the user sees the network-check toast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            daycareResponse.onError(null);
        }
    }

    /**
     * Same flow as GetDaycare, but the request names one child through the ids query parameter
     * after the date. For example, childId 5 gives .../children/<year>/1/7?ids=5.
     */
    public static class GetDaycareChild extends AsyncTask<Void, Void, Object> {
        private CustomListener.DaycareListener daycareResponse;
        private Context context;
        private long childId;
        private Calendar dateTime;
        private long forUserId;

        public GetDaycareChild(Context context,
                               CustomListener.DaycareListener daycareResponse,
                               long childId,
                               Calendar dateTime,
                               long forUserId) {
            this.daycareResponse = daycareResponse;
            this.dateTime = dateTime;
            this.context = context;
            this.childId = childId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Built the same way as in GetDaycare, with MONTH shifted from 0-based to 1-based.
                String dateQuery = dateTime.get(Calendar.YEAR) + "/" + (dateTime.get(Calendar.MONTH) + 1) + "/" + dateTime.get(Calendar.DAY_OF_MONTH);
                ResponseData data = NetworkUtils.sendHttpGet("https://portal.example/api/daycare/children/" + dateQuery + "?ids=" + childId, forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                if (response instanceof ErrorMessages) {
                    daycareResponse.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    daycareResponse.onError(null);
                } else {
                    daycareResponse.onSuccess(response.toString(), DateUtils.getDaycareDate(dateTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            daycareResponse.onError(null);
        }
    }

    /**
     * Same flow as GetDaycare, but requests a child's timeline, with childId in the path before
     * the date.
     */
    public static class GetDaycareParent extends AsyncTask<Void, Void, Object> {
        private CustomListener.DaycareListener daycareResponse;
        private Context context;
        private long childId;
        private Calendar dateTime;
        private long forUserId;

        public GetDaycareParent(Context context,
                                CustomListener.DaycareListener daycareResponse,
                                long childId,
                                Calendar dateTime,
                                long forUserId) {
            this.daycareResponse = daycareResponse;
            this.dateTime = dateTime;
            this.context = context;
            this.childId = childId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String dateQuery = dateTime.get(Calendar.YEAR) + "/" + (dateTime.get(Calendar.MONTH) + 1) + "/" + dateTime.get(Calendar.DAY_OF_MONTH);
                // For example, childId 5 and MONTH 0, DAY_OF_MONTH 7 give
                // .../timeline/child/5/<year>/1/7.
                ResponseData data = NetworkUtils.sendHttpGet("https://portal.example/api/daycare/timeline/child/" + childId + "/" + dateQuery,
                        forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                if (response instanceof ErrorMessages) {
                    daycareResponse.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    daycareResponse.onError(null);
                } else {
                    daycareResponse.onSuccess(response.toString(), DateUtils.getDaycareDate(dateTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            daycareResponse.onError(null);
        }
    }
}
