/*
 * Posts one reply to an existing wall thread as JSON on a background thread and reports the result
 * on the main thread. The thread id arrives as the first execute argument. The WallResponse given
 * to the constructor supplies the ids and the stored type. doInBackground builds and posts the
 * body and keeps only a 200 or 201 answer. onPostExecute then calls onSuccess with the body, url
 * and thread id, or onError with the local message id and list position.
 */
package com.rennonor.SchoolDiary.async;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.network.NetworkUtils;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.pojo.WallResponse;

import java.net.HttpURLConnection;

/**
 * Replies ("vweets") in an existing wall thread.
 */
public class VWeetTask {

	/**
	 * Posts one reply into the thread given to execute. A text reply carries its text, any other
	 * reply its Base64 file. The server answers {"messageId","delivered"}, which goes to the
	 * listener with the reply's local id and its list position.
	 */
	public static class VWeetCommentTask extends AsyncTask<Long, Void, Object> {
		private Context context;
		private WallResponse response;
		private String type;
		private String content;
		private CustomListener.ChatDetailListener listener;
		private int position;
		private long forUserId;
		private String url;
		private long threadId;

		public VWeetCommentTask(Context context, WallResponse response, String type, String content,
				CustomListener.ChatDetailListener listener, int position, long forUserId) {
			this.context = context;
			this.response = response;
			this.type = type;
			this.content = content;
			this.listener = listener;
			this.position = position;
			this.forUserId = forUserId;
		}

		@Override
		protected Object doInBackground(Long... threadIds) {
			try {
				// Only the first argument is read. Executing with no argument throws inside the
				// try, which ends as null and onError.
				threadId = threadIds[0];
				// url and threadId are kept in fields so onPostExecute can pass them on. If an
				// exception comes before this line, url stays null.
				url = "https://backend.example/api/thread/" + threadId + "/message";
				JsonObject body = new JsonObject();
				body.addProperty("id", response.getId());
				body.addProperty("threadId", threadId);
				body.addProperty("localMsgId", response.getLocalMsgId());
				// A messageType already on the reply wins, and the constructor's type is only a
				// fallback. The text or media choice below always follows the constructor's type.
				body.addProperty("messageType", response.getMessageType() != null ? response.getMessageType() : type);
				if ("text/plain".equals(type)) {
					body.addProperty("text", content);
				} else {
					JsonObject media = new JsonObject();
					// content is sent unchanged as the stream value; no encoding happens in this
					// task.
					media.addProperty("stream", content);
					media.addProperty("mimeType", response.getMedia() != null ? response.getMedia().getMimeType() : type);
					body.add("media", media);
				}
				ResponseData data = NetworkUtils.sendHttpPost(url, body.toString(), forUserId);
				switch (data.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_CREATED:
					return data.getResponse();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on any exception and on every status other than 200 or 201, so onPostExecute
			// reports both through onError.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null) {
				listener.onError(response.getLocalMsgId(), position);
			} else {
				listener.onSuccess(result.toString(), url, response.getLocalMsgId(), position, threadId);
			}
		}
	}
}
