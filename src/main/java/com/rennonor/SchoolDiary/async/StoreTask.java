/*
 * Groups the store, cart, checkout, order and payment-setup network calls as AsyncTask subclasses,
 * each of which sends one HTTP GET or POST through NetworkUtils on a background thread and then
 * reports to a listener on the UI thread. In every task, doInBackground turns the status code into
 * a plain result object, and onPostExecute picks the callback from that object's type. Most tasks
 * use the same convention: a String body means success, an ErrorMessages holds localized text for
 * 401 or 500, and null stands for any other status or a thrown exception. GetStorCreadentials
 * differs because it parses the body into FeesConfigData and reports every failure with an empty
 * message. The tasks share only the static status constants, and since an AsyncTask instance can
 * be executed only once, each request needs a new task object.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.CartAdd;
import com.rennonor.SchoolDiary.pojo.CartCheckOut;
import com.rennonor.SchoolDiary.pojo.FeesConfigData;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutVerifyRequest;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class StoreTask {

    // HTTP status codes handled outside the switch statements
    private static final int Created_NO_Content = 204;
    /**
     * Most tasks turn a 401 into the unauthorized_access string, but GetStorCreadentials returns
     * null for it instead.
     */
    private static final int UnAuthorized = 401;
    /**
     * Only the cart checkout, zero-cost checkout and cart listing tasks test for 403, and they
     * hand its body to onSuccess as if it were a normal response; every other task lets 403 fall
     * into the switch default and report null.
     */
    private static final int Forbidden = 403;
    /**
     * Turned into the server-error string wrapped in ErrorMessages, except in GetStorCreadentials,
     * where it becomes null like every other failure.
     */
    private static final int Server_Error = 500;

    /**
     * Loads the payment gateway configuration and delivers it as a parsed FeesConfigData object
     * rather than a raw string, so unlike the other tasks its success path depends on the body
     * deserializing cleanly.
     */
    public static class GetStorCreadentials extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.FeesConfigDataListener storePayCreadentialListener;
        private long forUserId;
        public GetStorCreadentials(Context context, CustomListener.FeesConfigDataListener storePayCreadentialListener, long forUserId) {
            this.context = context;
            this.storePayCreadentialListener = storePayCreadentialListener;
            this.forUserId = forUserId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Runs on the worker thread; any exception from the request, the JSON parse or
                // Gson is caught below and ends up as a null result.
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/paymentgateway/citrusappconfig", forUserId);
                int responseCode = responseData.getResponseCode();

                // 401 and 500 both give null, so the listener cannot tell them apart from a
                // network failure or a parse error, since all of these reach onError("").
                if (UnAuthorized == responseCode) {
                    return null;
                } else if (Server_Error == responseCode) {
                    return null;
                } else {
                    // Only 200 and 201 are parsed; 204 is not tested in this task, so it reaches
                    // default and counts as a failure.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            String feesConfigResponseData = responseData.getResponse();
                            // Parsing into a JSONObject first makes malformed JSON throw a
                            // JSONException, which the generic catch turns into null; the object
                            // is then printed back to a string for Gson, and the local named
                            // studentAttendance actually holds FeesConfigData.
                            JSONObject feesConfigJsonObject = new JSONObject(feesConfigResponseData);
                            Gson gson = new Gson();
                            FeesConfigData studentAttendance = gson.fromJson(feesConfigJsonObject.toString(), FeesConfigData.class);
                            return studentAttendance;

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                // Every failure path in doInBackground ends as null, so the only error the
                // listener ever gets from this task is an empty string.
                if (object == null) {
                    storePayCreadentialListener.onError("");
                } else {
                    // The cast holds because doInBackground returns only a FeesConfigData instance
                    // or null.
                    storePayCreadentialListener.onSuccess((FeesConfigData) object);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                storePayCreadentialListener.onError("");

            }
        }
    }
    /**
     * Fetches the store category list and passes the response body on unchanged as a string;
     * nothing is parsed here.
     */
    public static class GetAllCategoryTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long forUserId;
        public GetAllCategoryTask(Context context, CustomListener.StringListener stringListener, long forUserId) {
            this.context = context;
            this.stringListener = stringListener;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/categories/", forUserId);

                int responseCode = responseData.getResponseCode();
                // A 204 hands back whatever getResponse holds; if that is null, onPostExecute
                // takes its null branch and reports onError(null) instead of success.
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    // The message is resolved from string resources on the worker thread and
                    // wrapped in ErrorMessages, so onPostExecute can tell it apart from a
                    // successful String body.
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        // Any other status, such as 400 or 404, becomes null, and the listener
                        // then receives onError(null) with no message.
                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                // The order of checks matters. ErrorMessages is tested before null, and everything
                // else is treated as success, which for this task means a String body.
                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    // A null message means an unmapped status or an exception, so listeners must
                    // accept null in onError.
                    stringListener.onError(null);
                } else {
                    // The object is a String, so toString returns it unchanged. forUserId is
                    // passed back so the caller can match the response to the user it was
                    // requested for.
                    stringListener.onSuccess(object.toString(), forUserId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Fetches one vendor's details for a child and reports through a ResponseListener, whose error
     * callback also carries forUserId.
     */
    public static class GetStoreTypeTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.ResponseListener stringListener;
        private long forUserId;
        private long childId;
        private long vendorId;
        /**
         * The constructor takes childId before forUserId and vendorId last, so callers must pass
         * these three longs in exactly this order, because swapping them compiles without error
         * but builds the wrong request.
         */
        public GetStoreTypeTask(Context context, CustomListener.ResponseListener stringListener, long childId, long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.childId= childId;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Example: with vendorId 7 and childId 12, the path ends in vendors/7?childId=12.
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/Store/vendors/"+
                                vendorId+"?childId=" + childId, forUserId);

                int responseCode = responseData.getResponseCode();
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {


                if (object instanceof ErrorMessages) {
                    // Unlike StringListener, this listener's onError receives forUserId on both
                    // error branches.
                    stringListener.onError(((ErrorMessages) object).getMessage(), forUserId);
                } else if (object == null) {
                    stringListener.onError(null,forUserId);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }


    /**
     * Fetches the products of one category for a child and vendor, and shows a blocking progress
     * dialog for the length of the request.
     */
    public static class GetAllProductsTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long childId;
        private long forUserId;
        private long categoryId;
        private long vendorId;
        /**
         * Created in onPreExecute and dismissed in onPostExecute or in the catch blocks, so it is
         * null until the task has started.
         */
        private ProgressDialog progressDialog;


        /**
         * The parameter order is childId, categoryId, forUserId, vendorId, which differs from the
         * field order above; all four are longs, so a swapped argument is not caught by the
         * compiler.
         */
        public GetAllProductsTask(Context context, CustomListener.StringListener stringListener, long childId, long categoryId, long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.childId = childId;
            this.categoryId = categoryId;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show needs a context that can display a window, such as an Activity,
            // and it runs here on the UI thread before doInBackground starts.
            progressDialog = ProgressDialog.show(context, "",
                    context.getResources().getString(R.string.loading_please_wait));

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/categories/" +
                                categoryId + "/products?childId=" + childId + "&vendorId=" + vendorId, forUserId);

                int responseCode = responseData.getResponseCode();
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {
                // The dialog is dismissed before any callback, so it closes even if the listener
                // throws. The isShowing check skips a second dismiss when a catch block has
                // already closed it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Fetches the kit product list for a child and vendor; the status mapping and callbacks are
     * the same as in GetAllCategoryTask.
     */
    public static class GetAllKitProductsTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long childId;
        private long forUserId;
        private long vendorId;


        public GetAllKitProductsTask(Context context, CustomListener.StringListener stringListener, long childId, long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.childId = childId;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/kit" +
                                "?childId=" + childId + "&vendorId=" + vendorId, forUserId);
                int responseCode = responseData.getResponseCode();

                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {


                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }


            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Posts the cart checkout payload as JSON for one vendor and hands the response text to the
     * listener.
     */
    public static class checkOutCartCheckTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CartCheckOut cartCheckOut;
        private CustomListener.StringListener stringListener;
        private long forUserId;
        private long vendorId;

        public checkOutCartCheckTask(Context context, CustomListener.StringListener stringListener, CartCheckOut cartCheckOut,  long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.cartCheckOut= cartCheckOut;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                Gson gson = new Gson();
                // Gson serializes cartCheckOut into the request body, and a null cartCheckOut
                // becomes the literal JSON null. vendorId travels in the query string, not in the
                // body.
                ResponseData responseData =
                        NetworkUtils.sendHttpPost("https://app.example/api/store/cart/checkout" + "?vendorId=" + vendorId,
                                gson.toJson(cartCheckOut), forUserId);
                int responseCode = responseData.getResponseCode();

                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (Forbidden == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Posts a ZeroCostProductCheckoutVerifyRequest to the zero-cost checkout endpoint, using the
     * same status handling as checkOutCartCheckTask, including passing 403 through.
     */
    public static class DynamicFieldsCheckOutTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private ZeroCostProductCheckoutVerifyRequest cartCheckOut;
        private CustomListener.StringListener stringListener;
        private long forUserId;
        private long vendorId;

        public DynamicFieldsCheckOutTask(Context context, CustomListener.StringListener stringListener, ZeroCostProductCheckoutVerifyRequest cartCheckOut,  long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.cartCheckOut= cartCheckOut;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                Gson gson = new Gson();
                // The field is named cartCheckOut but holds the zero-cost request, and Gson
                // serializes it the same way as the cart payload.
                ResponseData responseData =
                        NetworkUtils.sendHttpPost("https://app.example/api/store/zerocost/checkout" + "?vendorId=" + vendorId,
                                gson.toJson(cartCheckOut), forUserId);
                int responseCode = responseData.getResponseCode();

                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (Forbidden == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Fetches the current cart for a child and vendor and returns the raw body to the listener.
     */
    public static class GetAllCartProductTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long childId;
        private long forUserId;
        private long vendorId;


        public GetAllCartProductTask(Context context, CustomListener.StringListener stringListener, long childId, long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.childId = childId;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/cart" +
                                "?childId=" + childId + "&vendorId=" + vendorId, forUserId);

                int responseCode = responseData.getResponseCode();
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (Forbidden == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the order history for a child; nothing is filtered by vendor, and the status mapping
     * matches GetAllCategoryTask.
     */
    public static class GetAllMyOrdersTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long childId;
        private long forUserId;


        public GetAllMyOrdersTask(Context context, CustomListener.StringListener stringListener, long childId, long forUserId) {
            this.context = context;
            this.stringListener = stringListener;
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
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/myorders/" +
                                "?childId=" + childId, forUserId);
                int responseCode = responseData.getResponseCode();

                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Posts a list of CartAdd entries to modify the cart for one vendor and returns the response
     * body.
     */
    public static class AddProductToCartTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private List<CartAdd> cartAddList;
        private CustomListener.StringListener stringListener;
        private long forUserId;
        private long vendorId;

        public AddProductToCartTask(Context context, CustomListener.StringListener stringListener, List<CartAdd> cartAddList,  long forUserId, long vendorId) {
            this.context = context;
            this.stringListener = stringListener;
            this.cartAddList= cartAddList;
            this.forUserId = forUserId;
            this.vendorId = vendorId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                Gson gson = new Gson();
                ResponseData responseData =
                        NetworkUtils.sendHttpPost("https://app.example/api/store/cart/modify"+"?vendorId="+vendorId,
                                gson.toJson(cartAddList), forUserId);

                int responseCode = responseData.getResponseCode();
                // 403 gets no special handling here and reaches the switch default, so a refused
                // change is reported as onError(null).
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }


            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

    /**
     * Fetches the delivery challans of a single order, addressed by orderId in the path rather
     * than by child or vendor.
     */
    public static class GetAllDeliveryChallansTask extends AsyncTask<Void, Void, Object> {
        private Context context;
        private CustomListener.StringListener stringListener;
        private long orderId;
        private long forUserId;
        public GetAllDeliveryChallansTask(Context context, CustomListener.StringListener stringListener, long orderId, long forUserId) {
            this.context = context;
            this.stringListener = stringListener;
            this.orderId = orderId;
            this.forUserId = forUserId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Object doInBackground(Void... params) {
            try {
                ResponseData responseData =
                        NetworkUtils.sendHttpGet("https://app.example/api/store/myorders/" +orderId+"/deliverychallans", forUserId);

                int responseCode = responseData.getResponseCode();
                if (Created_NO_Content == responseCode) {
                    return responseData.getResponse();
                } else if (UnAuthorized == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.unauthorized_access));
                } else if (Server_Error == responseCode) {
                    return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            return responseData.getResponse();

                        default:
                            return null;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            try {

                // Callbacks follow the same three-way dispatch as the other StringListener tasks:
                // an ErrorMessages gives its text, null gives onError(null), and anything else is
                // passed on as a string.
                if (object instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) object).getMessage());
                } else if (object == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(object.toString(), forUserId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
        }
    }

}
