/*
 * Five AsyncTask subclasses call the observations API for one user: they fetch headers, create or
 * replace an entry, and list observations for a child. Each builds its request in doInBackground
 * and reduces the outcome to a response body, an ErrorMessages, or null. onPostExecute hands that
 * to its StringListener as onSuccess with forUserId, onError with a message, or onError(null).
 * Unlike the notification tasks, a 408 status and any exception thrown inside the try both map to
 * the network-connection string, so a raw exception message never reaches the listener. Two tasks
 * read outside state: GetAllObservation reads the static AppRennonor.eyfsEntry, and
 * GetAllObservationOfChild reads a per-user, per-child timestamp from UserPreferenceManager.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;

public class ObservationTask {

    /**
     * Fetches the observation headers once per execution, with no parameters other than the user.
     */
    public static class GetAllHeaders extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener getAllHeaderListener;
        private Context context;
        private long forUserId;

        public GetAllHeaders(Context context, CustomListener.StringListener getAllHeaderListener, long forUserId) {
            this.getAllHeaderListener = getAllHeaderListener;
            this.context = context;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Maps the status code: 200, 201 and 204 return the body, 500 gives the server-error
         * message, and 408 gives the connection message. Every other code returns null, which the
         * listener sees as onError(null).
         */
        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                ResponseData responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/observations/headers", forUserId);
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * Runs on the UI thread only when the task was not cancelled, and calls exactly one of
         * onError or onSuccess.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    getAllHeaderListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    getAllHeaderListener.onError(null);
                } else {
                    getAllHeaderListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * AsyncTask calls this on the UI thread instead of onPostExecute after cancel(), so the
         * listener still gets exactly one callback, onError(null), after the Toast is shown.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            getAllHeaderListener.onError(null);
        }
    }

    /**
     * Sends payload unchanged to the observations endpoint, replacing an entry when isEntryPut is
     * true and creating one otherwise.
     */
    public static class AddNewEntry extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener addNewEntryListener;
        private Context context;
        private String payload;
        /**
         * Selects the HTTP verb: true sends PUT and false sends POST, both to the same URL with
         * the same body.
         */
        private boolean isEntryPut;
        private long forUserId;

        public AddNewEntry(Context context, CustomListener.StringListener addNewEntryListener, String payload, boolean isEntryPut, long forUserId) {
            this.addNewEntryListener = addNewEntryListener;
            this.context = context;
            this.payload = payload;
            this.isEntryPut = isEntryPut;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                ResponseData responseData;
                // With isEntryPut true, the payload goes out by sendHttpPut; with false, it goes
                // out by sendHttpPost.
                if (isEntryPut)
                    responseData = NetworkUtils.sendHttpPut("https://api.backend.example/api/observations", payload, forUserId);
                else
                    responseData = NetworkUtils.sendHttpPost("https://api.backend.example/api/observations", payload, forUserId);
                // From here on, PUT and POST results go through identical handling, so the
                // listener cannot tell from the callback which verb was used.
                int responseCode = responseData.getResponseCode();

                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * A 204 whose getResponse() yields null reports onError(null) here, even though the server
         * accepted the request.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    addNewEntryListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    addNewEntryListener.onError(null);
                } else {
                    addNewEntryListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same cancellation contract as GetAllHeaders: a Toast, then onError(null) in place of
         * onPostExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            addNewEntryListener.onError(null);
        }
    }

    /**
     * Loads all observations for the child held in the static AppRennonor.eyfsEntry. That entry must
     * be set before execute(). If it is null, the resulting exception is reported as the
     * connection message.
     */
    public static class GetAllObservation extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener getAllObservationListener;
        private Context context;
        private long forUserId;

        public GetAllObservation(Context context, CustomListener.StringListener getAllObservationListener, long forUserId) {
            this.getAllObservationListener = getAllObservationListener;
            this.context = context;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Status mapping matches the other observation tasks: 200, 201 and 204 give the body, 500
         * and 408 give their messages, and other codes give null.
         */
        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                AppRennonor rennonorApp = (AppRennonor) context.getApplicationContext();
                // The child id is read from the static entry when the background thread reaches
                // this line, not when the task is built. Changing AppRennonor.eyfsEntry between
                // execute() and this point changes which child is requested.
                ResponseData responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/observations/child/" + AppRennonor.eyfsEntry.getChildId(), forUserId);
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * Routes the result to getAllObservationListener, with forUserId passed back on success.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    getAllObservationListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    getAllObservationListener.onError(null);
                } else {
                    getAllObservationListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cancellation shows the connection Toast and reports onError(null).
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            getAllObservationListener.onError(null);
        }
    }

    /**
     * Fetches one child's observations, incrementally when a stored timestamp exists for that
     * child.
     */
    public static class GetAllObservationOfChild extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener getAllHeaderListener;
        private Context context;
        /**
         * Used both in the URL path and as the key for the stored newerThan timestamp.
         */
        private long childId;
        private long forUserId;

        public GetAllObservationOfChild(Context context, CustomListener.StringListener getAllHeaderListener, long childId, long forUserId) {
            this.getAllHeaderListener = getAllHeaderListener;
            this.context = context;
            this.childId = childId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... arg0) {
            try {
                // Preferences are scoped to forUserId, so each user keeps a separate timestamp for
                // the same child.
                UserPreferenceManager pref = UserPreferenceManager.Companion.forUser(forUserId, context);
                String timeNewerThan = pref.getObservationTimeNewerThan(childId);
                ResponseData responseData;
                // A null timestamp requests the full list; otherwise the stored value is appended
                // as the newerThan query. For example, childId 42 with stored value T gives
                // .../child/42?newerThan=T. This task only reads the timestamp and never writes
                // it.
                if (timeNewerThan == null)
                    responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/observations/child/" + childId, forUserId);
                else
                    responseData = NetworkUtils.sendHttpGet("https://api.backend.example/api/observations/child/" + childId + "?newerThan=" + timeNewerThan, forUserId);

                // 200, 201 and 204 return the body, 500 and 408 return their messages, and any
                // other code returns null.
                int responseCode = responseData.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();

                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * Passes the body and forUserId to onSuccess, or reports an error; exceptions thrown by
         * the listener are caught and printed.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);
            try {
                if (response instanceof ErrorMessages) {
                    ErrorMessages errorMessage = (ErrorMessages) response;
                    getAllHeaderListener.onError(errorMessage.getMessage());
                } else if (response == null) {
                    getAllHeaderListener.onError(null);
                } else {
                    getAllHeaderListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On cancel, shows the connection Toast and gives the listener onError(null) as its single
         * callback.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            getAllHeaderListener.onError(null);
        }
    }
}
