/*
 * Runs the app's attendance, holiday, grade and child-profile network calls off the UI thread, one
 * AsyncTask subclass per request, and hands each result back to a listener the caller supplies.
 * Each task builds a URL or JSON body in doInBackground and sends it through NetworkUtils for the
 * given forUserId. It then turns the HTTP status into the response body, a Boolean true, an
 * ErrorMessages holding a localized string, or null, and turns any exception into a network
 * message. On the main thread, onPostExecute sends ErrorMessages and null to the listener's
 * onError and anything else to onSuccess as a string; GetUpdatedChilds also sends an empty child
 * list to onError. A cancelled task skips onPostExecute, so each onCancelled shows a network toast
 * and reports onError(null) instead, while GetUpdatedChilds and GetGrades also read a per-user
 * newer-than time from UserPreferenceManager to limit what they fetch.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.StaffAttendanceRequest;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the static nested task classes, each of which is built
 * and started on its own.
 */
public class AttendanceTask {

    /**
     * Asks the server whether the day in dateTime is a holiday for forUserId and passes the raw
     * body to a StringListener; the body is not parsed here, so what it means is left to the
     * listener.
     */
    public static class GetTodayIsHoliday extends AsyncTask<Void, Void, Object> {
        /**
         * The constructor stores the caller's Calendar reference and doInBackground reads it on
         * the worker thread, so changing that Calendar after the task starts can change the date
         * that is sent.
         */
        private Calendar dateTime;
        private long forUserId;
        private CustomListener.StringListener isHolidayListener;

        public GetTodayIsHoliday(CustomListener.StringListener isHolidayListener, Calendar dateTime, long forUserId) {
            this.isHolidayListener = isHolidayListener;
            this.forUserId = forUserId;
            this.dateTime = dateTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://app.example/api/school/checkholiday/";
                // Calendar.MONTH is zero-based, hence the +1, and no part is zero-padded: a
                // calendar with MONTH 0 and DAY_OF_MONTH 7 gives year/1/7 as the path tail.
                String date = dateTime.get(Calendar.YEAR) + "/" + (dateTime.get(Calendar.MONTH) + 1) + "/" + dateTime.get(Calendar.DAY_OF_MONTH);
                // The same forUserId goes to NetworkUtils here and back to the listener on
                // success, so the request and the answer refer to the same user.
                ResponseData responseData = NetworkUtils.sendHttpGet(url + date, forUserId);
                // Status 201, 204 and 200 share one branch and return the body as it is; 500 and
                // 408 become ErrorMessages with localized text; any other code falls out of the
                // switch.
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        // A 204 reply also takes this path; if getResponse yields null for it,
                        // onPostExecute reports onError(null) rather than success.
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        // The text comes from the application context, so this task needs no
                        // Context passed in to build its messages.
                        return new ErrorMessages(AppRennonor.getAppContext().getString(R.string.error_occured_At_server_please_try_again));

                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                // Codes not listed, such as 400 or 404, end here as null, which onPostExecute
                // reports as onError(null) with no message.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * Runs on the main thread with whatever doInBackground returned. The instanceof test has
         * to come first, because an ErrorMessages is non-null and would otherwise reach onSuccess.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    isHolidayListener.onError(errorMessage);

                } else if (response == null) {
                    // A null result reaches the listener as a null message, the same value
                    // onCancelled sends.
                    isHolidayListener.onError(null);
                } else {
                    // StringListener's success callback takes the user id, but its error callback
                    // does not, so errors from this task cannot be matched to a user by id.
                    isHolidayListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                // An exception thrown inside the listener is only printed here, so a failing
                // callback does not propagate out of onPostExecute and no second callback follows.
                e.printStackTrace();
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task is cancelled, so it is the
         * only callback a cancelled task gives. The toast shows the network message whatever
         * caused the cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            isHolidayListener.onError(null);
        }
    }

    /**
     * Records one staff member's attendance. It builds a StaffAttendanceRequest from userId, mode,
     * calendar and attendanceModeTypeId, posts it as JSON, and reports success with the same
     * userId and mode, so the caller can tell which entry went through.
     */
    public static class PostStaffAttendance extends AsyncTask<Void, Void, Object> {

