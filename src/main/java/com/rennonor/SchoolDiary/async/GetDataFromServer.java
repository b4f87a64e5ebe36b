/*
 * Runs HTTP requests off the UI thread and reports results through listener callbacks, in two
 * styles. The outer object holds request settings that the inner GetDataInAsyncTaskClass reads
 * while it runs: the callback, a webServiceNumber echoed back in both callbacks, a numeric HTTP
 * method, the loader flag, url, context and payload. setLoader must therefore precede
 * InitialiseRequest. The static nested tasks stand alone: each builds a channel-message endpoint,
 * sends GET or POST for forUserId, maps the status to a body string, ErrorMessages or null, and
 * passes it to a StringListener. Each shows a progress dialog; PendingApprovalTask does so only
 * when isLoading is true.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

import java.net.HttpURLConnection;

/**
 * This is the Task used for Network Communication
 */
public class GetDataFromServer {
    private String url = null;
    /**
     * Selects the verb in GetDataInAsyncTaskClass.doInBackground. Values outside 1 to 4 send
     * nothing and end in OnTaskError(null).
     */
    private int method;
    private Context context;
    /**
     * Request identifier passed back unchanged in OnTaskSuccess and OnTaskError. The default of 1
     * is always replaced by the constructor.
     */
    private int webServiceNumber = 1;
    /**
     * Read in the inner task's onPreExecute, which runs synchronously inside executeOnExecutor, so
     * it has to be set before InitialiseRequest to have any effect.
     */
    private boolean needLoader;
    /**
     * Request body for methods 2, 3 and 4; method 1 does not read it.
     */
    private String payload;

    private IAsyncTaskCompleteListener<ResponseData> callBack;
    /**
     * Holds the most recently started inner task; its onPostExecute calls cancel through this
     * field.
     */
    private GetDataInAsyncTaskClass getDataInAsyncTask = null;

    /**
     * Does not start any work; the context and URL are only known once InitialiseRequest is
     * called.
     */
    public GetDataFromServer(IAsyncTaskCompleteListener<ResponseData> callBack, int webServiceNumber, int method) {
        this.callBack = callBack;
        this.webServiceNumber = webServiceNumber;
        this.method = method;
    }

    /**
     * This Method is used to initialise loader for the screen
     *
     * @param needLoader
     */
    public void setLoader(boolean needLoader) {
        this.needLoader = needLoader;
    }

    /**
     * This Method is used to execute the task on different thread
     *
     * @param context
     * @param url
     * @param payLoad
     */
    public void InitialiseRequest(Context context, String url, String payLoad, long forUserId) {
        // These outer fields are shared with the inner task, which reads url, payload and context
        // when its callbacks run instead of copying them.
        this.url = url;
        this.context = context;
        this.payload = payLoad;
        // forUserId is given to the task constructor and kept per task, unlike url, context and
        // payload.
        getDataInAsyncTask = new GetDataInAsyncTaskClass(forUserId);
        // Uses the shared thread pool rather than the default serial executor, so requests from
        // several instances can run at the same time.
        getDataInAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Fetches channel messages for approval screens and returns the raw response string to the
     * listener together with forUserId.
     */
    public static class PendingApprovalTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener pendingApprovalListener;
        private boolean isNewerThan, isLoading;
        private Long newerThanId;
        private long forUserId;

        public PendingApprovalTask(Context context, CustomListener.StringListener pendingApprovalListener,
                                   boolean isNewerThan, Long newerThanId, boolean isLoading, long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.isNewerThan = isNewerThan;
            this.newerThanId = newerThanId;
            this.isLoading = isLoading;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only on request, so progressDialog can still be null in
            // onPostExecute.
            if (isLoading) {
                progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                // isNewerThan picks the path: true appends newerThanId to the all-messages
                // newerThan path, and false uses the fixed pending path with no id.
                if (isNewerThan) {
                    url = "https://api.campus-portal.example/api/ChannelMessages/All/newerThan/" + newerThanId;
                } else {
                    url = "https://api.campus-portal.example/api/ChannelMessages/Pending/";
                }
                ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);
                Logger.logger("Pending Url = " + url);
                // 200, 201 and 204 return the body. 408 and 500 become ErrorMessages with
                // localized text. Any other code, for example 404, returns null, which becomes
                // onError(null). The other static tasks below use the same mapping.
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
                // Any exception, including one from a null response, returns the connectivity
                // message directly from the catch block.
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // The null check is needed because no dialog is created when isLoading is false.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // An ErrorMessages result gives onError with its text, null gives onError(null),
                // and anything else gives onSuccess with the string and forUserId.
                if (result instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    pendingApprovalListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                // Exceptions from the dismiss or the listener are caught and printed here.
                e.printStackTrace();
            }
        }
    }

