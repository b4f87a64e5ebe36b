/*
 * Groups Android AsyncTask subclasses, each making one HTTP call to the backend on behalf of a
 * user id and reporting the outcome to a listener on the UI thread. In each task, doInBackground
 * calls a NetworkUtils send method and maps the status code to one of three results: the raw
 * response body for 200, 201 and 204 (and 302 in one task), an ErrorMessages holding a localized
 * string for 408, 500 or any exception, or null for every other code. onPostExecute then sends
 * ErrorMessages and null results to onError and everything else to onSuccess; the two contact
 * fetches first parse the body into MyContact and Tag lists. The full contact fetch saves the
 * server's requestDateTime in the user's preferences, and the update fetch reads it back as its
 * newerThan parameter, so update fetches depend on an earlier successful full fetch. Two tasks
 * keep a ProgressDialog open from onPreExecute until onPostExecute or onCancelled.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.Tag;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. The nested static tasks are independent, and each instance carries
 * its own listener and user id, so one instance serves exactly one request.
 */
public class ContactHandlerTask {


    /**
     * Downloads the full contact and tag lists for one user. On success it also records the server
     * timestamp that ContactUpdateFetch later sends as newerThan.
     */
    public static class ContactFetch extends AsyncTask<Void, Void, Object> {

        private CustomListener.ContactFetchListener contactFetchListener;
        /**
         * Passed to NetworkUtils with the request and echoed back in every listener callback, so
         * the caller can tell which user a result belongs to.
         */
        private long forUserId;


