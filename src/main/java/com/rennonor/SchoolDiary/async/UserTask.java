/*
 * Runs the app's server calls off the main thread. Each nested task extends AsyncTask, sends one
 * request through NetworkUtils, and turns the status code or network exception into a single
 * result object: a body string, a parsed model, an ErrorMessages wrapper, an Integer string
 * resource, a Boolean, or null. Back on the main thread, onPostExecute dispatches that object by
 * its type to the task's listener. Tasks that show a ProgressDialog create it in onPreExecute and
 * close it in onPostExecute. The otpJson helper builds the OTP values for the password reset
 * bodies, and the current-user and location tasks also write per-user preference state.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.Authorization;
import com.rennonor.SchoolDiary.pojo.AuthorizedGaurdian;
import com.rennonor.SchoolDiary.pojo.ContactUs;
import com.rennonor.SchoolDiary.pojo.ExternalLinks;
import com.rennonor.SchoolDiary.pojo.FeesConfigData;
import com.rennonor.SchoolDiary.pojo.Profile;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only a namespace: it holds no fields and no instance methods, just the static otpJson helper and
 * the static nested task classes, each started through AsyncTask's execute.
 */
public class UserTask {
    /**
     * Builds the JSON value for an OTP field. A non-empty string made only of ASCII digits, not
     * starting with 0, is emitted bare, so it lands in the body as a JSON number; anything else
     * goes through Gson and
     * is quoted and escaped. For example "4821" yields 4821, "48a1" yields "48a1" with its quotes,
     * and a null OTP yields the literal null.
     */
    private static String otpJson(Gson gson, String otp) {
        // Null or empty cannot be sent bare, because an empty value would leave nothing after the
        // key's colon, so both go through Gson instead.
        if (otp == null || otp.isEmpty()) {
            return gson.toJson(otp);
        }
        // Every character is checked, and the first one that fails the digit test sends the whole
        // value to Gson.
        for (int i = 0; i < otp.length(); i++) {
            char c = otp.charAt(i);
            // A leading zero also forces quoting, so "0712" keeps its zeros as a string instead of
            // becoming the number 712; a lone "0" is quoted too.
            if (c < '0' || c > '9' || (i == 0 && c == '0')) {
                return gson.toJson(otp);
            }
        }
        // Returned unchanged because callers splice it straight after the key; this line is
        // reached only once the first character is proven to be 1-9 and every later one 0-9.
        return otp;
    }

    /**
     * Posts the username and password for login and hands an Authorization to the listener,
     * together with the user id read from that Authorization.
     */
    public static class LogInTask extends AsyncTask<Void, Void, Object> {

        private String userName, password, appVersion;
        /**
         * Set when a 200 body parses, and also returned as the task result.
         */
        private Authorization loginResponse;
        private CustomListener.LogInListener signInListener;
        /**
         * Used only to look up string resources, both while building error results and while
         * resolving the Integer result in onPostExecute.
         */
        private Context context;