        private Long userId;
        private String mode;
        private Calendar calendar;
        private long attendanceModeTypeId;
        private CustomListener.SingleStaffAttendancePostListener listener;
        /**
         * Used for string resources in doInBackground and onCancelled and for the toast, so it
         * must stay usable until the task finishes.
         */
        private Context context;
        /**
         * Null until doInBackground serializes the request into it.
         */
        private String payload;
        private long forUserId;


        /**
         * attendanceModeTypeId arrives as a boxed Long and is unboxed into a long field, so a null
         * argument throws NullPointerException in this constructor.
         */
        public PostStaffAttendance(Context context, CustomListener.SingleStaffAttendancePostListener listener, Long userId, String mode, Calendar calendar, Long attendanceModeTypeId, long forUserId) {
            this.listener = listener;
            this.context = context;
            this.userId = userId;
            this.mode = mode;
            this.calendar = calendar;
            this.attendanceModeTypeId = attendanceModeTypeId;
            this.forUserId = forUserId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // IOUtils maps the arguments into the request object. Any exception it throws
                // lands in the catch below and is reported as the network message.
                StaffAttendanceRequest staffAttendanceRequest = IOUtils.StaffAttendanceModeToAttendanceRequest(userId, mode, calendar, attendanceModeTypeId);
                // Gson writes the request's fields as the JSON body, and the same text is logged
                // on the next line.
                payload = new Gson().toJson(staffAttendanceRequest);
                Logger.logger("PayLoad = " + payload);
                ResponseData responseData = NetworkUtils.sendHttpPost("https://app.example/api/staffattendance", payload, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        // Success yields Boolean true rather than the body, so onSuccess receives
                        // the string "true", not server data.
                        return true;
                    // A 409 Conflict is shown to the user as the not-allowed-on-Sunday message; no
                    // other reason for a conflict is told apart here.
                    case HttpURLConnection.HTTP_CONFLICT:
                        return new ErrorMessages(context.getResources().getString(R.string.attendance_is_not_alloed_on_sunday));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        // A 500 here uses the generic something-went-wrong text, not the
                        // server-error text the read tasks use.
                        return new ErrorMessages(context.getResources().getString(R.string.oops_something_went_wrong_please_try_again_later));

                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (o instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) o).getMessage();
                    listener.onError(errorMessage);

                } else if (o == null) {
                    listener.onError(null);
                } else {
                    // Besides the "true" string, userId and mode from the constructor come back
                    // unchanged, tying the success to the entry that was sent.
                    listener.onSuccess(o.toString(), userId, mode);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the Context given to the constructor for the toast and text, unlike the read tasks,
         * which use the application context.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            listener.onError(null);
        }
    }

    /**
     * Fetches staff attendance by appending the caller's suffix to the staff-attendance path. The
     * suffix is added verbatim, so it has to carry every path segment or query part the request
     * needs.
     */
    public static class GetStaffAttendance extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener staffAttendanceListener;
        private String suffix;
        private long forUserId;