        public ContactFetch( CustomListener.ContactFetchListener contactFetchListener,
                             long forUserId) {
            this.contactFetchListener = contactFetchListener;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Object doInBackground(Void... params) {


            try {

                // Lowers the worker thread to the lowest scheduling priority, so this background
                // request yields CPU time to the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);


                String targrtUrl = new StringBuilder().append("https://backend.example/api/")
                        .append("contact").toString();

                ResponseData responseData = NetworkUtils.sendHttpGet(targrtUrl,
                        forUserId);

                Logger.logger("responseData = "+responseData.getResponseCode());


                // 200 and 201 return the body. 204 also returns whatever body NetworkUtils stored;
                // if that is null or empty, onPostExecute reports it as onError(null). 408 and 500
                // become ErrorMessages with different texts, and any other code breaks out of the
                // switch to the null return.
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources()
                        .getString(R.string.please_check_network_connection));
            }
            // Reached for any status the switch does not list, for example 401 or 404.
            // onPostExecute turns this null into onError with a null message.
            return null;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                // The ErrorMessages check runs first so its text reaches onError. Null and empty
                // bodies are tested next, so only a non-empty string gets to JSON parsing.
                if (result instanceof ErrorMessages) {
                    contactFetchListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else if(result==null || result.toString().equals("")){
                    contactFetchListener.
                            onError(null, forUserId);
                }

                else {

                    ArrayList<MyContact> list = new ArrayList<>();
                    ArrayList<Tag> tagList = new ArrayList<>();
                    Gson gson = new Gson();


                    JSONObject jsonObj = null;
                    // The body must be a JSON object with "contacts" and "tags" arrays and a
                    // "requestDateTime" string. getJSONArray and getString throw if a key is
                    // missing, so a partial body yields onError(null) and no lists are delivered.
                    jsonObj = new JSONObject(result.toString());
                    JSONArray responce = jsonObj.getJSONArray("contacts");

                    JSONArray tagJsonObj = jsonObj.getJSONArray("tags");

                    // The timestamp is stored before the lists are converted. If a later
                    // conversion throws and the listener gets onError, the new newerThan value has
                    // still been saved.
                    String requestDateTime = jsonObj.getString("requestDateTime");

                    // Server time of this fetch, used as "newerThan" for later update fetches
                    UserPreferenceManager.Companion.forUser(forUserId, AppRennonor.getAppContext())
                            .setContctTimeNewerThan(requestDateTime);


                    // Each element is turned back into a string and mapped onto MyContact by Gson.
                    // For example, a contacts array of three objects gives a three-item list in
                    // server order.
                    for (int i = 0; i < responce.length(); i++) {
                        MyContact contact = gson.fromJson(responce.getJSONObject(i).toString(), MyContact.class);
                        list.add(contact);
                    }


                    for (int i = 0; i < tagJsonObj.length(); i++) {

                        Tag tags = gson.fromJson(tagJsonObj.getJSONObject(i).toString(), Tag.class);
                        tagList.add(tags);

                    }

                    // Both lists may be empty when the server sends empty arrays; that still
                    // counts as success.
                    contactFetchListener.onSuccess(list,tagList, forUserId);

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parse and conversion failures land here, and so do exceptions thrown by the
                // listener's own onSuccess. In that case the listener receives onError(null,
                // forUserId) after its onSuccess call.
                contactFetchListener.onError(null, forUserId);
            }

        }

        /**
         * Runs in place of onPostExecute when the task is cancelled. It shows a network toast
         * using the application context and reports onError(null), so the listener hears back on
         * this path too.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext()
                    .getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            contactFetchListener.onError(null, forUserId);
        }
    }


    /**
     * Fetches only the contacts and tags the server returns for the newerThan window, using the
     * timestamp that ContactFetch stored for this user.
     */
    public static class ContactUpdateFetch extends AsyncTask<Void, Void, Object> {

        private CustomListener.ContactFetchListener contactFetchListener;
        private long forUserId;


        public ContactUpdateFetch( CustomListener.ContactFetchListener contactFetchListener,
                                   long forUserId) {
            this.contactFetchListener = contactFetchListener;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Object doInBackground(Void... params) {


            try {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                // The newerThan value is the requestDateTime that a successful ContactFetch saved
                // for this user, placed into the query string exactly as stored. forUser is called
                // here without a context.
                String targetUrl = new StringBuilder().append("https://backend.example/api/")
                        .append("contact/updated?newerThan="
                                + UserPreferenceManager.Companion.forUser(forUserId)
                                .getContctTimeNewerThan()).toString();


                ResponseData responseData = NetworkUtils.sendHttpGet(targetUrl, forUserId);


                // Same status-to-result mapping as ContactFetch: a body for 200, 201 and 204,
                // ErrorMessages for 408, 500 and exceptions, and null otherwise.
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
              // Logs the raw result before branching, so ErrorMessages objects and null are logged
              // too.
              Logger.logger("Newer Than API = "+result);

            try {
                if (result instanceof ErrorMessages) {
                    contactFetchListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else if(result==null || result.toString().trim().equals("")){
                    contactFetchListener.
                            onError(null, forUserId);
                }

                else {

                    ArrayList<MyContact> list = new ArrayList<>();
                    ArrayList<Tag> tagList = new ArrayList<>();
                    Gson gson = new Gson();

                    if(result!=null && !result.toString().trim().equals("")) {
                        Logger.logger("response ContactUpdateFetch = " + result.toString());

                        JSONObject jsonObj = null;
                        jsonObj = new JSONObject(result.toString());
                        // Unlike ContactFetch, this task neither reads nor stores requestDateTime.
                        // The saved newerThan value therefore stays the one from the last full
                        // fetch.
                        JSONArray responce = jsonObj.getJSONArray("contacts");

                        JSONArray tagJsonObj = jsonObj.getJSONArray("tags");

                        for (int i = 0; i < responce.length(); i++) {
                            MyContact contact = gson.fromJson(responce.getJSONObject(i).toString(), MyContact.class);
                            list.add(contact);
                        }


                        for (int i = 0; i < tagJsonObj.length(); i++) {

                            Tag tags = gson.fromJson(tagJsonObj.getJSONObject(i).toString(), Tag.class);
                            tagList.add(tags);

                        }

                        // Uses the same ContactFetchListener.onSuccess signature as a full fetch.
                        // The lists hold only what this endpoint returned, and the listener cannot
                        // tell the two kinds of fetch apart from the arguments.
                        contactFetchListener.onSuccess(list, tagList, forUserId);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                contactFetchListener.onError(null, forUserId);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext()
                    .getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            contactFetchListener.onError(null, forUserId);
        }
    }


    /**
     * Sends the payload string as an HTTP PUT to the contact endpoint and passes the raw response
     * body, unparsed, to a ResponseListener.
     */
    public static class ContactUpdate extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener responseListener;
        /**
         * Sent unchanged as the request body; the caller decides its format.
         */
        String payload;
        private long forUserId;


        public ContactUpdate(CustomListener.ResponseListener responseListener, String mPayload,
                             long forUserId) {
            this.responseListener = responseListener;
            this.payload = mPayload;
            this.forUserId = forUserId;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Object doInBackground(Void... params) {


            try {

                String targrtUrl = new StringBuilder().append("https://backend.example/api/")
                        .append("contact").toString();

                // Unlike the fetch tasks, this task does not lower the thread priority, so the
                // request runs at the executor thread's default priority.
                ResponseData responseData = NetworkUtils.sendHttpPut("https://backend.example/api/contact",
                        payload,
                        forUserId);


                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (result instanceof ErrorMessages) {
                    responseListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else if(result==null){
                    responseListener.
                            onError(null, forUserId);
                }
                else {
                    responseListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The cancel path shows the network toast through the application context, then calls
            // onError(null) so the caller still receives a result.
            Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext()
                    .getResources().getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            responseListener.onError(null, forUserId);
        }
    }



    /**
     * Fetches the enrollment endpoint with GET while a progress dialog is shown. The body string
     * goes to an EnrollmentNumberListener without parsing.
     */
    public static class GetEnrollmentNumber extends AsyncTask<Void, Void, Object> {

        private CustomListener.EnrollmentNumberListener responseListener;

        private ProgressDialog progressDialog ;
        /**
         * Used to show the ProgressDialog and to read strings, so it must be a context that can
         * display a dialog.
         */
        private Context context;
        private long forUserId;


        public GetEnrollmentNumber(Context context, CustomListener.EnrollmentNumberListener responseListener,
                                   long forUserId) {
            this.responseListener = responseListener;
            this.context = context;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shown on the UI thread before the request starts. It is closed in onPostExecute or
            // onCancelled, whichever of the two runs.
            progressDialog = ProgressDialog.show(context, "", context.getResources()
                    .getString(R.string.loading_please_wait));
        }


        @Override
        protected Object doInBackground(Void... params) {

            try {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                String targetUrl = new StringBuilder().append("https://backend.example/api/")
                        .append("EnrollmentNumber").toString();

                ResponseData responseData = NetworkUtils.sendHttpGet(targetUrl, forUserId);
                Logger.logger("responseData = "+responseData.getResponseCode());

                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(AppRennonor.getAppContext().getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                // The dialog is dismissed first, inside the try, so it is closed before either
                // callback runs. The isShowing check skips a dialog that is already gone.
                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if (result instanceof ErrorMessages) {
                    responseListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else if(result==null){
                    responseListener.
                            onError(null, forUserId);
                }
                else {
                    // Passes the raw response text; reading the enrollment value out of it is left
                    // to the listener.
                    responseListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            // This uses the caller's context for the toast. The progress dialog is dismissed
            // first on this path.
            super.onCancelled();
            if (progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            Toast.makeText(context, context.getResources()
                    .getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            responseListener.onError(null, forUserId);
        }
    }



    /**
     * Creates or updates a child record at the same child endpoint while a progress dialog is
     * shown, and passes the raw response to a ResponseListener.
     */
    public static class AddAndUpdateNewChild extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener responseListener;

        private ProgressDialog progressDialog ;
        String payload;
        private Context context;
        /**
         * Picks the HTTP method: true sends POST to create a child, false sends PUT to update one.
         */
        private boolean isNewChild;
        private long forUserId;


        public AddAndUpdateNewChild(Context context, CustomListener.ResponseListener responseListener,
                                    String mPayload, boolean isNewChild, long forUserId) {
            this.responseListener = responseListener;
            this.payload = mPayload;
            this.context = context;
            this.isNewChild = isNewChild;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources()
                    .getString(R.string.loading_please_wait));
        }


        @Override
        protected Object doInBackground(Void... params) {

            // Logs the full payload before the request, so every request body appears in the log.
            Logger.logger("AddAndUpdateNewChild payload ="+payload);
            try {


                ResponseData responseData;
                if(isNewChild) {
                    responseData = NetworkUtils.sendHttpPost("https://backend.example/api/child", payload, forUserId);

                }
                else{
                    responseData = NetworkUtils.sendHttpPut("https://backend.example/api/child",
                            payload, forUserId);
                }



                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    // Only this task accepts 302 as a success; whatever body NetworkUtils recorded
                    // for it is passed to onSuccess. For example, a 302 reply reaches onSuccess,
                    // while a 404 falls through to null and onError(null).
                    case 302:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        // Message strings here come from the caller's context rather than the
                        // application context used by the contact tasks, so that context must
                        // still be usable when the request finishes.
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {

                if (progressDialog!=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if (result instanceof ErrorMessages) {
                    responseListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else if(result==null){
                    responseListener.
                            onError(null, forUserId);
                }
                else {
                    // As in ContactUpdate, any non-null body, empty ones included, counts as
                    // success, and an exception thrown by the listener is only printed.
                    responseListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            Toast.makeText(context, context.getResources()
                    .getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            responseListener.onError(null, forUserId);
        }
    }


    /**
     * Sends the payload as a PUT to the child route endpoint, with no progress dialog, and reports
     * the raw body to a ResponseListener.
     */
    public static class updateRouteChild extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener responseListener;

        String payload;
        /**
         * Used only for resource strings and for the cancellation toast.
         */
        private Context context;


        private long forUserId;

        public updateRouteChild(Context context, CustomListener.ResponseListener responseListener,
                                String mPayload, long forUserId) {
            this.responseListener = responseListener;
            this.payload = mPayload;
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

                ResponseData responseData;

                responseData = NetworkUtils.sendHttpPut("https://backend.example/api/child/Route",
                        payload, forUserId);



                // 302 is not listed here, so unlike AddAndUpdateNewChild it ends as null and is
                // reported through onError(null).
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (result instanceof ErrorMessages) {
                    responseListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else {
                    // The log runs before the null check, so a null result is logged as "response
                    // = null" and then reported as an error.
                    Logger.logger("response = "+result);

                    if(result==null){
                        responseListener.
                                onError(null, forUserId);
                    }
                    else {
                        responseListener.onSuccess(result.toString(), forUserId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources()
                    .getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            responseListener.onError(null, forUserId);
        }
    }




    /**
     * Follows the same flow as updateRouteChild but sends the payload as a PUT to the child
     * daycare endpoint.
     */
    public static class updateDayCareChild extends AsyncTask<Void, Void, Object> {

        private CustomListener.ResponseListener responseListener;

        String payload;
        private Context context;


        private long forUserId;


        public updateDayCareChild(Context context, CustomListener.ResponseListener responseListener,
                                  String mPayload, long forUserId) {
            this.responseListener = responseListener;
            this.payload = mPayload;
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

                ResponseData responseData;

                responseData = NetworkUtils.sendHttpPut("https://backend.example/api/child/daycare",
                        payload, forUserId);


                // Status mapping matches updateRouteChild: a body for 200, 201 and 204,
                // ErrorMessages for 408 and 500, and null for anything else, including 302.
                switch (responseData.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        return responseData.getResponse();
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.please_check_network_connection));
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        return new ErrorMessages(context.getResources()
                                .getString(R.string.error_occured_At_server_please_try_again));
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources()
                        .getString(R.string.please_check_network_connection));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {


                if (result instanceof ErrorMessages) {
                    responseListener.
                            onError(((ErrorMessages) result).getMessage(), forUserId);
                }
                else {
                    Logger.logger("response = "+result);
                    if(result==null){
                        responseListener.
                                onError(null, forUserId);
                    }
                    else {
                        responseListener.onSuccess(result.toString(), forUserId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Without a dialog to dismiss, cancellation only shows the toast through the caller's
         * context and reports onError(null).
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(context, context.getResources()
                    .getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show();
            responseListener.onError(null, forUserId);
        }
    }


}
