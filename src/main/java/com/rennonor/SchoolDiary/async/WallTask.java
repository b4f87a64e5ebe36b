/*
 * Runs the HTTP calls behind the wall, thread and message screens as static nested AsyncTask
 * subclasses, each doing one request through NetworkUtils on a background thread and passing the
 * outcome to a CustomListener callback on the UI thread. Each task follows the same path: the
 * constructor stores ids and the listener, onPreExecute may show a ProgressDialog, doInBackground
 * builds the URL, sends a GET or POST and maps the status code to a result, and onPostExecute
 * dismisses any dialog and picks onSuccess or onError by the result's type. An ErrorMessages
 * result carries a user-facing message, null stands for any other failure, and anything else is
 * success. The two wall-list tasks also read and write paging date-times in the per-user
 * UserPreferenceManager, so each call depends on what earlier responses stored.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ChatMessage;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.ErrorMessages;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class WallTask {

	/**
	 * Selects which query parameter the wall list tasks add. OLDER_THAN pages back from the id
	 * passed to execute, and NEWER_THAN asks for items after a stored date-time. FIRST_TIME
	 * matches neither paging branch, so only the limit rule can add a parameter.
	 */
	public enum WallLoadingType {

		FIRST_TIME, OLDER_THAN, NEWER_THAN

	}

	/**
	 * Async task for fetching myWall details
	 * 
	 * 
	 */
	public static class MyWallTask extends AsyncTask<Long, Void, Object> {
		private String TAG = "MyWallTask";
		/**
		 * Held strongly for the task's lifetime and used from both threads: for the dialog, the
		 * preference manager and the error strings built in doInBackground.
		 */
		private Context context;

		private ProgressDialog progressDialog;
		private boolean showProgressDialog;
		private CustomListener.MyWallListener myWallListener;
		/**
		 * Paging cursors filled from the response body in doInBackground and handed to onSuccess
		 * in onPostExecute. AsyncTask makes fields written in the background visible to
		 * onPostExecute. Both stay 0 when the body omits them.
		 */
		private long olderThanId;
		private long newerThanId;
		private WallLoadingType type;
		/**
		 * Only consulted when no paging parameter applies, and only when it is above 10; a value
		 * of 10 or less sends no limit parameter at all.
		 */
		private int limit;
		/**
		 * Passed to NetworkUtils with every request and used to pick the per-user preference
		 * store.
		 */
		private long forUserId;

		/**
		 * Constractor of MyWallTask
		 * 
		 * @param context
		 * @param myWallListener
		 * @param showProgressDialog
		 */
		public MyWallTask(Context context, CustomListener.MyWallListener myWallListener, boolean showProgressDialog,
				WallLoadingType type, int limit, long forUserId) {
			this.context = context;
			this.myWallListener = myWallListener;
			this.showProgressDialog = showProgressDialog;
			this.type = type;
			this.limit = limit;
			this.forUserId = forUserId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is optional, so progressDialog may stay null; onPostExecute checks for
			// that before dismissing.
			if (showProgressDialog) {
				progressDialog = ProgressDialog.show(context, "", context.getResources()
						.getString(R.string.loading_please_wait));

			}
		}

		@Override
		protected Object doInBackground(Long... lastItemId) {
			try {

				String url = "https://backend.example/api/wall";
				// Only the first vararg is read. Calling execute with no argument throws here,
				// which the generic catch turns into a null result and onError(null).
				long threadId = lastItemId[0];
				// Per-user store that holds the newer-than and older-than date-times shared
				// between successive runs of this task.
				UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(forUserId, context);
				// Exactly one parameter is appended at most. For example, threadId 512 with
				// OLDER_THAN gives ?olderThan=512. With threadId 0 both paging branches are
				// skipped, so a limit of 20 gives ?limit=20 and a limit of 10 leaves the bare URL.
				if (threadId != 0 && type == WallLoadingType.OLDER_THAN) {

					url = url + "?olderThan=" + threadId;

				} else if (threadId != 0 && type == WallLoadingType.NEWER_THAN
						&& preferenceManager.getNewerThanDateTime() != null) {
					// NEWER_THAN pages by the date-time an earlier response stored, not by
					// threadId, which only has to be non-zero. If nothing has been stored yet this
					// branch is skipped and the limit rule decides instead.
					url = url + "?newerThanDateTime=" + preferenceManager.getNewerThanDateTime();
				} else if (limit > 10) {
					url = url + "?limit=" + limit;
				}

				// Starts empty, so a 204 or a body without wallResponses still gives a success
				// with no items rather than an error.
				ArrayList<Wall> wallDetails = new ArrayList<Wall>();
				ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);
				// Status codes that are not listed, such as 404, leave the switch and reach the
				// final return null, which the listener sees as onError(null).
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					if (data.getResponse() != null) {
						// A body that is not a JSON object throws JSONException here; it falls
						// into the generic catch, and the task returns null.
						JSONObject jsonObject = new JSONObject(data.getResponse());

						if (jsonObject.has("wallResponses")) {
							Gson gson = new Gson();
							Wall wall = null;
							JSONArray ja = jsonObject.getJSONArray("wallResponses");
							// Each array element is turned back into text and mapped onto a Wall
							// by Gson, and the list keeps the server's order.
							for (int i = 0; i < ja.length(); i++) {

								wall = gson.fromJson(ja.getJSONObject(i).toString(), Wall.class);
								wallDetails.add(wall);
							}
						}
						if (jsonObject.has("olderThanId")) {
							olderThanId = jsonObject.getLong("olderThanId");
						} else {
							// A missing olderThanId is only logged; the field keeps its previous
							// value, 0 on a fresh task.
							Log.e("tes", "No olderthan id");
						}
						if (jsonObject.has("newerThanId")) {
							newerThanId = jsonObject.getLong("newerThanId");
						}
						// Storing requestDateTime is what lets the next NEWER_THAN run ask only
						// for items after this request.
						if (jsonObject.has("requestDateTime")) {
							preferenceManager.setNewerThanDateTime(jsonObject.getString("requestDateTime"));
						}
						if (jsonObject.has("olderThanDateTime")) {
							// Saved in the per-user preferences next to the newer-than value. This
							// task's URL building only reads the newer-than value back.
							preferenceManager.setOlderThanDateTime(jsonObject.getString("olderThanDateTime"));
						}
					}
					// A 200 or 201 with a null body skips parsing and still returns the empty list
					// as a success.
					return wallDetails;
				case HttpURLConnection.HTTP_NO_CONTENT:
					return wallDetails;
				// The user is flagged unauthorized only when the token migration flag is set.
				// Either way the break falls through to return null, so the listener gets
				// onError(null).
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (PreferenceManagerKt.INSTANCE.getHasMigratedToken(AppRennonor.getAppContext())) {
						preferenceManager.setUnAuthorized(true);
					}
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					// A 500 gives a fixed server-error message instead of the response body.
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (UnknownHostException e) {
				// Four connection failures (unknown host, socket timeout, refused connection,
				// connect timeout) all map to the same network message. Any other exception,
				// including JSON errors, only prints and ends in return null.
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (ConnectException e) {
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				// Covers the case where showProgressDialog was false and no dialog exists.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The unchecked ArrayList cast holds because doInBackground's only results that
				// are neither null nor ErrorMessages are the wallDetails list.
				if (result instanceof ErrorMessages) {
					myWallListener.onError(((ErrorMessages) result).getMessage());
				} else if (result == null) {
					myWallListener.onError(null);
				} else {
					myWallListener.onSuccess((ArrayList<Wall>) result, olderThanId, newerThanId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Also catches exceptions thrown from inside the listener callbacks, so
				// onError(null) can follow a call to onSuccess that failed partway.
				myWallListener.onError(null);
			}
		}
	}

	/**
	 * Same flow as MyWallTask, but for the replies under one channel message. The Context is
	 * reached through a WeakReference, and the newer-than date-time is stored per
	 * channelMessageId.
	 */
	public static class MyWallRepliesTask extends AsyncTask<Long, Void, Object> {
		private String TAG = "MyWallTask";
		/**
		 * Read through get() at each use, on the UI thread in onPreExecute and on the background
		 * thread for the preference manager and error strings.
		 */
		private WeakReference<Context> context;

		private ProgressDialog progressDialog;
		private boolean showProgressDialog;
		private CustomListener.MyWallListener myWallListener;
		/**
		 * Paging cursors from the reply response, passed to onSuccess; they stay 0 when the body
		 * omits them.
		 */
		private long olderThanId;
		private long newerThanId;
		private WallLoadingType type;
		private int limit;
		private long forUserId;
		/**
		 * Part of the request path and the key under which the reply date-time is stored.
		 */
		private long channelMessageId;

		/**
		 * Constructor of MyWallRepliesTask
		 * 
		 * @param context
		 * @param myWallListener
		 * @param showProgressDialog
		 */
		public MyWallRepliesTask(WeakReference<Context> context, CustomListener.MyWallListener myWallListener,
				boolean showProgressDialog, WallLoadingType type, int limit, long forUserId, long channelMessageId) {
			this.context = context;
			this.myWallListener = myWallListener;
			this.showProgressDialog = showProgressDialog;
			this.type = type;
			this.limit = limit;
			this.forUserId = forUserId;
			this.channelMessageId = channelMessageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgressDialog) {

				progressDialog = ProgressDialog.show(context.get(), "", context.get().getResources()
						.getString(R.string.loading_please_wait));
				// Lets the back key close the dialog. No cancel listener is set, so that only
				// hides the dialog and the task still delivers its result.
				progressDialog.setCancelable(true);

			}

		}

		@Override
		protected Object doInBackground(Long... lastItemId) {
			try {

				// The channel message id and a fixed 10 are path segments, and any paging
				// parameter is added below as a query string. For example, id 33 and OLDER_THAN
				// 700 give wall/channelMessageId/33/10?olderThan=700.
				String url = "https://backend.example/api/wall/channelMessageId/" + channelMessageId + "/10";

				// As in MyWallTask, only the first vararg is read and it must be present.
				long threadId = lastItemId[0];
				Logger.logger(TAG, "lastItemId :" + threadId + " Type" + type);
				UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(forUserId, context.get());
				if (threadId != 0 && type == WallLoadingType.OLDER_THAN) {

					url = url + "?olderThan=" + threadId;

				} else if (threadId != 0 && type == WallLoadingType.NEWER_THAN
						&& preferenceManager.getRepliesNewerThanDateTime(channelMessageId) != null) {
					// Reads the date-time kept for this channel message, so different threads page
					// independently of each other and of the main wall.
					url = url + "?newerThanDateTime=" + preferenceManager.getRepliesNewerThanDateTime(channelMessageId);
				} else if (limit > 10) {
					url = url + "?limit=" + limit;
				}

				// An empty list is still returned as a success for a 204 or a body without
				// wallResponses.
				ArrayList<Wall> wallDetails = new ArrayList<Wall>();
				ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					if (data.getResponse() != null) {
						// A body that is not a JSON object throws here and ends in return null
						// through the generic catch.
						JSONObject jsonObject = new JSONObject(data.getResponse());

						if (jsonObject.has("wallResponses")) {
							Gson gson = new Gson();
							Wall wall = null;
							JSONArray ja = jsonObject.getJSONArray("wallResponses");
							for (int i = 0; i < ja.length(); i++) {

								wall = gson.fromJson(ja.getJSONObject(i).toString(), Wall.class);
								wallDetails.add(wall);
							}
						}
						if (jsonObject.has("olderThanId")) {
							olderThanId = jsonObject.getLong("olderThanId");
						} else {
							Log.e("tes", "No olderthan id");
						}
						if (jsonObject.has("newerThanId")) {
							newerThanId = jsonObject.getLong("newerThanId");
						}
						if (jsonObject.has("requestDateTime")) {
							// Only requestDateTime is kept for replies. Any olderThanDateTime in
							// the body is ignored here.
							preferenceManager.setRepliesNewerThanDateTime(channelMessageId, jsonObject.getString("requestDateTime"));
						}
					}
					return wallDetails;
				case HttpURLConnection.HTTP_NO_CONTENT:
					return wallDetails;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// As in MyWallTask, a 401 flags the user only when the token migration flag is
					// set, then falls through to return null.
					if (PreferenceManagerKt.INSTANCE.getHasMigratedToken(AppRennonor.getAppContext())) {
						preferenceManager.setUnAuthorized(true);
					}
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(context.get().getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				// The same four connection failures map to the network message; anything else
				// prints and returns null.
				return new ErrorMessages(context.get().getResources().getString(R.string.please_check_network_connection));
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return new ErrorMessages(context.get().getResources().getString(R.string.please_check_network_connection));
			} catch (ConnectException e) {
				e.printStackTrace();
				return new ErrorMessages(context.get().getResources().getString(R.string.please_check_network_connection));
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return new ErrorMessages(context.get().getResources().getString(R.string.please_check_network_connection));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result instanceof ErrorMessages) {
					myWallListener.onError(((ErrorMessages) result).getMessage());
				} else if (result == null) {
					myWallListener.onError(null);
				} else {
					// The cast holds for the same reason as in MyWallTask: the only other results
					// are ErrorMessages and null.
					myWallListener.onSuccess((ArrayList<Wall>) result, olderThanId, newerThanId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Listener exceptions are reported as onError(null) as well.
				myWallListener.onError(null);
			}
		}
	}

	/**
	 * Async task for fetching a thread's details while showing a dialog box
	 * 
	 * 
	 */
	public static class WallResponseTask extends AsyncTask<Object, Void, Object> {
		private Context context;
		private ProgressDialog progressDialog;
		private CustomListener.MyWallDetailsListener myWallListener;
		private long forUserId;
		/**
		 * Appended as the last path segment of the thread request.
		 */
		private long threadId;

		public WallResponseTask(Context context, CustomListener.MyWallDetailsListener myWallListener, long forUserId, long threadId) {
			this.context = context;
			this.myWallListener = myWallListener;
			this.forUserId = forUserId;
			this.threadId = threadId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Always shown, and always before doInBackground, so onPostExecute can call isShowing
			// without a null check.
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
			// Back closes the dialog only; the task still runs and calls the listener.
			progressDialog.setCancelable(true);
		}

		@Override
		protected Object doInBackground(Object... params) {
			ChatMessage wallDetails = null;
			try {
				String url = "https://backend.example/api/" + "thread";
				// For example, threadId 58 requests the thread/58 path.
				ResponseData data = NetworkUtils.sendHttpGet(url + "/" + threadId, forUserId);
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					if (data.getResponse() != null) {
						// The body is first parsed by JSONObject, so text that is not a JSON
						// object throws and ends in return null; Gson then maps the re-serialised
						// text onto ChatMessage.
						wallDetails = new Gson().fromJson(new JSONObject(data.getResponse()).toString(),
								ChatMessage.class);
					}
					// A 200 or 201 with a null body returns null, which onPostExecute reports as
					// onError(null).
					return wallDetails;
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Unlike the wall list tasks, an empty 204 is a failure here, because there is
					// no thread to show.
					return null;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (UnknownHostException e) {
				// Only an unknown host or socket timeout gives the network message in this task; a
				// refused connection or a 401 ends in return null.
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result instanceof ErrorMessages) {
					myWallListener.onError(((ErrorMessages) result).getMessage());
				} else if (result == null) {

					myWallListener.onError(null);
				} else {

					// Only a ChatMessage can reach this branch, because the other results are
					// ErrorMessages or null.
					myWallListener.onSuccess((ChatMessage) result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				myWallListener.onError(null);
			}
		}
	}

	/**
	 * Downloads the media attached to one message as a byte array and hands it, with forUserId, to
	 * a GetRecordedVWeetListener.
	 */
	public static class VWeetGetRecorded extends AsyncTask<Object, Void, byte[]> {
		private ProgressDialog progressDialog;
		private String TAG = "GET RECOREDED VWEET";
		String messageType;
		private CustomListener.GetRecordedVWeetListener userListener;
		private long forUserId;
		/**
		 * Read only in onPreExecute; if the Context has already been collected, no dialog is
		 * shown.
		 */
		private WeakReference<Context> contextRef;

		public VWeetGetRecorded(WeakReference<Context> contextRef, CustomListener.GetRecordedVWeetListener userListener,
				String messageType, long forUserId) {
			this.userListener = userListener;
			this.messageType = messageType;
			this.forUserId = forUserId;
			this.contextRef = contextRef;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = this.contextRef.get();
			if (context != null) {
				// The loading text comes from the same Context that hosts the dialog.
				progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading_please_wait));
			}
		}

		@Override
		protected byte[] doInBackground(Object... params) {
			try {
				// params[0] must be a boxed Long. The cast unboxes it, so an Integer or a missing
				// argument throws and ends in a null result.
				long id = (long) params[0];

				String url = "https://backend.example/api/media/message/" + id;
				// Reading the response code waits for the server's reply; only 200, 201 and 500
				// are handled in the switch.
				HttpURLConnection connection = NetworkUtils.getHttpMedia(url, forUserId);
				switch (connection.getResponseCode()) {

				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:

					InputStream is = connection.getInputStream();

					ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

					int buffer_size = 1024;

					byte[] buffer = new byte[buffer_size];

					int len = 0;

					// Copies the body in chunks of at most 1024 bytes until read returns -1. A
					// 3000-byte body could arrive as 1024, 1024 and 952, though any read may
					// return fewer bytes.
					while ((len = is.read(buffer)) != -1) {

						bytestream.write(buffer, 0, len);

					}

					// Closing a ByteArrayOutputStream has no effect on its contents, so
					// toByteArray still returns everything written.
					bytestream.close();

					is.close();
					byte[] data = bytestream.toByteArray();

					// Logs only the byte count, not the content.
					Logger.logger(TAG, "***DATA:" + data.length);

					return data;

				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					// A 500 and every unlisted status give null, the same result as a failed read.
					return null;
				}
			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException and IOException are both IOException types; like
				// the generic catch, these branches only print and fall through to return null.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
				// A null result of any cause becomes one onError with no arguments, so the
				// listener cannot tell a server error from a network failure.
				if (result == null) {

					userListener.onError();

				} else {
					// The whole body is returned in memory, so its size is bounded only by the
					// available heap.
					userListener.onSuccess(result, forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				userListener.onError();
			}
		}
	}

	/**
	 * Same download as VWeetGetRecorded, but the first argument may be either a complete URL
	 * string or a message id.
	 */
	public static class FetchAttachMent extends AsyncTask<Object, Void, byte[]> {
		private ProgressDialog progressDialog;
		private String TAG = "FetchAttachMent";
		private CustomListener.GetRecordedVWeetListener userListener;
		private long forUserId;
		/**
		 * Only read in onPreExecute, to decide whether a dialog can be shown.
		 */
		private WeakReference<Context> contextRef;

		public FetchAttachMent(WeakReference<Context> contextRef, CustomListener.GetRecordedVWeetListener userListener,
				long forUserId) {
			this.userListener = userListener;
			this.forUserId = forUserId;
			this.contextRef = contextRef;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = this.contextRef.get();
			if (context != null) {
				// The dialog belongs to the caller's Context, while its text is read from the
				// application context.
				progressDialog = ProgressDialog.show(
						context,
						"",
						AppRennonor
								.getAppContext()
								.getResources()
								.getString(R.string.loading_please_wait));
			}
		}

		@Override
		protected byte[] doInBackground(Object... params) {
			try {

				String url;

				// Either a full URL or a message id is passed
				if (params[0] instanceof String) {

					// A String is used as it is, so it must already be a full URL that
					// NetworkUtils can open.
					url = (String) params[0];

				} else {
					// Any first argument that is not a String must be a Long; for example, id 42
					// gives the media/message/42 path.
					long id = (long) params[0];

					url = "https://backend.example/api/media/message/" + id;
					Logger.logger(TAG, "***DATA:URL =" + url + "id = " + id);

				}
				// Same status handling as VWeetGetRecorded: 200 or 201 read the body, and anything
				// else ends in null.
				HttpURLConnection connection = NetworkUtils.getHttpMedia(url, forUserId);
				switch (connection.getResponseCode()) {

				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:

					InputStream is = connection.getInputStream();

					ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

					int buffer_size = 1024;

					byte[] buffer = new byte[buffer_size];

					int len = 0;

					// Copies the body in chunks of at most 1024 bytes until the stream ends.
					while ((len = is.read(buffer)) != -1) {

						bytestream.write(buffer, 0, len);

					}

					bytestream.close();

					is.close();
					byte[] data = bytestream.toByteArray();

					Logger.logger(TAG, "***DATA:" + data.length);

					return data;

				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return null;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			try {
				// The dialog is missing when the Context was gone in onPreExecute, hence the null
				// check.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result == null) {

					// Server errors, unlisted statuses and exceptions all arrive here as a single
					// onError with no arguments.
					userListener.onError();

				} else {
					userListener.onSuccess(result, forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
				userListener.onError();
			}
		}
	}

	/**
	 * Async task for getting summery
	 * 
	 * 
	 */
	public static class GetSummary extends AsyncTask<Void, Void, Object> {
		/**
		 * Only used once, in the constructor, to derive the date.
		 */
		private Calendar cal;
		private String date;

		private CustomListener.ResponseListener summaryListener;
		private long forUserId;

		public GetSummary(CustomListener.ResponseListener summaryListener, long forUserId) {
			this.summaryListener = summaryListener;
			this.forUserId = forUserId;
			cal = Calendar.getInstance();
			// The date is fixed when the task is built, not when it runs. Fields are not
			// zero-padded and MONTH is zero-based: MONTH 2 and DAY_OF_MONTH 5 give the year
			// followed by -3-5.
			date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// The date is the last segment of the summary path, and no body or query
				// parameters are sent.
				ResponseData data = NetworkUtils.sendHttpGet("https://backend.example/api/summary/" + date,
						forUserId);
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// A 204 counts as success and returns the raw body, which may be null; a null
					// body then reaches onError(null).
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message is wrapped in an ErrorMessages, so onPostExecute sends it
				// to onError.
				return new ErrorMessages(e.getMessage());
			}
			// Reached for a 401 or any other unlisted status.
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {
				if (response instanceof ErrorMessages) {
					summaryListener.onError(((ErrorMessages) response).getMessage(), forUserId);
				} else if (response == null) {
					summaryListener.onError(null, forUserId);
				} else {
					// Delivers the raw response text, leaving parsing to the listener.
					summaryListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				// Exceptions from the listener are only printed, and no onError follows.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for fetching wall items newer than an id
	 * 
	 * 
	 * 
	 */
	public static class NewerThanPendingApprovalTask extends AsyncTask<Void, Void, Object> {

		private ProgressDialog progressDialog;
		/**
		 * When false, no dialog is created and progressDialog stays null.
		 */
		private boolean isProgressDialogEnable;
		private CustomListener.NewerThanPendingApprovalListener newerThanPendingApprovalListener;
		/**
		 * Items newer than this id are requested.
		 */
		private long id;
		private long forUserId;

		private Context context;

		/**
		 * Task for fetching wall items newer than an id
		 * 
		 * @param newerThanPendingApprovalListener
		 * @param id
		 */
		public NewerThanPendingApprovalTask(
				CustomListener.NewerThanPendingApprovalListener newerThanPendingApprovalListener, Context context, long id,
				boolean isProgressDialogEnable, long forUserId) {
			this.newerThanPendingApprovalListener = newerThanPendingApprovalListener;
			this.context = context;
			this.isProgressDialogEnable = isProgressDialogEnable;

			this.id = id;
			this.forUserId = forUserId;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isProgressDialogEnable) {

				// The dialog needs the caller's Context, which is held strongly until the task
				// ends.
				progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// The id is followed by a fixed page size of 10: id 77 gives the
				// wall/all/newerThan/77/10 path.
				String url = "https://backend.example/api/wall/all/newerThan/" + id + "/" + "10";
				ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);

				Logger.logger("NewerThan Url = " + url);

				// The body is logged before the status check, so error responses are logged too.
				Logger.logger("NewerThan Pending Approval Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Success returns the raw body text; a null body on 204 becomes onError(null).
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					// Here the message comes from the constructor's Context rather than the
					// application context.
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception, network failures included, is passed on as its own message; a
				// message of null also reaches onError(null).
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (response instanceof ErrorMessages) {
					newerThanPendingApprovalListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					newerThanPendingApprovalListener.onError(null);
				} else {
					// The listener receives the body unparsed.
					newerThanPendingApprovalListener.onSuccess(response.toString());
				}
			} catch (Exception e) {
				// Listener exceptions are only printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for thread Approving Log
	 * 
	 * 
	 * 
	 */
	public static class ThreadApprovalTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.ApprovalListener approvalListener;
		private long threadId;
		private long broadcastId;
		/**
		 * Used only for the 500 message; no dialog is shown by this task.
		 */
		private Context context;
		private long forUserId;

		/**
		 * Task for Approving Log
		 * 
		 * @param approvalListener
		 * @param threadId
		 */
		public ThreadApprovalTask(CustomListener.ApprovalListener approvalListener, Context context, long threadId, long forUserId) {
			this.approvalListener = approvalListener;
			this.context = context;
			this.threadId = threadId;
			this.broadcastId = broadcastId;
			this.forUserId = forUserId;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				String url = "https://backend.example/api/" + "thread/approve/" + threadId;
				// POST with a null body: the thread id is only in the path, for example
				// thread/approve/15.
				ResponseData data = NetworkUtils.sendHttpPost(url, null, forUserId);

				Logger.logger("Approval Url = " + url);
				// Logged before the status switch, so every response body reaches the log.
				Logger.logger("ThreadApproval Response Data  : " + data.getResponse());

				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Any 2xx code in the list returns the raw body; a null body becomes
					// onError(null).
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The exception's own message is passed on, so a network failure shows its
				// technical text rather than a string resource.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					approvalListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					approvalListener.onError(null);
				} else {
					// Success hands over the body text unparsed.
					approvalListener.onSuccess(response.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Reject Log
	 * 
	 * 
	 * 
	 */
	public static class ThreadRejectTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.RejectListener rejectListener;
		private long threadId;
		private long broadcastId;
		private Context context;
		/**
		 * Sent in the JSON body with the thread id.
		 */
		private String reason;
		private long forUserId;

		public ThreadRejectTask(CustomListener.RejectListener rejectListener, Context context, long threadId,
				String reason, long forUserId) {
			this.rejectListener = rejectListener;
			this.context = context;
			this.threadId = threadId;
			this.broadcastId = broadcastId;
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
				// Unlike approval, the id and reason travel in a JSON body and the path has no id;
				// id 9 with reason spam sends {"id":9,"reason":"spam"}.
				JsonObject sendObj = new JsonObject();
				sendObj.addProperty("id", threadId);
				sendObj.addProperty("reason", reason);

				String url = "https://backend.example/api/" + "thread/reject/";
				ResponseData data = NetworkUtils.sendHttpPost(url, sendObj.toString(), forUserId);

				// Logged after the request completes, together with the response that follows.
				Logger.logger("json data = " + sendObj.toString());
				Logger.logger("Reject Url = " + url);

				Logger.logger("ThreadReject Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// The raw body is returned; parsing is left to the listener.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's own message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					rejectListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					rejectListener.onError(null);
				} else {
					// The listener receives the body as text.
					rejectListener.onSuccess(response.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Edit Log
	 * 
	 * 
	 * 
	 */
	public static class MessageEditTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long id;
		private String text;
		private long forUserId;

		public MessageEditTask(CustomListener.StringListener stringListener, long id, String text, long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;
			this.text = text;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Builds the body from the message id and the new text; id 4 with text hi sends
				// {"id":4,"text":"hi"}.
				JsonObject sendObj = new JsonObject();
				sendObj.addProperty("id", id);
				sendObj.addProperty("text", text);

				String url = "https://backend.example/api/" + "message/edit/";
				// POST to the message/edit path; the id is only in the body.
				ResponseData data = NetworkUtils.sendHttpPost(url, sendObj.toString(), forUserId);

				Logger.logger("MessageEdit Url = " + url);

				Logger.logger("MessageEdit Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					// No Context is stored in this task, so the error text comes from the
					// application context.
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// Unlike the thread tasks, success also passes back forUserId.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				// Listener exceptions are only printed.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Approving Log
	 * 
	 * 
	 * 
	 */
	public static class MessageApproveTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long id;
		private long forUserId;

		/**
		 * Task for Approving Log
		 * 
		 * @param stringListener
		 * @param id
		 */
		public MessageApproveTask(CustomListener.StringListener stringListener, long id, long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// The message id is the last path segment, and the POST has no body.
				String url = "https://backend.example/api/message/approve/" + id;
				ResponseData data = NetworkUtils.sendHttpPost(url, null, forUserId);

				Logger.logger("MessageApprove Url = " + url);

				Logger.logger("MessageApprove Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// A 204 with a null body ends up as onError(null) through the null check in
					// onPostExecute.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// Success returns the body text with forUserId.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Reject Log
	 * 
	 * 
	 * 
	 */
	public static class MessageRejectTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long id;
		private String reason;
		private long forUserId;

		public MessageRejectTask(CustomListener.StringListener stringListener, long id, String reason, long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;
			this.reason = reason;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// The id and reason travel in the JSON body, and the path has no id.
				JsonObject sendObj = new JsonObject();
				sendObj.addProperty("id", id);
				sendObj.addProperty("reason", reason);

				String url = "https://backend.example/api/" + "message/reject/";
				// POST to the message/reject path.
				ResponseData data = NetworkUtils.sendHttpPost(url, sendObj.toString(), forUserId);

				Logger.logger("MessageReject Url = " + url);

				Logger.logger("MessageReject Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Raw body on success, or null for an empty reply.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// The listener receives the text and the user id.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Edit Log
	 * 
	 * 
	 * 
	 */
	public static class MessageBroadcastEditTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long broadcastId;
		private String text;
		private long forUserId;

		public MessageBroadcastEditTask(CustomListener.StringListener stringListener, long broadcastId, String text,
				long forUserId) {
			this.stringListener = stringListener;
			// Broadcast tasks key the request by broadcastId, not by a message or thread id.
			this.broadcastId = broadcastId;
			this.text = text;

			this.forUserId = forUserId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Sends broadcastId and the new text; broadcast 12 with text hi sends
				// {"broadcastId":12,"text":"hi"}.
				JsonObject sendObj = new JsonObject();
				sendObj.addProperty("broadcastId", broadcastId);
				sendObj.addProperty("text", text);

				String url = "https://backend.example/api/" + "message/broadcast/edit/";
				// POST to the message/broadcast/edit path; the id is only in the body.
				ResponseData data = NetworkUtils.sendHttpPost(url, sendObj.toString(), forUserId);

				Logger.logger("MessageBroadcastEdit Url = " + url);

				Logger.logger("MessageBroadcastEdit Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Any listed 2xx code returns the raw body.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// Success returns the text with forUserId.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Approving Log
	 * 
	 * 
	 * 
	 */
	public static class MessageBroadcastApproveTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long broadcastId;
		private long forUserId;

		/**
		 * Task for Approving Log
		 * 
		 * @param stringListener
		 * @param broadcastId
		 */
		public MessageBroadcastApproveTask(CustomListener.StringListener stringListener, long broadcastId,
				long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;
			this.broadcastId = broadcastId;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// The broadcast id is the last path segment, and the POST has no body.
				String url = "https://backend.example/api/message/broadcast/approve/" + broadcastId;
				ResponseData data = NetworkUtils.sendHttpPost(url, null, forUserId);

				Logger.logger("Thread/MessageBroadcastApprove Url = " + url);

				Logger.logger("Thread/MessageBroadcastApprove Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Raw body on success.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// The listener receives the body text and the user id.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for Reject Log
	 * 
	 * 
	 * 
	 */
	public static class MessageBroadcastRejectTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long broadcastId;
		private String reason;
		private long forUserId;

		public MessageBroadcastRejectTask(CustomListener.StringListener stringListener, long broadcastId, String reason,
				long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.broadcastId = broadcastId;
			this.reason = reason;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Sends broadcastId and reason as the JSON body.
				JsonObject sendObj = new JsonObject();
				sendObj.addProperty("broadcastId", broadcastId);
				sendObj.addProperty("reason", reason);

				String url = "https://backend.example/api/" + "message/broadcast/reject/";
				// POST to the message/broadcast/reject path.
				ResponseData data = NetworkUtils.sendHttpPost(url, sendObj.toString(), forUserId);

				Logger.logger("Thread/MessageBroadcastReject Url = " + url);

				Logger.logger("Thread/MessageBroadcastReject Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Raw body on success; a null body becomes onError(null).
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// Success returns the text with forUserId.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for fetching rejected wall items newer than an id
	 * 
	 * 
	 * 
	 */
	public static class MessageRejectedListNewerThanTask extends AsyncTask<Void, Void, Object> {

		private ProgressDialog progressDialog;
		private CustomListener.StringListener stringListener;
		private long id;
		private long forUserId;
		/**
		 * Only read in onPreExecute; if the Context has been collected, no dialog is shown.
		 */
		private WeakReference<Context> contextRef;

		public MessageRejectedListNewerThanTask(WeakReference<Context> contextRef, CustomListener.StringListener stringListener,
				Context context, long id, long forUserId) {

			// Only the WeakReference is kept for the dialog; error strings come from the
			// application context.
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;
			this.contextRef = contextRef;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = this.contextRef.get();
			if (context != null) {

				// The loading text is a literal here, not the string resource the other tasks use.
				progressDialog = ProgressDialog.show(context, "", "Loading... Please Wait.");
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// Unlike the pending-approval list, no page size segment follows the id.
				String url = "https://backend.example/api/wall/rejected/newerThan/" + id;
				ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);

				Logger.logger("NewerThanRejectedList Url = " + url);

				// The body is logged before the status check.
				Logger.logger("NewerThanRejectedList Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Success returns the raw body text for the listener to parse.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			// The dialog is dismissed before the try block, so only the listener dispatch below is
			// guarded.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// The listener receives the text and the user id.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for fetching approved wall items newer than an id
	 * 
	 * 
	 * 
	 */
	public static class MessageApproveListNewerThanTask extends AsyncTask<Void, Void, Object> {

		private ProgressDialog progressDialog;
		private CustomListener.StringListener stringListener;
		private long id;
		private long forUserId;
		/**
		 * Only read in onPreExecute, to decide whether a dialog can be shown.
		 */
		private WeakReference<Context> contextRef;

		/**
		 * Task for fetching approved wall items newer than an id
		 *
		 * @param stringListener
		 * @param id
		 */
		public MessageApproveListNewerThanTask(WeakReference<Context> contextRef, CustomListener.StringListener stringListener,
				long id, long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;
			this.contextRef = contextRef;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Context context = this.contextRef.get();
			if (context != null) {
				// The dialog needs a live Context; the text is a literal.
				progressDialog = ProgressDialog.show(context, "", "Loading... Please Wait.");
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Requests approved items newer than the id; id 5 gives the
				// wall/approved/newerThan/5 path.
				String url = "https://backend.example/api/wall/approved/newerThan/" + id;
				ResponseData data = NetworkUtils.sendHttpGet(url, forUserId);

				Logger.logger("NewerThanApproveList Url = " + url);

				// The body is logged before the status check.
				Logger.logger("NewerThanApproveList Response Data  : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Raw body on success; a null body becomes onError(null).
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {
				// Here the dismissal sits inside the try, so its exceptions are caught and
				// printed.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// Success returns the text with forUserId.
					stringListener.onSuccess(response.toString(), forUserId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Async task for closing thread
	 * 
	 * 
	 * 
	 */
	public static class CloseThreadTask extends AsyncTask<Void, Void, Object> {

		private CustomListener.StringListener stringListener;
		private long id;
		private long forUserId;

		public CloseThreadTask(CustomListener.StringListener stringListener, long id, long forUserId) {
			this.stringListener = stringListener;
			this.forUserId = forUserId;

			this.id = id;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// The thread id is the last path segment, and the POST has no body.
				String url = "https://backend.example/api/thread/close/" + id;
				ResponseData data = NetworkUtils.sendHttpPost(url, null, forUserId);

				Logger.logger("ClosedThread = " + url);

				// The response is logged before the status check.
				Logger.logger("ClosedThread Response : " + data.getResponse());
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					// Raw body on success, or null for an empty reply.
					return data.getResponse();
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(AppRennonor.getAppContext().getResources()
							.getString(R.string.error_occured_At_server_please_try_again));
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Failures pass on the exception's message.
				return new ErrorMessages(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object response) {
			super.onPostExecute(response);
			try {

				if (response instanceof ErrorMessages) {
					stringListener.onError(((ErrorMessages) response).getMessage());
				} else if (response == null) {
					stringListener.onError(null);
				} else {
					// The listener receives the body text and the user id.
					stringListener.onSuccess(response.toString(), forUserId);
				}

			} catch (Exception e) {
				// Listener exceptions are only printed, and no onError follows.
				e.printStackTrace();
			}
		}
	}

}
