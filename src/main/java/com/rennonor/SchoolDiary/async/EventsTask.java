/*
 * Runs the app's event requests in the background: listing, deleting and creating events, loading
 * pending approvals, and approving or rejecting a single event. Each task's doInBackground sends
 * one HTTP call for the given user id. It returns the body on 200, 201 or 204, an ErrorMessages on
 * 408 or 500, null on any other status, or the network-check message when the call throws.
 * onPostExecute then calls onError or onSuccess on the listener. Tasks built on ResponseListener
 * pass forUserId to both callbacks, while StringListener tasks pass it only to onSuccess.
 * CreateEvent and PendingApprovalTask can also show a progress dialog, which they dismiss when
 * they finish or are cancelled.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;

public class EventsTask {
    /**
     * Lists events. It takes no Context, so its strings and its toast come from
     * AppRennonor.getAppContext().
     */
    public static class GetEvents extends AsyncTask<Void, Void, Object> {
        private CustomListener.ResponseListener eventsListener;
        /**
         * Appended as-is after the events path, so it must carry its own leading / or ?. An empty
         * suffix requests the bare events path.
         */
        private String suffix;
        /**
         * Passed to NetworkUtils with the request and echoed back in every listener call this task
         * makes.
         */
        private long forUserId;

        public GetEvents(CustomListener.ResponseListener eventsListener,
                         String suffix,
                         long forUserId) {
            this.eventsListener = eventsListener;
            this.suffix = suffix;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and only returns a value. Listener calls wait for onPostExecute
         * on the main thread.
         */
        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData data = NetworkUtils.sendHttpGet("https://portal.example/api/events" + suffix, forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    // A status not listed above, such as 401, 403 or 404, becomes null and reaches
                    // the listener as onError(null, forUserId).
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        /**
         * The checks run ErrorMessages, then null, then success. As a result, a null body from a
         * 2xx reply is also reported through onError.
         */
        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                if (response instanceof ErrorMessages) {
                    eventsListener.onError(((ErrorMessages) response).getMessage(), forUserId);
                } else if (response == null) {
                    eventsListener.onError(null, forUserId);
                } else {
                    eventsListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                // A listener exception is printed and swallowed, so the task ends normally.
                e.printStackTrace();
            }
        }

        /**
         * AsyncTask runs this instead of onPostExecute after cancel(), so the listener still gets
         * onError(null, forUserId) alongside the network-check toast.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(
                    R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            eventsListener.onError(null, forUserId);
        }
    }

    /**
     * Deletes the event with the given id through an HTTP DELETE. On success the listener receives
     * the reply body converted with toString().
     */
    public static class DeleteEvent extends AsyncTask<Void, Void, Object> {
        private CustomListener.ResponseListener eventsListener;
        private long id;
        private long forUserId;

        public DeleteEvent(CustomListener.ResponseListener eventsListener,
                           long id,
                           long forUserId) {
            this.eventsListener = eventsListener;
            this.id = id;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // The id goes straight into the path; for example, id 42 targets .../events/42.
                ResponseData data = NetworkUtils.sendHttpDelete("https://portal.example/api/events/" + id, forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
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
                    eventsListener.onError(((ErrorMessages) response).getMessage(), forUserId);
                } else if (response == null) {
                    eventsListener.onError(null, forUserId);
                } else {
                    eventsListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(
                    R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            eventsListener.onError(null, forUserId);
        }
    }

    /**
     * Posts payload to the events path plus suffix, optionally behind a progress dialog.
     */
    public static class CreateEvent extends AsyncTask<Void, Void, Object> {
        /**
         * Stays null unless showProgressDialog was true in onPreExecute, which is why every
         * dismiss checks for null first.
         */
        private ProgressDialog progressDialog;
        private CustomListener.ResponseListener eventsListener;
        private String suffix;
        private Context context;
        /**
         * Sent unchanged as the POST body, so its format is up to the caller.
         */
        private String payload;
        private long forUserId;
        private boolean showProgressDialog;

        public CreateEvent(Context context,
                           CustomListener.ResponseListener eventsListener,
                           String suffix,
                           String payload,
                           long forUserId,
                           boolean showProgressDialog) {
            this.eventsListener = eventsListener;
            this.suffix = suffix;
            this.payload = payload;
            this.forUserId = forUserId;
            this.context = context;
            this.showProgressDialog = showProgressDialog;
        }

        /**
         * Runs on the main thread before the request and is the only place the dialog is created.
         * The context must be able to show a dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showProgressDialog) {
                progressDialog = ProgressDialog.show(context, "", context.getResources().getString(
                        R.string.loading_please_wait));
                // The user can close the dialog with back. No cancel listener is set, so this only
                // hides the dialog while the request keeps running to onPostExecute.
                progressDialog.setCancelable(true);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // suffix is appended just as in GetEvents, so an empty suffix posts to the bare
                // events path.
                ResponseData data = NetworkUtils.sendHttpPost("https://portal.example/api/events" + suffix, payload, forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Closes the dialog as soon as the request throws. The later isShowing checks then
                // skip a second dismiss.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                // The dialog is dismissed before the listener call, so it is gone even if that
                // call throws into the catch below.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response instanceof ErrorMessages) {
                    eventsListener.onError(((ErrorMessages) response).getMessage(), forUserId);
                } else if (response == null) {
                    eventsListener.onError(null, forUserId);
                } else {
                    eventsListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(
                    R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            eventsListener.onError(null, forUserId);
            // The dialog is dismissed after the listener is told, so it stays visible while
            // onError runs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Depending on isNewerThan, loads either channel messages newer than a given id or the events
     * pending approval for a date, and reports them to a StringListener.
     */
    public static class PendingApprovalTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private CustomListener.StringListener pendingApprovalListener;
        private Context context;
        /**
         * Read only when isNewerThan is true; selectedDate is read only when it is false.
         */
        private Long newerThanId;
        /**
         * Inserted verbatim into the pending path, so it must already be in the form the server
         * expects.
         */
        private String selectedDate;
        private boolean isNewerThan;
        /**
         * When true, a blocking progress dialog covers the request.
         */
        private boolean isLoading;
        private long forUserId;

        public PendingApprovalTask(Context context,
                                   CustomListener.StringListener pendingApprovalListener,
                                   boolean isNewerThan,
                                   Long newerThanId,
                                   boolean isLoading,
                                   String selectedDate,
                                   long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.isNewerThan = isNewerThan;
            this.newerThanId = newerThanId;
            this.isLoading = isLoading;
            this.selectedDate = selectedDate;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This ProgressDialog.show overload creates a non-cancelable dialog, unlike the one in
            // CreateEvent. It stays up until onPostExecute or onCancelled dismisses it.
            if (isLoading) {
                progressDialog = ProgressDialog.show(context, "",
                        context.getResources().getString(R.string.loading_please_wait));
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // For example, isNewerThan true with newerThanId 100 asks for messages newer than
                // 100, while false asks for pending events on selectedDate.
                ResponseData data = NetworkUtils.sendHttpGet(isNewerThan ?
                        "https://portal.example/api/ChannelMessages/All/newerThan/" + newerThanId :
                        "https://portal.example/api/events/pending/" + selectedDate, forUserId);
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
                // The dialog is dismissed before the listener runs, so a throwing listener cannot
                // leave it on screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (response instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    // Only onSuccess receives forUserId; StringListener's onError takes just the
                    // message.
                    pendingApprovalListener.onSuccess(response.toString(), forUserId);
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
            pendingApprovalListener.onError(null);
            // The dialog is dismissed after the listener's onError call.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Approves one event by posting to the approve path that ends in eventId.
     */
    public static class ApprovedEvent extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener eventsListener;
        private long eventId;
        private Context context;
        private long forUserId;

        public ApprovedEvent(Context context,
                             CustomListener.StringListener eventsListener,
                             long eventId,
                             long forUserId) {
            this.eventsListener = eventsListener;
            this.eventId = eventId;
            this.context = context;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {

                // The payload is null, so the event id in the path is the only input sent.
                ResponseData data = NetworkUtils.sendHttpPost("https://portal.example/api/events/approve/" + eventId, null, forUserId);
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
                // Same dispatch order as the other tasks: error text first, then null, then the
                // body.
                if (response instanceof ErrorMessages) {
                    eventsListener.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    eventsListener.onError(null);
                } else {
                    eventsListener.onSuccess(response.toString(), forUserId);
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
            eventsListener.onError(null);
        }
    }

    /**
     * Rejects one event and sends its id and the reason in a JSON body rather than in the path.
     * Strings and the toast come from AppRennonor.getAppContext().
     */
    public static class RejectedEvent extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener eventsListener;
        private long eventId;
        private String reason;
        private long forUserId;

        public RejectedEvent(Context context,
                             CustomListener.StringListener eventsListener,
                             long eventId,
                             String reason,
                             long forUserId) {
            this.eventsListener = eventsListener;
            this.eventId = eventId;
            this.reason = reason;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // JsonObject handles JSON escaping of reason. For example, eventId 7 with reason
                // "late" serializes to {"id":7,"reason":"late"}.
                JsonObject object = new JsonObject();
                object.addProperty("id", eventId);
                object.addProperty("reason", reason);

                // The path carries no id, so the event is named only by the JSON body.
                ResponseData data = NetworkUtils.sendHttpPost("https://portal.example/api/events/reject/", object.toString(), forUserId);
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return data.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(
                                R.string.error_occured_At_server_please_try_again));
                    default:
                        return null;
                }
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
                    eventsListener.onError(((ErrorMessages) response).getMessage());
                } else if (response == null) {
                    eventsListener.onError(null);
                } else {
                    eventsListener.onSuccess(response.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * As in the other tasks, cancellation replaces onPostExecute, so the listener is still
         * told through onError(null).
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext().getResources().getString(
                    R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            eventsListener.onError(null);
        }
    }
}
