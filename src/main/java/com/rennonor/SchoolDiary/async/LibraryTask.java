/*
 * Sends library requests to the school server off the main thread through seven AsyncTask
 * subclasses and hands each outcome to a CustomListener.StringListener. Every task follows the
 * same path: the constructor stores the listener and ids, doInBackground builds a URL (and, for
 * reserve and unreserve, a JSON body), sends it through NetworkUtils with forUserId, and maps the
 * status code to the response body, to an ErrorMessages holding resource text, or to null.
 * onPostExecute then turns that Object into onSuccess with the body text and forUserId, or into
 * onError with a message or null. No state is shared between tasks; each instance carries its own
 * fields and, as with any AsyncTask, can be executed only once.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

/**
 * Holds no state or methods of its own; the nested classes are static, so they are created as
 * LibraryTask.GetBookInfoTask and so on without an outer instance.
 */
public class LibraryTask {
    /**
     * Fetches one book by id with a GET; the result type is Object so doInBackground can return
     * either the response body or an ErrorMessages, which onPostExecute tells apart with
     * instanceof.
     */
    public static class GetBookInfoTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        /**
         * Passed to NetworkUtils with the request and handed back unchanged in onSuccess, so the
         * listener can tell which user the answer belongs to.
         */
        private long forUserId;
        private long bookId;