        public LogInTask(Context context, String userName, String password, String appVersion, CustomListener.LogInListener signInListener) {
            this.userName = userName;
            this.password = password;
            this.appVersion = appVersion;
            this.signInListener = signInListener;
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread and returns one of four shapes that onPostExecute tells apart:
         * an Authorization, an ErrorMessages, an Integer string resource id, or null.
         */
        protected Object doInBackground(Void... urls) {
            try {
                // Gson's JsonObject escapes quotes and backslashes in the credentials, so the body
                // stays valid JSON for any username or password.
                JsonObject json = new JsonObject();
                json.addProperty("username", userName);
                json.addProperty("password", password);
                // This task holds no user id field, so the call is given 0 in that slot.
                ResponseData response = NetworkUtils.sendHttpPost("https://app.example/api/login", json.toString(), 0);
                switch (response.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK: {
                        try {
                            // Gson maps the body onto Authorization. A syntax error throws into
                            // the catch below, and control then continues into the 500 case.
                            loginResponse = new Gson().fromJson(response.getResponse(), Authorization.class);
                            return loginResponse;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        // an unparsable body is checked for a failure message below
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        // A body that mentions "failure" becomes the login-failed string id, an
                        // Integer that onPostExecute resolves to text. Any other 500 body, or an
                        // unparsable 200 body without that word, gives null.
                        if (response.getResponse().contains("failure")) {
                            return R.string.msg_login_failed;
                        }
                        return null;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        // A 404 is reported with the URL-not-found text wrapped in ErrorMessages,
                        // so the listener receives a real message.
                        return new ErrorMessages(context.getResources().getString(R.string.url_not_found));
                    }
                    // Any other status, for example 401 or 503, reports an error with no message.
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // These three network failures share the connection-check message. They are caught
                // before the general Exception because Java rejects a subclass catch placed after
                // its superclass.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                // Anything else, including a failed resource lookup, ends as an error without a
                // message.
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Runs on the main thread. The instanceof checks must stay before the final cast, because
         * only an Authorization may reach it.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof ErrorMessages) {
                signInListener.onError(((ErrorMessages) result).getMessage());
            } else if (result == null) {
                signInListener.onError(null);
            } else if (result instanceof Integer) {
                // Example: a 500 whose body contains "failure" arrives here as the Integer id and
                // is turned into the login-failed text.
                signInListener.onError(context.getResources().getString((Integer) result));
            } else {
                // The user id comes from the parsed Authorization, not from any field stored on
                // the task.
                signInListener.onSuccess((Authorization) result, ((Authorization) result).getUserId());
            }
        }
    }

    /**
     * Fetches the user record for forUserId, caches it in that user's preferences and passes it to
     * the listener. It needs no Context and shows no dialog.
     */
    public static class CurrentUserTask extends AsyncTask<Void, Void, Object> {

        private CustomListener.UserListener userListener;
        /**
         * Sent with the request and passed back to onSuccess, so a listener serving several
         * accounts can tell the replies apart.
         */
        private long forUserId;
        public CurrentUserTask(CustomListener.UserListener userListener, long forUserId) {

            this.forUserId = forUserId;
            this.userListener = userListener;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... urls) {
            try {
                ResponseData userRespons = NetworkUtils.sendHttpGet("https://app.example/api/user", forUserId);
                switch (userRespons.getResponseCode()) {
                    // 200 and 201 share one branch and are treated alike as a successful read.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        Gson gson = new Gson();
                        // Logs the raw body before parsing, so it appears even when parsing then
                        // fails.
                        Logger.logger("setting setCurrentUser:" + userRespons.getResponse());
                        // org.json parses the body first and throws on anything that is not a JSON
                        // object; the result is then re-serialised for Gson. A failure in either
                        // step lands in the general catch and yields null.
                        UserResponse currentUser = gson.fromJson(new JSONObject(userRespons.getResponse()).toString(), UserResponse.class);
                        // The cache write happens here, on the worker thread and before
                        // onPostExecute, so the stored user is updated even if the listener later
                        // fails.
                        UserPreferenceManager.Companion.forUser(forUserId).setCurrentUser(currentUser);
                        return currentUser;
                    }
                    // Server errors, 404 and every other status all give null, so the listener
                    // cannot tell them apart.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return null;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND: {

                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnsupportedEncodingException e) {
                // Listed before the general catch because it is an IOException subclass; both
                // paths return null.
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null result stands for any failure above. The try also routes an exception thrown
         * inside onSuccess to onError, so the listener may see both calls.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (result == null) {
                    userListener.onError();
                } else {
                    // The only non-null value that doInBackground returns is a UserResponse.
                    userListener.onSuccess((UserResponse) result, forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                userListener.onError();
            }
        }
    }

    /**
     * Sends the username, the new password and the OTP to reset the password. On a 200 it parses
     * the reply into an Authorization for the listener.
     */
    public static class ResetPasswordTask extends AsyncTask<Void, Void, Object> {
        /**
         * valid_otp holds the OTP argument as given; its shape is checked only when the body is
         * built.
         */
        private String mobile, password, valid_otp;
        /**
         * Created in onPreExecute and closed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.LogInListener loginListener;

        /**
         * The argument order is mobile, otp, password, which differs from the field order. A
         * caller that swaps them would send the OTP as the password.
         */
        public ResetPasswordTask(Context context, String mobile, String otp, String password, CustomListener.LogInListener loginListener, long forUserId) {
            this.mobile = mobile;
            this.context = context;
            this.loginListener = loginListener;
            this.password = password;
            this.valid_otp = otp;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog text is a literal rather than a string resource, so it is not translated.
            progressDialog = ProgressDialog.show(context, "", "Please wait.");
        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // The keys are single-quoted and joined by hand, while every value is encoded:
                // Gson quotes and escapes the username and password, and otpJson decides the OTP.
                // Example: "98", "p" and OTP "4821" give {'UserName': "98", 'Password': "p" ,
                // 'Otp': 4821}.
                ResponseData response  = NetworkUtils.sendHttpPost("https://app.example/api/ResetPassword/", "{" +
                        "'UserName': " + gson.toJson(mobile) +
                        ", 'Password': " + gson.toJson(password) +
                        " , 'Otp': " + otpJson(gson, valid_otp) +
                        "}" , forUserId);
                // Only 200 counts as success. The raw body is returned here and parsed later in
                // onPostExecute.
                switch (response.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK: {
                        Logger.logger("SC_OK");
                        try {
                            String responseData = response.getResponse();
                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 and any unlisted status both yield null, which becomes an error
                    // without text.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        Logger.logger("SC_INTERNAL_SERVER_ERROR");
                        return null;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        Logger.logger("SC_NOT_FOUND");
                        // 404 is the only status here that produces a message for the listener:
                        // the valid-email-or-contact-admin text.
                        return new ErrorMessages(context.getResources().getString(R.string.please_enter_a_valid_email_id_or_contact_your_admin));
                    }
                    default:
                    {
                        Logger.logger("default");
                        return null;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                // Every exception logs its message through Logger and returns null, so network
                // failures give no user-facing text in this task.
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            }

        }

        /**
         * Closes the dialog first so it disappears on every outcome, then dispatches to a message
         * error, a silent error, or a parsed session.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result instanceof ErrorMessages) {
                loginListener.onError(((ErrorMessages) result).getMessage());
            } else if (result == null || result.equals(R.string.msg_error_otp)) {
                loginListener.onError(null);
            } else {
                // A TypeToken supplies the Authorization type to Gson. The reply body becomes the
                // session, which is passed on together with forUserId.
                Type custom1 = new TypeToken<Authorization>() {
                }.getType();
                Authorization session = new Gson().fromJson(result.toString(), custom1);
                loginListener.onSuccess(session, forUserId);
            }
        }
    }

    /**
     * Posts the username and OTP for checking and hands the raw reply string from a 200 to the
     * listener.
     */
    public static class VerifyOTPTask extends AsyncTask<Void, Void, Object> {
        private String mobile, valid_otp;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.VerifyOTPListener verifyOTPListener;

        /**
         * Here the OTP comes before the mobile number, the reverse of the order ResetPasswordTask
         * takes.
         */
        public VerifyOTPTask(Context context, String otp, String mobile, CustomListener.VerifyOTPListener verifyOTPListener, long forUserId) {
            this.mobile = mobile;
            this.context = context;
            this.verifyOTPListener = verifyOTPListener;
            this.valid_otp = otp;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // The text comes from resources, so onPreExecute needs a live Context.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // Uses the same body style as the reset request, without the password: Gson quotes
                // the username and otpJson handles the OTP. Example: OTP "0712" is sent quoted as
                // "0712", while "712" goes bare as 712.
                ResponseData response  = NetworkUtils.sendHttpPost("https://app.example/api/ResetPassword/verify", "{" +
                        "'UserName': " + gson.toJson(mobile) +
                        ", 'Otp': " + otpJson(gson, valid_otp) +
                        "}" , forUserId);
                switch (response.getResponseCode()) {
                    // Only 200 succeeds, and its body string is the result.
                    case HttpURLConnection.HTTP_OK: {
                        Logger.logger("SC_OK");
                        try {
                            String responseData = response.getResponse();
                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 and any unlisted status give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        Logger.logger("SC_INTERNAL_SERVER_ERROR");
                        return null;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        Logger.logger("SC_NOT_FOUND");
                        // A 404 builds the email-or-admin message, but this task's listener takes
                        // no text.
                        return new ErrorMessages(context.getResources().getString(R.string.please_enter_a_valid_email_id_or_contact_your_admin));
                    }
                    default:
                    {
                        Logger.logger("default");
                        return null;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                // Every exception is logged and becomes null.
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            }

        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onPreExecute always assigns the dialog, so it is dismissed here without a null
            // check.
            progressDialog.dismiss();
            // Null and ErrorMessages both call the argument-free onError, so the 404 text is
            // dropped at this point.
            if (result == null) {
                Logger.logger("onPostExecute: null");
                verifyOTPListener.onError();
            } else if (result instanceof ErrorMessages) {
                verifyOTPListener.onError();
            } else {
                Logger.logger("onPostExecute: "+result.toString());
                // Any other result is the body String from the 200 branch.
                verifyOTPListener.onSuccess((String)result);
            }
        }
    }

    /**
     * Asks the server to send an OTP for a phone number and hands back the reply string.
     */
    public static class RequestOTPTask extends AsyncTask<Void, Void, Object> {
        private String mobile;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.RequestOTPListener requestOTPListener;

        public RequestOTPTask(Context context, String mobile, CustomListener.RequestOTPListener requestOTPListener, long forUserId) {
            this.mobile = mobile;
            this.context = context;
            this.requestOTPListener = requestOTPListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                // The number is appended to the query string as given; this code applies no URL
                // encoding.
                ResponseData response  = NetworkUtils.sendHttpGet("https://app.example/api/ResetPassword/GetOtp/?phoneNumber=" + mobile , forUserId);
                switch (response.getResponseCode()) {
                    // Only 200 succeeds, and its body is the result.
                    case HttpURLConnection.HTTP_OK: {
                        Logger.logger("SC_OK");
                        try {
                            String responseData = response.getResponse();
                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 and any unlisted status give null; a 404 means the number is not
                    // known.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        Logger.logger("SC_INTERNAL_SERVER_ERROR");
                        return null;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        Logger.logger("SC_NOT_FOUND");
                        // The not-registered message is built for a 404, but onPostExecute treats
                        // it the same as null.
                        return new ErrorMessages(context.getResources().getString(R.string.this_mobile_number_is_not_registered));
                    }
                    default:
                    {
                        Logger.logger("default");
                        return null;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                // Each failure is logged with its message and yields null.
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            }

        }

        /**
         * Dismisses without a check because onPreExecute always sets the dialog.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Null and ErrorMessages both call onError(); only a body string reaches onSuccess.
            if (result == null) {
                Logger.logger("onPostExecute: null");
                requestOTPListener.onError();
            } else if (result instanceof ErrorMessages) {
                requestOTPListener.onError();
            } else {
                Logger.logger("onPostExecute: "+result.toString());
                requestOTPListener.onSuccess((String)result);
            }
        }
    }

    /**
     * Requests an OTP by email instead of by phone. Otherwise it matches RequestOTPTask, without
     * the status logging.
     */
    public static class RequestOTPOnMailTask extends AsyncTask<Void, Void, Object> {
        private String email;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.RequestOTPListener requestOTPListener;

        public RequestOTPOnMailTask(Context context, String email, CustomListener.RequestOTPListener requestOTPListener, long forUserId) {
            this.email = email;
            this.context = context;
            this.requestOTPListener = requestOTPListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                // The email is appended to the query string as given; this code applies no URL
                // encoding.
                ResponseData response  = NetworkUtils.sendHttpGet("https://app.example/api/ResetPassword/GetOtpByEmail?email=" + email , forUserId);
                switch (response.getResponseCode()) {
                    // Only 200 returns the body.
                    case HttpURLConnection.HTTP_OK: {
                        try {
                            String responseData = response.getResponse();
                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        return null;
                    }
                    // A 404 wraps the same not-registered string resource that the phone task
                    // uses, and onPostExecute drops it.
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        return new ErrorMessages(context.getResources().getString(R.string.this_mobile_number_is_not_registered));
                    }
                    default:
                    {
                        return null;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                // Each exception is logged and mapped to null.
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logger(e.getMessage());
                return null;
            }

        }

        /**
         * Dispatches the same way as the phone task: any null or ErrorMessages ends in onError().
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result == null) {
                Logger.logger("onPostExecute: null");
                requestOTPListener.onError();
            } else if (result instanceof ErrorMessages) {
                requestOTPListener.onError();
            } else {
                Logger.logger("onPostExecute: "+result.toString());
                requestOTPListener.onSuccess((String)result);
            }
        }
    }

    /**
     * PUTs the edited profile to the user endpoint and reports the reply body, or an error
     * message, to a SignupListener.
     */
    public static class UpdateProfileTask extends AsyncTask<Void, Void, Object> {
        private Profile profile;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.SignupListener signupListener;

        public UpdateProfileTask(Context context, Profile profile, CustomListener.SignupListener signupListener, long forUserId) {
            this.profile = profile;
            this.context = context;
            this.signupListener = signupListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows the updating text while the PUT runs.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.updating_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // Gson serialises the Profile and org.json re-parses it, so only a JSON object is
                // sent. The request goes out under forUserId.
                ResponseData response  = NetworkUtils.sendHttpPut("https://app.example/api/user", new JSONObject(gson.toJson(profile)).toString() , forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 both return the body string.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();
                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        // A 500 maps to the server-error message; 401 and all other codes are
                        // silent errors.
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures carry the connection-check text; any other exception is silent.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * The try wraps both the dismiss and the listener call, so an exception from onSuccess
         * also leads to onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // The null check covers a dialog that was never created, and isShowing skips one
                // that is no longer on screen.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    signupListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {
                    signupListener.onError(null);
                } else {
                    // The body is passed on as text, and parsing is left to the listener.
                    signupListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                signupListener.onError(null);
            }
        }
        /**
         * Builds a fixed path, School Diary/temp/applog.txt under external storage, and writes the
         * data there through write.
         */
        private void writeToFile(String data) {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "School Diary" + File.separator + "temp" + File.separator + "applog.txt";
            write(path, data);
        }

        /**
         * Overwrites the named file with the string, because FileWriter opens it without append.
         * Missing parent folders cause an IOException, which is only logged under the eztt tag.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                // BufferedWriter holds the text until close flushes it, so close must run for
                // anything to reach the file.
                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    /**
     * POSTs a new authorized guardian record and passes the reply body to the listener.
     */
    public static class AddAuthorizedPeople extends AsyncTask<Void, Void, Object> {
        private AuthorizedGaurdian addAuthorizedPeople;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.AddAuthorizedListener addAuthorizedListener;

        public AddAuthorizedPeople(Context context, AuthorizedGaurdian addAuthorizedPeople, CustomListener.AddAuthorizedListener addAuthorizedListener, long forUserId) {
            this.addAuthorizedPeople = addAuthorizedPeople;
            this.context = context;
            this.addAuthorizedListener = addAuthorizedListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows the sending text while the POST runs.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.sending_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // Gson serialises the AuthorizedGaurdian, and org.json checks that the result is a
                // JSON object before it is sent.
                ResponseData response  = NetworkUtils.sendHttpPost("https://app.example/api/AuthorizedGuardian", new JSONObject(gson.toJson(addAuthorizedPeople)).toString() , forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body string.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        // A 500 gives the server-error message; 401 and other statuses give null.
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * An exception from the listener's onSuccess is caught and followed by onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    addAuthorizedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    addAuthorizedListener.onError(null);
                } else {

                    addAuthorizedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                addAuthorizedListener.onError(null);
            }
        }


        /**
         * The same overwrite-a-file helper as in the profile task; an IOException is only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the same guardian body as AddAuthorizedPeople, but as a PUT, and reports through the
     * same listener type.
     */
    public static class UpdateAuthorizedPeople extends AsyncTask<Void, Void, Object> {
        private AuthorizedGaurdian addAuthorizedPeople;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.AddAuthorizedListener addAuthorizedListener;

        public UpdateAuthorizedPeople(Context context, AuthorizedGaurdian addAuthorizedPeople, CustomListener.AddAuthorizedListener addAuthorizedListener, long forUserId) {
            this.addAuthorizedPeople = addAuthorizedPeople;
            this.context = context;
            this.addAuthorizedListener = addAuthorizedListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the text with context.getString, which resolves the same resource as
            // getResources().getString.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.updating_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // Builds the body the same way as the add task: Gson output re-parsed by org.json.
                ResponseData response  = NetworkUtils.sendHttpPut("https://app.example/api/AuthorizedGuardian", new JSONObject(gson.toJson(addAuthorizedPeople)).toString() , forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message; every other failure gives null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Closes the dialog if it is still showing, then reports. An exception from the listener
         * falls back to onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    addAuthorizedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    addAuthorizedListener.onError(null);
                } else {

                    addAuthorizedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                addAuthorizedListener.onError(null);
            }
        }

        /**
         * Overwrites the given file with the string; errors are only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    /**
     * Fetches the guardian list for forUserId without a dialog and passes on the raw body, leaving
     * parsing to the listener.
     */
    public static class GetAuthorizedPeopleList extends AsyncTask<Void, Void, Object> {
        private Context context;
        private long forUserId;
        private CustomListener.AddAuthorizedListener addAuthorizedListener;

        public GetAuthorizedPeopleList(Context context, CustomListener.AddAuthorizedListener addAuthorizedListener, long forUserId) {
            this.context = context;
            this.addAuthorizedListener = addAuthorizedListener;
            this.forUserId = forUserId;
        }
        /**
         * No dialog is shown, so onPostExecute has none to close.
         */
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected Object doInBackground(Void... urls) {
            try {
                // A plain GET with no query parameters.
                ResponseData response  = NetworkUtils.sendHttpGet("https://app.example/api/AuthorizedGuardian", forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body string.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            Gson gson = new Gson();
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message; 401 and other codes give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Dispatches error text, null or the body; an exception from onSuccess leads to
         * onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {

                if (result instanceof ErrorMessages) {
                    addAuthorizedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    addAuthorizedListener.onError(null);
                } else {

                    addAuthorizedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                addAuthorizedListener.onError(null);
            }
        }

        /**
         * Writes the data to School Diary/temp/applog.txt on external storage through write.
         */
        private void writeToFile(String data) {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "School Diary" + File.separator + "temp" + File.separator + "applog.txt";
            write(path, data);
        }

        /**
         * Overwrites the file; failures are only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    /**
     * Works like GetAuthorizedPeopleList but for one child, which it selects by adding childId as
     * a query parameter.
     */
    public static class GetAuthorizedPeopleListForAdmin extends AsyncTask<Void, Void, Object> {
        private Context context;
        private long forUserId, childId;
        private CustomListener.AddAuthorizedListener addAuthorizedListener;

        /**
         * childId comes before the listener and the user id in the argument list.
         */
        public GetAuthorizedPeopleListForAdmin(Context context, long childId, CustomListener.AddAuthorizedListener addAuthorizedListener, long forUserId) {
            this.context = context;
            this.addAuthorizedListener = addAuthorizedListener;
            this.childId = childId;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected Object doInBackground(Void... urls) {
            try {
                // childId is a long, so the query value is its plain decimal form; for example 42
                // gives ?childId=42.
                ResponseData response  = NetworkUtils.sendHttpGet("https://app.example/api/AuthorizedGuardian?childId=" + childId, forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            Gson gson = new Gson();
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message; other failures give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * There is no dialog to close, and the dispatch matches the list task.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {

                if (result instanceof ErrorMessages) {
                    addAuthorizedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    addAuthorizedListener.onError(null);
                } else {

                    addAuthorizedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                addAuthorizedListener.onError(null);
            }
        }

    }

    // ***************************** DELETE AUTHORISED PEOPLE ************************
    public static class DeleteAuthorizedPeople extends AsyncTask<Void, Void, Object> {
        /**
         * Deletes one authorized guardian by id and reports the reply body. The dialog is held in
         * this field between the two main-thread steps.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private long id;
        /**
         * Package-private, unlike the other fields, but set only by the constructor.
         */
        CustomListener.DeleteAuthorizedListener deleteAuthorizedListener;

        public DeleteAuthorizedPeople(Context context, long id, CustomListener.DeleteAuthorizedListener deleteAuthorizedListener, long forUserId) {
            this.context = context;
            this.id = id;
            this.deleteAuthorizedListener = deleteAuthorizedListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                // The guardian id ends the path; for example, id 15 makes it end in /15.
                ResponseData response  = NetworkUtils.sendHttpDelete("https://app.example/api/AuthorizedGuardian/" + id, forUserId);
                switch (response.getResponseCode()) {
                    // Only 200 and 201 succeed. A 204 falls to default and reports an error
                    // without text.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            Gson gson = new Gson();
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Closes the dialog if it is showing, then dispatches; an exception from the listener ends
         * in onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    deleteAuthorizedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    deleteAuthorizedListener.onError(null);
                } else {

                    deleteAuthorizedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                deleteAuthorizedListener.onError(null);
            }
        }

        /**
         * Overwrites the given file with the string; errors are only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    // ************************get All External Links List *****************
    public static class GetAllExternalLinksList extends AsyncTask<Void, Void, Object> {
        /**
         * Loads the external links list behind a loading dialog and passes the raw body to the
         * listener.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.ExternalLinksListener externalLinksListener;

        public GetAllExternalLinksList(Context context,  CustomListener.ExternalLinksListener externalLinksListener, long forUserId) {
            this.context = context;
            this.externalLinksListener = externalLinksListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                ResponseData response  = NetworkUtils.sendHttpGet("https://app.example/api/externallinks", forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body string.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message; 401 and other codes give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Closes the dialog if it is showing, then dispatches by type.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    externalLinksListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    externalLinksListener.onError(null);
                } else {

                    externalLinksListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                externalLinksListener.onError(null);
            }
        }

    }

    // *************************DELETE EXTERNAL LINK **********************
    public static class DeleteExternalLinksPeople extends AsyncTask<Void, Void, Object> {
        /**
         * Deletes one external link by id. Unlike the guardian delete, a 204 reply here also
         * counts as success.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private long id;
        CustomListener.DeleteExternalLinksListener deleteExternalLinksListener;

        public DeleteExternalLinksPeople(Context context, long id, CustomListener.DeleteExternalLinksListener deleteExternalLinksListener, long forUserId) {
            this.context = context;
            this.id = id;
            this.deleteExternalLinksListener = deleteExternalLinksListener;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                // The id ends the path; for example, id 3 makes it end in /3.
                ResponseData response  = NetworkUtils.sendHttpDelete("https://app.example/api/externallinks/" + id, forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body string.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    // A 204 returns whatever body ResponseData holds. If that body is null, the
                    // listener gets onError(null) instead of onSuccess.
                    case HttpURLConnection.HTTP_NO_CONTENT: {

                        return response.getResponse();
                    }
                    // A 401 and any unlisted code give null.
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Closes the dialog if it is showing, then dispatches.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    deleteExternalLinksListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    deleteExternalLinksListener.onError(null);
                } else {

                    deleteExternalLinksListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                deleteExternalLinksListener.onError(null);
            }
        }


    }

    // *************************add or update External Link **********************
    public static class AddExternalLinks extends AsyncTask<Void, Void, Object> {
        /**
         * POSTs a link and its description to the external links endpoint. One POST serves both
         * create and update, and the two bodies differ only by an id.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.AddExternalLinkListener addExternalLinkListener;
        private ExternalLinks externalLinks;
        /**
         * When true, the body also carries the link's id.
         */
        private boolean isUpdate;

        public AddExternalLinks(Context context, ExternalLinks externalLinks, boolean isUpdate, CustomListener.AddExternalLinkListener addExternalLinkListener, long forUserId) {
            this.addExternalLinkListener = addExternalLinkListener;
            this.context = context;
            this.isUpdate = isUpdate;
            this.externalLinks = externalLinks;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.sending_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // Gson quotes the link and description, the id is appended in its string form, and
                // the keys use single quotes. Example: id 7, link "a" and description "b" give
                // {'id':7, 'link':"a", 'description':"b"}; with isUpdate false the id part is left
                // out.
                ResponseData response  = NetworkUtils.sendHttpPost("https://app.example/api/externallinks", isUpdate ? "{'id':" +externalLinks.getId()+ ", 'link':" +gson.toJson(externalLinks.getLink())+ ", 'description':" +gson.toJson(externalLinks.getDescription())+ "}"  : "{'link':" +gson.toJson(externalLinks.getLink())+ ", 'description':" +gson.toJson(externalLinks.getDescription())+ "}", forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Closes the dialog if it is showing, then dispatches.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    addExternalLinkListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    addExternalLinkListener.onError(null);
                } else {

                    addExternalLinkListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                addExternalLinkListener.onError(null);
            }
        }
    }

    // ************CONTACT US MESSAGE ************************
    public static class ContactUsMessage extends AsyncTask<Void, Void, Object> {
        /**
         * Posts a contact-us message; this field, named profile, holds the ContactUs object. The
         * listener receives only success or a bare error.
         */
        private ContactUs profile;
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        private CustomListener.ContactUsListener contactUsListener;

        public ContactUsMessage(Context context, ContactUs profile, CustomListener.ContactUsListener contactUsListener, long forUserId) {
            this.profile = profile;
            this.contactUsListener = contactUsListener;
            this.context = context;
            this.forUserId = forUserId;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows the feedback-sending text.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.sending_feedback_please_wait));

        }

        protected Object doInBackground(Void... urls) {
            try {
                Gson gson = new Gson();
                // As in the profile tasks, the Gson output is re-parsed by org.json before
                // sending.
                ResponseData response  = NetworkUtils.sendHttpPost("https://app.example/api/contactus", new JSONObject(gson.toJson(profile)).toString() , forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return Boolean true; the reply body is not read.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        return true;
                    }
                    // A 500 or a 401 gives null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return null;
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    // Unlike the other tasks, any other status wraps the server's own body text in
                    // ErrorMessages, although onPostExecute does not pass that text on.
                    default:
                        return new ErrorMessages(response.getResponse());
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The dismiss sits in its own try, so a failure there still lets the listener be
            // called.
            try
            {
                progressDialog.dismiss();
            }catch (Exception e){}
            try {
                // ErrorMessages and null both give onError(). Any other result, which here is
                // always true, gives onSuccess(true).
                if (result instanceof ErrorMessages) {
                    contactUsListener.onError();
                } else if (result == null) {

                    contactUsListener.onError();
                } else {

                    contactUsListener.onSuccess(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                contactUsListener.onError();
            }
        }


    }

    // *************** VERSION UPGRADE TASK ****************

    public static class VersionUpgradeTask extends AsyncTask<Void, Void, Object> {

        /**
         * Asks the server whether the installed app version needs an upgrade and reports a
         * boolean, with every failure reported as false. TAG prefixes the logged reply.
         */
        private String upgradeResponse, TAG="USERTASK==";
        private Context context;
        private CustomListener.VersionUpgradeListener versionUpgradeListener;
        private long forUserId;

        public VersionUpgradeTask(Context context, CustomListener.VersionUpgradeListener versionUpgradeListener, long forUserId) {
            this.context = context;
            this.versionUpgradeListener = versionUpgradeListener;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... urls) {
            try {
                String versionName;
                // The version name comes from the installed package's PackageInfo. If that lookup
                // throws, the general catch returns null.
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        context.getPackageName(), 0);
                versionName = info.versionName;

                // Sends the version name to the version-check call, together with the user id
                // field.
                ResponseData response = NetworkUtils.sendHttpGetForVersonCheck("https://app.example/api/version", versionName, forUserId);
                switch (response.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK: {
                        try {
                            Logger.logger(TAG + response.getResponse());

                            // The reply is kept in the field as well as returned.
                            upgradeResponse = response.getResponse();

                            return upgradeResponse;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 and every status other than 200 give null, which onPostExecute reports
                    // as false.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures build the connection-check message, but onPostExecute turns
                // that into false as well.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Every outcome without a body reports false, so the listener only ever receives onSuccess
         * and never an error.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof ErrorMessages) {
                versionUpgradeListener.onSuccess(false);
            } else if (result == null) {
                versionUpgradeListener.onSuccess(false);
            } else {
                // Any body that contains the text true counts, wherever it appears: a body of
                // true, or one like {"x":true}, gives true, while a body of false gives false.
                if(result.toString().contains("true"))
                {
                    versionUpgradeListener.onSuccess(true);
                }else
                {
                    versionUpgradeListener.onSuccess(false);
                }
            }
        }
    }
    // ****************** Update user Location *************
    public static class UpdateUserLocationTask extends AsyncTask<Void, Void, ResponseData> {

        /**
         * PUTs a location string built by the caller to the user endpoint and reports the reply.
         * updatedLocation is sent as the body unchanged, so its format is set entirely by the
         * caller; TAG is used for logging.
         */
        private String updatedLocation, TAG="UpdateLocationTask";

        private CustomListener.ResponseListener locationUpdateListener;
        private long forUserId;
        public UpdateUserLocationTask(String updatedLocation, CustomListener.ResponseListener locationUpdateListener, long forUserId) {
            this.locationUpdateListener = locationUpdateListener;
            this.updatedLocation = updatedLocation;
            this.forUserId = forUserId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected ResponseData doInBackground(Void... urls) {
            try {
                // No Context is held, and the body goes out exactly as it was passed in.
                ResponseData userResponse = NetworkUtils.sendHttpPut("https://app.example/api/user", updatedLocation, forUserId);
                switch (userResponse.getResponseCode()) {
                    // 200, 201 and 204 all count as success, and the whole ResponseData is
                    // returned.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT: {

                        Logger.logger(TAG, TAG + "SC: OK");

                        return userResponse;
                    }
                    // A 500 and any unlisted code give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return null;
                    }
                    // On a 401 the user is flagged unauthorized in that user's preferences, but
                    // only if the app reports its token as migrated. Null is returned either way.
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        // Uses the application context from AppRennonor, because this task holds
                        // no Context of its own.
                        if(PreferenceManagerKt.INSTANCE.getHasMigratedToken(AppRennonor.getAppContext())) {
                            UserPreferenceManager.Companion.forUser(forUserId).setUnAuthorized(true);
                        }
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnsupportedEncodingException e) {
                // Both catches return null.
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Passes forUserId with both outcomes. An exception from the listener is only printed,
         * with no fallback call to onError.
         */
        protected void onPostExecute(ResponseData result) {
            super.onPostExecute(result);
            try {
                if (result == null) {
                    locationUpdateListener.onError(null, forUserId);
                } else {
                    locationUpdateListener.onSuccess(result.getResponse(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // *************** GET MEESSGAE VIEW *****************
    public static class GetMessgaeViewedList extends AsyncTask<Void, Void, Object> {
        /**
         * Loads the viewed-state list for one message id behind a loading dialog and passes on the
         * raw body.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        /**
         * Kept as a String and appended to the path unchanged.
         */
        private String messageId;
        private CustomListener.GetMessageViewListener getMessageViewedListener;

        public GetMessgaeViewedList(Context context, String messageId, CustomListener.GetMessageViewListener getMessageViewedListener, long forUserId) {
            this.context = context;
            this.messageId = messageId;
            this.getMessageViewedListener = getMessageViewedListener;
            this.forUserId = forUserId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
        }

        protected Object doInBackground(Void... urls) {
            try {

                // Example: messageId "88" makes the path end in /ChannelMessageState/88.
                ResponseData response = NetworkUtils.sendHttpGet("https://app.example/api/ChannelMessageState/" + messageId, forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {

                            return response.getResponse();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message; 401 and other codes give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }


        /**
         * Closes the dialog if it is showing, then dispatches; an exception from the listener ends
         * in onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    getMessageViewedListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    getMessageViewedListener.onError(null);
                } else {

                    getMessageViewedListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                getMessageViewedListener.onError(null);
            }
        }

        /**
         * Writes the data to School Diary/temp/applog.txt on external storage through write.
         */
        private void writeToFile(String data) {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "School Diary" + File.separator + "temp" + File.separator + "applog.txt";
            write(path, data);
        }

        /**
         * Overwrites the file; an IOException is only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }
    // ******************* SEND VIEW MESSAGE LIST ****************
    public static class SendViewMessageList extends AsyncTask<Void, Void, Object> {
        /**
         * Marks a batch of messages as read by posting their ids as a JSON array. No dialog is
         * shown.
         */
        private ProgressDialog progressDialog;
        private Context context;
        private long forUserId;
        /**
         * Each Long becomes one array element, in list order; for example, ids 5 and 9 are sent as
         * [5,9].
         */
        private ArrayList<Long> messageIdArray;
        private CustomListener.SendViewMessageListener sendViewMessageListener;

        public SendViewMessageList(Context context, ArrayList<Long> messageIdArray, CustomListener.SendViewMessageListener sendViewMessageListener, long forUserId) {
            this.context = context;
            this.messageIdArray = messageIdArray;
            this.sendViewMessageListener = sendViewMessageListener;
            this.forUserId = forUserId;
        }

        /**
         * progressDialog is never assigned, so the check in onPostExecute always finds it null.
         */
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... urls) {
            try {

                // org.json's JSONArray turns the list into a bare array of numbers, and an empty
                // list sends [].
                ResponseData response = NetworkUtils.sendHttpPost("https://app.example/api/ChannelMessageState/MarkAsRead", new JSONArray(messageIdArray).toString(), forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {

                            return response.getResponse();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500 gives the server-error message.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    // A 204 returns whatever body ResponseData holds; a null body there ends in
                    // onError(null).
                    case HttpURLConnection.HTTP_NO_CONTENT: {

                        return response.getResponse();
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures map to the connection-check text.
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }


        /**
         * Dispatches by type; an exception from the listener ends in onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result instanceof ErrorMessages) {
                    sendViewMessageListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    sendViewMessageListener.onError(null);
                } else {

                    sendViewMessageListener.onSuccess(result.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendViewMessageListener.onError(null);
            }
        }

        /**
         * Writes the data to School Diary/temp/applog.txt on external storage through write.
         */
        private void writeToFile(String data) {
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "School Diary" + File.separator + "temp" + File.separator + "applog.txt";
            write(path, data);
        }

        /**
         * Overwrites the file; an IOException is only logged.
         */
        public void write(String first, String second) {

            try {

                File file = new File(first);

                Writer output;

                output = new BufferedWriter(new FileWriter(file));
                String lines = second;


                output.write(lines);

                output.close();

            } catch (IOException e) {
                Log.w("eztt", e.getMessage(), e);
            }
        }
    }

    // ******************** delete Message from sever *****************
    public static class DeleteMessageFromSever extends AsyncTask<Void, Void, Object> {
        /**
         * Deletes a message thread by id and reports the body together with forUserId. The dialog
         * is created only while the caller's Context is still alive.
         */
        private ProgressDialog progressDialog;
        /**
         * Held weakly, so the task does not keep the caller's Context reachable while the request
         * runs.
         */
        private WeakReference<Context> contextRef;
        private long forUserId;
        private long id;
        CustomListener.StringListener deleteMessageListener;

        public DeleteMessageFromSever(WeakReference<Context> contextRef, long id, CustomListener.StringListener deleteMessageListener, long forUserId) {
            this.forUserId = forUserId;
            this.id = id;
            this.deleteMessageListener = deleteMessageListener;
            this.contextRef = contextRef;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // If the Context has already been collected, no dialog is made and progressDialog
            // stays null, which onPostExecute checks for.
            Context context = contextRef.get();
            if (context != null) {
                // The text comes from the application context, so only the dialog itself needs the
                // caller's Context.
                progressDialog = ProgressDialog.show(context, "", AppRennonor.getAppContext().getResources().getString(R.string.loading_please_wait));
            }

        }

        protected Object doInBackground(Void... urls) {
            try {
                // The id goes in a query parameter; for example, id 12 gives ?id=12.
                ResponseData response  = NetworkUtils.sendHttpDelete("https://app.example/api/thread?id=" + id, forUserId);
                switch (response.getResponseCode()) {
                    // 200 and 201 return the body.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            String responseData = response.getResponse();

                            return responseData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // Uses the application context, so building this message does not depend on
                    // the weak reference still holding a Context.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {

                        return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                    }
                    // A 204 returns whatever body ResponseData holds.
                    case HttpURLConnection.HTTP_NO_CONTENT: {

                        return response.getResponse();
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnknownHostException e) {
                // Network failures build the connection-check text from the application context.
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            } catch (ConnectException e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * Dispatches by type, and onSuccess also receives forUserId; an exception from the
         * listener ends in onError(null).
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (result instanceof ErrorMessages) {
                    deleteMessageListener.onError(((ErrorMessages) result).getMessage());
                } else if (result == null) {

                    deleteMessageListener.onError(null);
                } else {

                    deleteMessageListener.onSuccess(result.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                deleteMessageListener.onError(null);
            }
        }


    }
    // Returns fees creadentials from sever
    public static class GetFeesCreadentials extends AsyncTask<Void, Void, Object> {

        /**
         * Fetches the payment gateway configuration, without a dialog, and passes it on parsed as
         * FeesConfigData.
         */
        private CustomListener.FeesConfigDataListener feesConfigDataListener;
        private Context context;
        private long forUserId;

        public GetFeesCreadentials(Context context, CustomListener.FeesConfigDataListener feesConfigDataListener, long forUserId) {
            this.context = context;
            this.feesConfigDataListener = feesConfigDataListener;
            this.forUserId = forUserId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... urls) {
            try {
                ResponseData response = NetworkUtils.sendHttpGet("https://app.example/api/paymentgateway/citrusappconfig", forUserId);
                switch (response.getResponseCode()) {
                    // Both 200 and 201 are parsed.
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED: {
                        try {
                            Gson gson = new Gson();

                            // org.json first checks that the body is a JSON object, then Gson maps
                            // it. A failure in either step prints the trace and returns null.
                            FeesConfigData feesConfigData = gson.fromJson(new JSONObject(response.getResponse()).toString(), FeesConfigData.class);

                            return feesConfigData;
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        return null;
                    }
                    // A 500, a 401 and any unlisted code give null.
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                        return null;
                    }
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        return null;
                    }
                    default:
                        return null;
                }
            } catch (UnsupportedEncodingException e) {
                // Both catches return null.
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null result stands for any failure above and is reported through onError with an empty
         * message.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            try {
                if (result == null) {
                    feesConfigDataListener.onError("");
                } else {

                    // The only non-null result is a FeesConfigData. An exception from onSuccess is
                    // caught and followed by onError.
                    feesConfigDataListener.onSuccess((FeesConfigData) result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                feesConfigDataListener.onError("");
            }
        }
    }
}