        public GetStaffAttendance(CustomListener.ResponseListener staffAttendanceListener, String suffix, long forUserId) {
            this.staffAttendanceListener = staffAttendanceListener;
            this.suffix = suffix;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://app.example/api/staffattendance/" + suffix;
                // The full URL is logged before the request, so a wrong suffix shows up in the
                // log.
                Logger.logger("url = " + url);
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    // ResponseListener callbacks take forUserId on both paths, so the listener can
                    // tell which user's request failed as well as which succeeded.
                    staffAttendanceListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    staffAttendanceListener.onError(null, forUserId);
                } else {
                    staffAttendanceListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            staffAttendanceListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches per-grade attendance counts for the day fixed when the task is constructed.
     */
    public static class GetGradesAttendanceCount extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener gradesListener;
        private long forUserId;
        private String date;
        private Calendar calendar;

        public GetGradesAttendanceCount(CustomListener.ResponseListener gradesListener, long forUserId) {
            this.gradesListener = gradesListener;
            this.forUserId = forUserId;
            // Calendar.getInstance() takes the device's default time zone and the moment of
            // construction, not of execution, so a task built before midnight and run after it
            // still asks for the earlier day.
            calendar = Calendar.getInstance();
            // Hyphens separate the parts here, not the slashes GetTodayIsHoliday uses, and again
            // nothing is zero-padded: month index 8 and day 3 give year-9-3.
            date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://app.example/api/attendance/grades/" + date;
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    gradesListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    gradesListener.onError(null, forUserId);
                } else {
                    gradesListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            gradesListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches holidays between two dates given as already formatted strings. Both are appended to
     * the query string exactly as given, so they must already be in the form the server reads.
     */
    public static class GetAllHoliday extends AsyncTask<Void, Void, Object> {
        private String fromDate;
        private String toDate;
        private long forUserId;
        private CustomListener.StringListener holidayListener;

        public GetAllHoliday(CustomListener.StringListener holidayListener, String fromDate, String toDate, long forUserId) {
            this.holidayListener = holidayListener;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://app.example/api/events/holidays" + "?fromDate=" + fromDate + "&toDate=" + toDate;
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    holidayListener.onError(errorMessage);

                } else if (response == null) {
                    holidayListener.onError(null);
                } else {
                    // The raw body is handed on unparsed; as in GetTodayIsHoliday, the error
                    // callbacks carry no user id.
                    holidayListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            holidayListener.onError(null);
        }
    }

    /**
     * Fetches one grade's attendance with the caller's suffix on the grade path. This is the same
     * request GetAttendance sends when byGrade is true, except that the URL is also logged here.
     */
    public static class GetGradeAttendance extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener gradesListener;
        private String suffix;
        private long forUserId;

        public GetGradeAttendance(CustomListener.ResponseListener gradesListener, String suffix, long forUserId) {
            this.gradesListener = gradesListener;
            this.suffix = suffix;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                String url = "https://app.example/api/attendance/grade/" + suffix;
                Logger.logger("url = " + url);
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    gradesListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    gradesListener.onError(null, forUserId);
                } else {
                    gradesListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            gradesListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches attendance for either a grade or a child, chosen by byGrade, with one suffix used
     * for both paths.
     */
    public static class GetAttendance extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener gradesListener;
        private String suffix;
        /**
         * Has no access modifier, so other classes in this package can read or change it before
         * doInBackground reads it.
         */
        boolean byGrade;
        private long forUserId;

        public GetAttendance(CustomListener.ResponseListener gradesListener, String suffix, boolean byGrade, long forUserId) {
            this.gradesListener = gradesListener;
            this.suffix = suffix;
            this.byGrade = byGrade;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData;
                String url;
                // true selects the grade path and false the child path. The same suffix is
                // appended in both cases, so it must identify the matching kind of record.
                if (byGrade) {
                    url = "https://app.example/api/attendance/grade/" + suffix;
                    responseData = NetworkUtils.sendHttpGet(url, forUserId);
                } else {
                    url = "https://app.example/api/attendance/child/" + suffix;
                    responseData = NetworkUtils.sendHttpGet(url, forUserId);
                }

                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    gradesListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    gradesListener.onError(null, forUserId);
                } else {
                    gradesListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            gradesListener.onError(null, forUserId);
        }
    }

    /**
     * Sends an attendance payload the caller has already serialized, as either an update or a new
     * record, and reports only success or failure.
     */
    public static class PostAttendance extends AsyncTask<Void, Void, Object> {
        private CustomListener.AttendancePostListener listener;
        /**
         * The JSON body is passed through unchanged; this class neither builds nor checks it.
         */
        private String payload;
        private Context context;
        /**
         * true sends PUT and false sends POST, both to the same attendance endpoint.
         */
        boolean isAttendancePut;
        private long forUserId;


        public PostAttendance(Context context, CustomListener.AttendancePostListener listener, String payload, boolean isAttendancePut, long forUserId) {
            this.listener = listener;
            this.payload = payload;
            this.context = context;
            this.isAttendancePut = isAttendancePut;
            this.forUserId = forUserId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData;
                // The HTTP method is the only difference between the two branches; the status
                // handling below is shared.
                if (isAttendancePut) {
                    responseData = NetworkUtils.sendHttpPut("https://app.example/api/attendance", payload, forUserId);

                } else {
                    responseData = NetworkUtils.sendHttpPost("https://app.example/api/attendance", payload, forUserId);
                }

                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        // As in PostStaffAttendance, success is Boolean true, so onSuccess gets
                        // the string "true".
                        return true;
                    case HttpURLConnection.HTTP_CONFLICT:
                        return new ErrorMessages(context.getResources().getString(R.string.attendance_is_not_alloed_on_sunday));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.oops_something_went_wrong_please_try_again_later));

                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (o instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) o).getMessage();
                    listener.onError(errorMessage);

                } else if (o == null) {
                    listener.onError(null);
                } else {
                    // AttendancePostListener.onSuccess takes only that string; no user id or
                    // payload comes back, so the caller has to keep track of what it sent.
                    listener.onSuccess(o.toString());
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
            listener.onError(null);
        }
    }

    /**
     * A wrapper that Gson turns into a JSON object with one children key holding the array; this
     * is the body AddChildProfile sends. If children is left null, Gson by default omits the key
     * and writes {}.
     */
    public static class UpdateChild {
        private ArrayList<Child> children;

        public ArrayList<Child> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<Child> children) {
            this.children = children;
        }
    }

    /**
     * Sends the given children to the profile endpoint with PUT, inside an UpdateChild wrapper,
     * and returns the server's body to the listener.
     */
    public static class AddChildProfile extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener childsListener;
        private ArrayList<Child> children;
        private long forUserId;

        public AddChildProfile(CustomListener.ResponseListener childsListener, ArrayList<Child> children, long forUserId) {
            this.childsListener = childsListener;
            // The list is stored as given and read only when doInBackground serializes it, so
            // changes made to it before then are included in the request.
            this.children = children;
            this.forUserId = forUserId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {

                UpdateChild updateChild = new UpdateChild();
                updateChild.setChildren(children);
                // Gson serializes each Child by its fields, and the wrapped list goes out as the
                // body of a PUT.
                ResponseData responseData = NetworkUtils.sendHttpPut("https://app.example/api/school/children/profile", new Gson().toJson(updateChild), forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        // Unlike the attendance posts, success here returns the response body, so
                        // onSuccess receives the server's text.
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    childsListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    childsListener.onError(null, forUserId);
                } else {
                    childsListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            childsListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches only children newer than the stored per-user time. On success it saves the server's
     * requestDateTime as the next cut-off and reports an empty child list as an error.
     */
    public static class GetUpdatedChilds extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener childsListener;
        private long forUserId;

        public GetUpdatedChilds(CustomListener.ResponseListener childsListener, long forUserId) {
            this.childsListener = childsListener;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // The cut-off comes from UserPreferenceManager for this forUserId, so each user
                // keeps a separate cut-off.
                String url = "https://app.example/api/school/children" + "?newerThan=" + UserPreferenceManager.Companion.forUser(forUserId).getChildrenTimeNewerThan();
                ResponseData responseData = NetworkUtils.sendHttpGet(url, forUserId);
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {

                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    childsListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    childsListener.onError(null, forUserId);
                } else {
                    // The body is parsed here on the main thread, and the cut-off is saved only on
                    // this path; error and null results leave it unchanged.
                    JSONObject jsonObject;
                    JSONArray jsonArray = null;
                    String requestDateTime;
                    try {
                        jsonObject = new JSONObject(response.toString());
                        // The array is read before requestDateTime. If requestDateTime is missing,
                        // the array is still set and the result still goes to onSuccess, but the
                        // stored cut-off does not move.
                        jsonArray = jsonObject.getJSONArray("children");
                        requestDateTime = jsonObject.getString("requestDateTime");
                        // The new cut-off is saved before the array is checked, so an empty reply
                        // still advances it and the next call asks only for records after this
                        // request.
                        UserPreferenceManager.Companion.forUser(forUserId).setChildrenTimeNewerThan(requestDateTime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A body that is not a JSON object with a children array leaves jsonArray
                    // null. Both that case and an empty array such as {"children":[]} are reported
                    // as onError(null), so a null message here can also mean there are no new
                    // children.
                    if (jsonArray == null || jsonArray.length() == 0) {
                        childsListener.onError(null, forUserId);
                    } else {
                        // The whole body is passed on, not just the array, so the listener parses
                        // it again.
                        childsListener.onSuccess(response.toString(), forUserId);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            childsListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches specific children by posting their ids as a JSON array and returns the server's body
     * unparsed. For example, ids 4 and 9 serialize to [4,9].
     */
    public static class GetChildsById extends AsyncTask<Void, Void, Object> {

        private String suffixUrl;
        private CustomListener.ResponseListener childsListener;
        private List<Long> ids;
        private long forUserId;

        public GetChildsById(CustomListener.ResponseListener childsListener, List<Long> ids, long forUserId) {
            this.childsListener = childsListener;
            this.ids = ids;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {

                // The id list travels in the body, so this read uses POST; an empty list is sent
                // as [].
                ResponseData responseData = NetworkUtils.sendHttpPost("https://app.example/api/school/children", new Gson().toJson(ids), forUserId);
                // Only the status code is logged, not the body.
                Logger.logger("responseData = " + responseData.getResponseCode());
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    childsListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    childsListener.onError(null, forUserId);
                } else {
                    childsListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            childsListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches children with a GET whose path tail or query comes from suffixUrl.
     */
    public static class GetChilds extends AsyncTask<Void, Void, Object> {

        private String suffixUrl;
        private CustomListener.ResponseListener childsListener;
        private long forUserId;

        public GetChilds(CustomListener.ResponseListener childsListener, String suffixUrl, long forUserId) {
            this.childsListener = childsListener;
            this.suffixUrl = suffixUrl;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {

                // suffixUrl is joined with no separator, so it must begin with / or ? as the
                // request needs.
                ResponseData responseData = NetworkUtils.sendHttpGet("https://app.example/api/school/children" + suffixUrl, forUserId);
                Logger.logger("responseData = " + responseData.getResponseCode());
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {

                e.printStackTrace();
                Logger.logger("On Error in Child = ");
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    childsListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    childsListener.onError(null, forUserId);
                } else {
                    childsListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            childsListener.onError(null, forUserId);
        }
    }

    /**
     * Fetches grades, either all of them or only those newer than the stored per-user grade time.
     * This class reads that time but never writes it.
     */
    public static class GetGrades extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener gradesListener;
        /**
         * When true, forces a full fetch even if a cut-off is stored.
         */
        private boolean isSync;
        private long forUserId;

        public GetGrades(CustomListener.ResponseListener gradesListener, boolean isSync, long forUserId) {
            this.gradesListener = gradesListener;
            this.isSync = isSync;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData;
                String url;
                // Read on the worker thread each time the task runs, so a cut-off saved after
                // construction is still used.
                String gradeTimeNewerThan = UserPreferenceManager.Companion.forUser(forUserId).getGradeTimeNewerThan();
                // A null stored time or isSync set gives the full list; newerThan is added only
                // when a time is stored and isSync is false.
                if (gradeTimeNewerThan == null || isSync) {
                    url = "https://app.example/api/school/grades";
                } else {
                    url = "https://app.example/api/school/grades" + "?newerThan=" + gradeTimeNewerThan;
                }

                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                Logger.logger("responseData = " + responseData.getResponseCode());
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                    case HttpURLConnection.HTTP_OK:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {

                e.printStackTrace();
                Logger.logger("On Error in Grade = ");
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    String errorMessage = ((ErrorMessages) response).getMessage();
                    gradesListener.onError(errorMessage, forUserId);

                } else if (response == null) {
                    gradesListener.onError(null, forUserId);
                } else {
                    // The body goes to onSuccess unparsed, and the listener gets no flag saying
                    // whether the full or the newer-than URL was used.
                    gradesListener.onSuccess(response.toString(), forUserId);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection),
                    Toast.LENGTH_SHORT).show();
            gradesListener.onError(null, forUserId);
        }
    }
}
