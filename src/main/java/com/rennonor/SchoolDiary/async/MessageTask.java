/*
 * Wraps the wall's HTTP calls in AsyncTasks. Each task sends its request in doInBackground, turns
 * the status code into a result object or null, and hands it to its listener in onPostExecute.
 * Exceptions are printed and turned into null or an error message, so listeners see failures only
 * through onError. The older-messages task reads and writes a per-user older-than cursor in
 * UserPreferenceManager, so successive runs walk back through the wall one page at a time.
 */
package com.rennonor.SchoolDiary.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.MessageResponse;
import com.rennonor.SchoolDiary.pojo.NewMessage;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.util.ErrorMessages;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message tasks of the wall: starting a thread, read receipts and older wall pages. Results reach
 * the listeners on the main thread, as in WallTask.
 */
public class MessageTask {

	/**
	 * Posts the first message of a new thread. The server answers with the stored messages and
	 * their thread id; the local id and the list position go back to the listener unchanged.
	 */
	public static class NewMessageTask1 extends AsyncTask<Void, Void, Object> {
		private Context context;
		private NewMessage newMessage;
		private CustomListener.NewMessageSendListener1 listener;
		private String localId;
		private int count;
		private Long childId;
		private String category;
		private long forUserId;

		public NewMessageTask1(Context context, NewMessage newMessage, CustomListener.NewMessageSendListener1 listener,
				String localId, int count, Long childId, String category, long forUserId) {
			this.context = context;
			this.newMessage = newMessage;
			this.listener = listener;
			this.localId = localId;
			this.count = count;
			this.childId = childId;
			this.category = category;
			this.forUserId = forUserId;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// A null category leaves whatever category the message already carries.
				if (category != null) {
					newMessage.setCategory(category);
				}
				// childId, when given, is sent as a query parameter; null sends the message
				// without it.
				String url = "https://backend.example/api/message" + (childId != null ? "?childId=" + childId : "");
				// The message is serialized with Gson and the request is made on behalf of
				// forUserId.
				ResponseData data = NetworkUtils.sendHttpPost(url, new Gson().toJson(newMessage), forUserId);
				switch (data.getResponseCode()) {
				// Both 200 and 201 count as stored, and the body is parsed as a JSON array of
				// MessageResponse. An empty body parses to null, which becomes an empty list that
				// onPostExecute then reports as an error.
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					ArrayList<MessageResponse> list = new Gson().fromJson(data.getResponse(),
							new TypeToken<ArrayList<MessageResponse>>() {
							}.getType());
					return list != null ? list : new ArrayList<MessageResponse>();
				// On 401 the user is flagged unauthorized only when the token-migration flag is
				// set. Either way the task returns null and the listener gets onError, as it does
				// for any other status.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (PreferenceManagerKt.INSTANCE.getHasMigratedToken(AppRennonor.getAppContext())) {
						UserPreferenceManager.Companion.forUser(forUserId, context).setUnAuthorized(true);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// An empty answer is a failure too, since the thread id comes from its last entry.
			if (result instanceof ArrayList && !((ArrayList<?>) result).isEmpty()) {
				// Only the list returned from the success branch reaches here, so the unchecked
				// cast holds.
				listener.onSuccess((ArrayList<MessageResponse>) result, localId, count, newMessage.getMessageType());
			} else {
				listener.onError(localId);
			}
		}
	}

	/**
	 * Tells the server that one message has been read.
	 */
	public static class MessageReadTask extends AsyncTask<Void, Void, Object> {
		private Context context;
		private String messageId;
		private CustomListener.MessageReadListener listener;
		private long forUserId;