    /**
     * Approves one channel message by id. It posts with no body and always shows a dialog for the
     * duration of the request.
     */
    public static class ChannelApprovalTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener pendingApprovalListener;
        private long messageId, forUserId;

        public ChannelApprovalTask(Context context, CustomListener.StringListener pendingApprovalListener, long messageId, long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.messageId = messageId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog is always created, which the unconditional dismiss in onPostExecute
            // depends on.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                url = "https://api.campus-portal.example/api/ChannelMessages/Approve/" + messageId;
                // The payload is null, so the message id travels only in the path.
                ResponseData data = NetworkUtils.sendHttpPost(url, null, forUserId);
                Logger.logger("ChannelApprovalTask Url = " + url);
                Logger.logger("ChannelApprovalTask Approval Response Data  : " + data.getResponse());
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
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Safe to dismiss without a check only because onPreExecute always sets
                // progressDialog; any exception here or in the listener is caught below.
                progressDialog.dismiss();
                if (result instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    pendingApprovalListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rejects one channel message, sending the id and the reason in a JSON body rather than in the
     * path.
     */
    public static class ChannelRejectTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener pendingApprovalListener;
        private long messageId, forUserId;
        private String reasonText;

        public ChannelRejectTask(Context context, CustomListener.StringListener pendingApprovalListener, long messageId, String reasonText, long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.messageId = messageId;
            this.reasonText = reasonText;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog text is a literal here rather than the loading_please_wait resource used
            // by the other tasks.
            progressDialog = ProgressDialog.show(context, "", "Loading... Please Wait.");
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                // Example body: messageId 42 and reasonText "spam" give {"id":42,"reason":"spam"}.
                JsonObject object = new JsonObject();
                object.addProperty("id", messageId);
                object.addProperty("reason", reasonText);
                url = "https://api.campus-portal.example/api/ChannelMessages/Reject";
                ResponseData data = NetworkUtils.sendHttpPost(url, object.toString(), forUserId);
                Logger.logger("ChannelRejectTask Url = " + url);
                Logger.logger("ChannelRejectTask Approval Response Data  : " + data.getResponse());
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
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // The dialog from onPreExecute is always present here, so it is dismissed without
                // a null check before the listener is called.
                progressDialog.dismiss();
                if (result instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    pendingApprovalListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submits replacement text for one channel message, posting the id and the text as JSON. It
     * otherwise runs like ChannelRejectTask.
     */
    public static class ChannelEditApprovalTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener pendingApprovalListener;
        private long messageId, forUserId;
        private String editText;

        public ChannelEditApprovalTask(Context context, CustomListener.StringListener pendingApprovalListener, long messageId, String editText, long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.messageId = messageId;
            this.editText = editText;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", "Loading... Please Wait.");
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                // Same body shape as the reject task, with text in place of reason, for example
                // {"id":42,"text":"new wording"}.
                JsonObject object = new JsonObject();
                object.addProperty("id", messageId);
                object.addProperty("text", editText);
                url = "https://api.campus-portal.example/api/ChannelMessages/Edit";
                ResponseData data = NetworkUtils.sendHttpPost(url, object.toString(), forUserId);
                Logger.logger("ChannelEditApprovalTask Url = " + url);
                Logger.logger("ChannelEditApprovalTask Approval Response Data  : " + data.getResponse());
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
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // The dialog from onPreExecute is dismissed before the result is dispatched,
                // whatever the outcome.
                progressDialog.dismiss();
                if (result instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    pendingApprovalListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists approved or rejected channel messages, choosing one of four paths from isApproval and
     * isNewerThan, and always shows a dialog.
     */
    public static class AllApprovalRejectTask extends AsyncTask<Void, Void, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private CustomListener.StringListener pendingApprovalListener;
        private boolean isApproval, isNewerThan;
        private Long newerThanId;
        private long forUserId;

        public AllApprovalRejectTask(Context context, CustomListener.StringListener pendingApprovalListener,
                                     boolean isApproval, boolean isNewerThan, Long newerThanId, long forUserId) {
            this.pendingApprovalListener = pendingApprovalListener;
            this.context = context;
            this.isApproval = isApproval;
            this.isNewerThan = isNewerThan;
            this.newerThanId = newerThanId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
        }

        @Override
        protected Object doInBackground(Void... params) {
            String url;
            try {
                // isApproval picks the Approved or Rejected prefix. isNewerThan then either
                // appends newerThanId followed by 50, so newerThanId 120 gives a path ending in
                // newerThan/120/50, or uses the bare list path.
                if (isApproval) {
                    if (isNewerThan) {
                        url = "https://api.campus-portal.example/api/ChannelMessages/Approved/ChannelMessages/All/newerThan/" + newerThanId + "/50";
                    } else {
                        url = "https://api.campus-portal.example/api/ChannelMessages/Approved/";
                    }
                } else {
                    if (isNewerThan) {
                        url = "https://api.campus-portal.example/api/ChannelMessages/Rejected/ChannelMessages/All/newerThan/" + newerThanId + "/50";
                    } else {
                        url = "https://api.campus-portal.example/api/ChannelMessages/Rejected/";
                    }
                }
                // Always a GET, whichever of the four paths was chosen.
                ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);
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
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // The dialog created in onPreExecute is dismissed first; a failure here or in the
                // listener is caught and printed below.
                progressDialog.dismiss();
                if (result instanceof ErrorMessages) {
                    pendingApprovalListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    pendingApprovalListener.onError(null);
                } else {
                    pendingApprovalListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Class To perform the Network Communication
     */
    public class GetDataInAsyncTaskClass extends AsyncTask<String, Void, ResponseData> {
        /**
         * The inner, non-static task reads the outer url, payload, method, context and callback
         * fields. This dialog stays null unless needLoader was true when onPreExecute ran.
         */
        private ProgressDialog progressDialog;
        private long forUserId;

        public GetDataInAsyncTaskClass(long forUserId) {
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread inside executeOnExecutor, so needLoader and context must
            // already be set.
            if (needLoader) {
                progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
            }
        }

        @Override
        protected ResponseData doInBackground(String... params) {

            try {
                // Stays null when method is not 1 to 4; onPostExecute then reports
                // OnTaskError(null).
                ResponseData data = null;
                // method: 1 = GET, 2 = POST, 3 = PUT, 4 = DELETE
                switch (method) {

                    case 1:
                        data = NetworkUtils.sendHttpGet(url, forUserId);
                        break;

                    case 2:
                        data = NetworkUtils.sendHttpPost(url, payload, forUserId);

                        break;
                    case 3:
                        data = NetworkUtils.sendHttpPut(url, payload, forUserId);

                        break;
                    case 4:
                        data = NetworkUtils.sendHttpDelete(url, payload, forUserId);

                        break;
                }

                return data;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception from any send also yields null, so onPostExecute treats it the same as
            // an unsupported method.
            return null;

        }


        @Override
        protected void onPostExecute(ResponseData data) {
            // Called after the background work has already returned; the result is still delivered
            // by the code below.
            getDataInAsyncTask.cancel(true);
            // Null check because no dialog exists when needLoader was false.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (data != null) {

                // Unlike the static tasks, any status other than 200, 201 or 204, including 408
                // and 500, goes to OnTaskError with the full ResponseData. The callback therefore
                // sees the code and the body, tagged with webServiceNumber.
                switch (data.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        callBack.OnTaskSuccess(data, webServiceNumber);
                        break;
                    default:
                        callBack.OnTaskError(data, webServiceNumber);
                        break;
                }
            } else {
                // Here data is null, after an exception or an unsupported method, so the callback
                // receives null instead of a response.
                callBack.OnTaskError(data, webServiceNumber);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On cancellation a toast is shown and OnTaskError receives null with the same
            // webServiceNumber.
            Toast.makeText(context, context.getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            callBack.OnTaskError(null, webServiceNumber);
        }
    }
}