        /**
         * Only stores the arguments; nothing is sent until execute() is called.
         */
        public GetBookInfoTask(Context context, CustomListener.StringListener stringListener, long bookId, long forUserId) {
            this.forUserId = forUserId;
            this.stringListener = stringListener;
            this.bookId = bookId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            ResponseData responseData;
            // bookId goes into the path as a decimal number, e.g. bookId 42 gives
            // .../Books/42/info; it is not checked for being positive.
            String url = "https://school.example/api/library/Books/" + bookId + "/info";
            try {
                // Runs on the AsyncTask worker thread, so the blocking call does not stall the UI;
                // any exception from it or from reading the status below lands in the catch.
                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                int responseCode = responseData.getResponseCode();
                // Only 200, 201 and 204 count as success and the body is returned as is; if
                // getResponse() gives null here, the task ends in onError(null) just like an
                // unexpected status.
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    return responseData.getResponse();
                } else if (responseCode == 500) {
                    // A 500 is turned into an ErrorMessages carrying the server-error text from
                    // the app resources, so the listener gets a readable message instead of a
                    // code.
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    // Any other status, such as 401 or 404, yields null, which onPostExecute
                    // reports as onError(null) with no message, so listeners must accept a null
                    // error text.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Catching Exception broadly means a timeout or any runtime failure inside the try
                // surfaces as the same network-connection text.
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                // Runs on the main thread after doInBackground. ErrorMessages is checked first and
                // null second, so neither an error object nor a missing body can reach onSuccess,
                // where toString() would otherwise be called on it.
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(data.toString(), forUserId);
                }
            } catch (Exception e) {
                // Exceptions thrown by the listener callbacks are printed and swallowed here, so a
                // failing callback does not propagate out of onPostExecute.
                e.printStackTrace();
            }

        }
    }
    /**
     * Runs a paged text search of the catalogue; the caller supplies the page number, so loading
     * more results means creating and executing a new task with the next pageCount.
     */
    public static class GetSearchBookTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private String searchText;
        private long forUserId;
        private int pageCount;


        public GetSearchBookTask(CustomListener.StringListener stringListener, String searchText,int pageCount, long forUserId) {
            this.forUserId = forUserId;
            this.stringListener = stringListener;
            this.searchText = searchText;
            this.pageCount = pageCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            ResponseData responseData;
            // The search text is encoded and the page appended as given, e.g. searchText "math a"
            // and pageCount 2 give ?SearchString=math%20a&page=2.
            String url = "https://school.example/api/library/Books?SearchString=" + Uri.encode(searchText)+"&page="+pageCount;
            try {
                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                // The URL is logged only after the request returns, so a request that throws is
                // never logged.
                Logger.logger("SearchBook Url = "+url);
                int responseCode = responseData.getResponseCode();
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    // A successful search body is passed on unparsed; the listener receives it
                    // through toString() in onPostExecute.
                    return responseData.getResponse();
                } else if (responseCode == 500) {
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(data.toString(), forUserId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reserves a book through a POST whose JSON body depends on the role stored for forUserId.
     */
    public static class ReserveBookTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private long bookId;
        private long forUserId;
        /**
         * Only sent in the body when the stored role is user; for other roles it is kept but not
         * used.
         */
        private long reserverId;


        public ReserveBookTask(CustomListener.StringListener stringListener, long bookId, long reserverId, long forUserId) {
            this.stringListener = stringListener;
            this.forUserId = forUserId;
            this.bookId = bookId;
            this.reserverId = reserverId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            String data;
            ResponseData responseData;
            String url = "https://school.example/api/library/Books/reserve";
            try {
                JsonObject bodyObject = new JsonObject();
                // Reads the role from the preferences of forUserId, so the body follows the
                // account the request is made for.
                UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(forUserId);
                // The comparison ignores case, so "User" and "USER" match; for role User, bookId
                // 12 and reserverId 7 the body is {"bookId":12,"reserverId":7}, while any other
                // role sends only {"bookId":12}. If getUserRole() returns null, this call throws
                // and the catch reports a network problem.
                if (preferenceManager.getUserRole().equalsIgnoreCase("user")) {
                    bodyObject.addProperty("bookId", bookId);
                    bodyObject.addProperty("reserverId", reserverId);
                } else {
                    bodyObject.addProperty("bookId", bookId);
                }
                // Gson writes compact JSON, and the string is built before the request so that the
                // body does not change during the send.
                data = bodyObject.toString();

                responseData = NetworkUtils.sendHttpPost(url, data, forUserId);
                Logger.logger("ReserveBook Url = "+url);
                int responseCode = responseData.getResponseCode();
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    return responseData.getResponse();
                } else if (responseCode == 408) {
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                } else if (responseCode == 500) {
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures while building the body, reading preferences or sending all end here
                // with the same network-connection text.
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));

            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    stringListener.onError(null);
                } else {
                    // The caller receives the raw response text together with forUserId; parsing
                    // any reservation result is left to the listener.
                    stringListener.onSuccess(data.toString(), forUserId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Releases a reservation by posting only the book id; unlike ReserveBookTask it sends no
     * reserver and does not read the role.
     */
    public static class UnReserveBookTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private long bookId;
        private long forUserId;


        public UnReserveBookTask(CustomListener.StringListener stringListener, long bookId, long forUserId) {
            this.stringListener = stringListener;
            this.forUserId = forUserId;
            this.bookId = bookId;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            String data;
            ResponseData responseData;
            String url = "https://school.example/api/library/Books/unreserve";
            try {
                JsonObject bodyObject = new JsonObject();
                // Gson writes the long as a JSON number, e.g. bookId 12 becomes {"bookId":12}.
                bodyObject.addProperty("bookId", bookId);
                data = bodyObject.toString();
                responseData = NetworkUtils.sendHttpPost(url, data, forUserId);
                int responseCode = responseData.getResponseCode();

                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    return responseData.getResponse();
                } else if (responseCode == 408) {
                    // Same 408 handling as ReserveBookTask, so both POST tasks report timeouts the
                    // same way.
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
                } else if (responseCode == 500) {
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));

            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    // A status outside the handled ones reaches the listener as onError(null), so
                    // the UI has to supply its own fallback text.
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(data.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads one page of the library log; the caller tracks which page to ask for next.
     */
    public static class GetBookHistoryTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private int pageCount;
        private long forUserId;

        public GetBookHistoryTask(CustomListener.StringListener stringListener, int pageCount, long forUserId) {
            this.forUserId = forUserId;
            this.stringListener = stringListener;
            this.pageCount = pageCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            ResponseData responseData;
            // pageCount goes unencoded into the query, e.g. 3 gives logs?page=3; zero or negative
            // values are sent as they are.
            String url = "https://school.example/api/library/logs?page=" + pageCount;
            try {
                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                int responseCode = responseData.getResponseCode();
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    return responseData.getResponse();
                } else if (responseCode == 500) {
                    // Only 500 is singled out here; a 408 on this GET falls through to null,
                    // unlike in the POST tasks.
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    stringListener.onError(null);
                } else {
                    // On success the log page is passed on as text together with forUserId for the
                    // listener to parse.
                    stringListener.onSuccess(data.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests the copies list with the fixed flags issuedonly=true and mylibrary=true; nothing
     * but forUserId varies between calls, so there is no paging.
     */
    public static class GetIssuedBooksTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private long forUserId;

        public GetIssuedBooksTask(CustomListener.StringListener stringListener, long forUserId) {
            this.forUserId = forUserId;
            this.stringListener = stringListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            ResponseData responseData;
            String url = "https://school.example/api/library/copies?issuedonly=true&mylibrary=true";
            try {
                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                int responseCode = responseData.getResponseCode();
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    // The whole list arrives in one response, so the listener gets every item in a
                    // single onSuccess call.
                    return responseData.getResponse();
                } else if (responseCode == 500) {
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    // A null here also covers a success status whose body came back null from
                    // getResponse().
                    stringListener.onError(null);
                } else {
                    stringListener.onSuccess(data.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as GetIssuedBooksTask, but against the books endpoint with the fixed flags
     * reservedonly=true and mylibrary=true.
     */
    public static class GetReservedBooksTask extends AsyncTask<Void, Void, Object> {
        private CustomListener.StringListener stringListener;
        private long forUserId;

        public GetReservedBooksTask(CustomListener.StringListener stringListener, long forUserId) {
            this.forUserId = forUserId;
            this.stringListener = stringListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... voids) {
            ResponseData responseData;
            String url = "https://school.example/api/library/books?reservedonly=true&mylibrary=true";
            try {
                responseData = NetworkUtils.sendHttpGet(url, forUserId);
                int responseCode = responseData.getResponseCode();
                if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                    return responseData.getResponse();
                } else if (responseCode == 500) {
                    // Server errors are reported with the shared server-error text, the same as in
                    // every other task here.
                    return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.error_occured_At_server_please_try_again));
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ErrorMessages(AppRennonor.getAppContext().getResources().getString(R.string.please_check_network_connection));
            }
        }

        @Override
        protected void onPostExecute(Object data) {
            super.onPostExecute(data);
            try {
                if (data instanceof ErrorMessages) {
                    stringListener.onError(((ErrorMessages) data).getMessage());
                } else if (data == null) {
                    stringListener.onError(null);
                } else {
                    // The body is passed on as text; parsing it is left to the listener, which
                    // also gets forUserId to route the result.
                    stringListener.onSuccess(data.toString(), forUserId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