		public MessageReadTask(Context context, String messageId, CustomListener.MessageReadListener listener, long forUserId) {
			this.context = context;
			this.messageId = messageId;
			this.listener = listener;
			this.forUserId = forUserId;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Sends a POST with no body to the read endpoint for this message id.
				ResponseData data = NetworkUtils.sendHttpPost("https://backend.example/api/message/read/" + messageId, null, forUserId);
				// 200, 201 and 204 all count as success. A missing body becomes an empty string,
				// so a success is never confused with the null that means failure.
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
				case HttpURLConnection.HTTP_NO_CONTENT:
					return data.getResponse() != null ? data.getResponse() : "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Both callbacks receive the id as a long, so messageId must hold a decimal number;
			// for example "120" becomes 120.
			long id = Long.parseLong(messageId);
			if (result == null) {
				listener.onError(id, forUserId);
			} else {
				listener.onSuccess(result.toString(), id, forUserId);
			}
		}
	}

	/**
	 * Loads the wall page older than the stored older-than date-time and moves that cursor back
	 * to what the server reports.
	 */
	public static class MyWallOlderMessTask extends AsyncTask<Long, Void, Object> {
		private Context context;
		private CustomListener.MyWallListener myWallListener;
		private boolean showProgressDialog;
		private ProgressDialog progressDialog;
		private long forUserId;
		/**
		 * Set from the response in doInBackground and read in onPostExecute. optLong leaves both
		 * at 0 when the server omits them, and a 204 leaves them unset.
		 */
		private long olderThanId;
		private long newerThanId;

		public MyWallOlderMessTask(Context context, CustomListener.MyWallListener myWallListener, boolean showProgressDialog, long forUserId) {
			this.context = context;
			this.myWallListener = myWallListener;
			this.showProgressDialog = showProgressDialog;
			this.forUserId = forUserId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request and dismissed in onPostExecute whatever the outcome.
			if (showProgressDialog) {
				progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_please_wait));
			}
		}

		@Override
		protected Object doInBackground(Long... params) {
			try {
				UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(forUserId, context);
				// The cursor comes from this user's preferences, so each user pages through the
				// wall separately.
				ResponseData data = NetworkUtils.sendHttpGet("https://backend.example/api/wall?olderThanDateTime="
						+ preferenceManager.getOlderThanDateTime(), forUserId);
				ArrayList<Wall> wallDetails = new ArrayList<>();
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					if (data.getResponse() != null) {
						JSONObject jsonObject = new JSONObject(data.getResponse());
						if (jsonObject.has("wallResponses")) {
							JSONArray ja = jsonObject.getJSONArray("wallResponses");
							for (int i = 0; i < ja.length(); i++) {
								// Each element is serialized again and parsed on its own into a
								// Wall; a missing wallResponses key leaves the list empty.
								wallDetails.add(new Gson().fromJson(ja.getJSONObject(i).toString(), Wall.class));
							}
						}
						olderThanId = jsonObject.optLong("olderThanId");
						newerThanId = jsonObject.optLong("newerThanId");
						// The cursor moves only when the server sends a new value; without one,
						// the next call asks for the same page again.
						if (jsonObject.has("olderThanDateTime")) {
							preferenceManager.setOlderThanDateTime(jsonObject.getString("olderThanDateTime"));
						}
					}
					return wallDetails;
				// 204 means nothing older, reported as success with an empty list.
				case HttpURLConnection.HTTP_NO_CONTENT:
					return wallDetails;
				// 500 gives the server-error text. Other codes fall through to null, which the
				// listener sees as onError(null).
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					return new ErrorMessages(context.getResources().getString(R.string.error_occured_At_server_please_try_again));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including malformed JSON, is reported as a network problem.
				return new ErrorMessages(context.getResources().getString(R.string.please_check_network_connection));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Three outcomes: an ErrorMessages text, null for an unexpected status, or the list
			// with the paging ids.
			if (result instanceof ErrorMessages) {
				myWallListener.onError(((ErrorMessages) result).getMessage());
			} else if (result == null) {
				myWallListener.onError(null);
			} else {
				myWallListener.onSuccess((ArrayList<Wall>) result, olderThanId, newerThanId);
			}
		}
	}
}
