/*
 * Builds each wall-reply row from a recycled view, picks its side by comparing the creator id with
 * the logged-in user, and fills text, a picture or a media label. localFile, keptFile, download
 * and open share one path rule: download writes the bytes to the path keptFile builds, and
 * localFile finds that file on later binds. A tap on a media row therefore opens the file if it is
 * on disk, or fetches it first and then opens it. The MediaPlayer comes from the host and is
 * shared by all audio rows; releaseMediaPlayer resets it.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.ImageZomentActivity;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.WallResponse;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Messages of one wall thread. The user's own messages sit on the right with their sending,
 * delivered and failed marks; the others' on the left with the sender's name. Media is fetched on
 * the first tap, kept under the School Diary media folders by message id, then shown, played or
 * opened.
 */
public class MyWallResponseCommentAdapter extends ArrayAdapter<WallResponse> {
	private Context context;
	private int resource;
	private ArrayList<WallResponse> list;
	/**
	 * Supplied by the host and shared by every audio row, so only one voice message can play at a
	 * time.
	 */
	private MediaPlayer mediaPlayer;
	private String searchItem;
	/**
	 * Compared with each message's creator id to decide which rows are the user's own.
	 */
	private long loggedInUserId;

	public MyWallResponseCommentAdapter(Context context, int resource, ArrayList<WallResponse> list, MediaPlayer mediaPlayer,
			ListView listView, String searchItem, Child selectedChild, long loggedInUserId) {
		super(context, resource, list);
		this.context = context;
		this.resource = resource;
		this.list = list;
		this.mediaPlayer = mediaPlayer;
		this.searchItem = searchItem;
		this.loggedInUserId = loggedInUserId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row may be recycled, so each view's visibility is set explicitly below instead of
		// keeping what the previous message showed.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, parent, false);
		}
		final WallResponse item = list.get(position);
		// A message with no creator counts as someone else's; the gravity puts own messages at the
		// end side and the others at the start side.
		boolean own = item.getCreatedBy() != null && item.getCreatedBy().getId() == loggedInUserId;
		((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);

		TextView name = convertView.findViewById(R.id.txtContactName);
		name.setVisibility(own ? View.GONE : View.VISIBLE);
		if (!own && item.getCreatedBy() != null) {
			name.setText(item.getCreatedBy().getFirstName() + " " + (item.getCreatedBy().getLastName() != null ? item.getCreatedBy().getLastName() : ""));
		}

		TextView message = convertView.findViewById(R.id.txtvWeetMessage);
		ImageView image = convertView.findViewById(R.id.image1);
		// Hidden by default; only an image message whose file is already on disk shows it.
		image.setVisibility(View.GONE);
		// A missing type is treated as plain text, so the row shows its text and gets no click
		// handler.
		String type = item.getMessageType() != null ? item.getMessageType() : "text/plain";
		// Null means no file on disk yet, which chooses between drawing the picture and showing
		// the tap-to-download prompt.
		final File file = localFile(item);
		if (type.equals("text/plain")) {
			message.setText(highlight(item.getText()));
		} else if (type.startsWith("image") && file != null) {
			message.setText("");
			image.setImageBitmap(IOUtils.decodeFile(file));
			image.setVisibility(View.VISIBLE);
		} else if (type.startsWith("image")) {
			message.setText(R.string.wall_comment_tap_to_download);
		} else if (type.startsWith("audio")) {
			message.setText(R.string.wall_comment_voice);
		} else {
			// Any other type shows the local file name when there is one, otherwise a generic
			// attachment label.
			message.setText(file != null ? file.getName() : context.getString(R.string.wall_comment_attachment));
		}

		((TextView) convertView.findViewById(R.id.txtvWeetTime)).setText(DateUtils.getWallDisplayTime(context, item.getTimestamp()));
		// The status string "2" sets the sending flag. On own rows that flag shows the spinner and
		// hides the delivered mark, and a failed message shows only the fail mark.
		boolean sending = "2".equals(item.getMessageStatus());
		convertView.findViewById(R.id.ProgressBarLoader).setVisibility(own && sending ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.isDelivered).setVisibility(own && !sending && !item.isFail() ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.isFail).setVisibility(own && item.isFail() ? View.VISIBLE : View.GONE);

		// Text rows get null, which clears a handler left by a recycled media row. Media rows
		// check the disk again at tap time, since a download may have finished after the row was
		// bound.
		convertView.setOnClickListener(type.equals("text/plain") ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File local = localFile(item);
				if (local != null) {
					open(item, local, position);
				} else {
					download(item, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * The search text, when given, is marked in the message.
	 */
	private CharSequence highlight(String text) {
		if (text == null || searchItem == null || searchItem.isEmpty()) {
			return text;
		}
		SpannableString spannable = new SpannableString(text);
		// Only the first match is marked, and case is ignored. Example: text "Homework for MATH"
		// with search term "math" gives start 13, so characters 13 to 17 get the yellow
		// background.
		int start = text.toLowerCase().indexOf(searchItem.toLowerCase());
		if (start >= 0) {
			spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + searchItem.length(), 0);
		}
		return spannable;
	}

	/**
	 * The message's own path when it is a file here, else the copy an earlier download kept.
	 */
	private File localFile(WallResponse item) {
		// A media path that names an existing local file wins; an http path or a missing file
		// falls through to the downloaded copy.
		if (item.getMediaPath() != null && new File(item.getMediaPath()).exists()) {
			return new File(item.getMediaPath());
		}
		File kept = keptFile(item);
		return kept.exists() ? kept : null;
	}

	private File keptFile(WallResponse item) {
		String type = item.getMessageType() != null ? item.getMessageType() : "";
		// The folder follows the type prefix, and the file name is the message id plus the
		// extension IOUtils gives for the type. Example: an image message with id 42 maps to
		// School Diary Images/42 plus that extension.
		String folder = type.startsWith("image") ? "School Diary Images" : type.startsWith("audio") ? "School Diary Audio" : "School Diary Attachments";
		return new File(Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/" + folder + "/"
				+ item.getId() + IOUtils.getFileExtension(type));
	}

	private void download(final WallResponse item, final int position) {
		// An http media path is fetched by URL; otherwise the message id is passed, and the task
		// receives either one as its single parameter.
		Object source = item.getMediaPath() != null && item.getMediaPath().startsWith("http") ? item.getMediaPath() : (Object) item.getId();
		new WallTask.FetchAttachMent(new WeakReference<>(context), new CustomListener.GetRecordedVWeetListener() {
			@Override
			public void onSuccess(byte[] data, long forUserId) {
				try {
					// Writes to the same path that localFile checks, so later binds and taps find
					// the file without fetching it again.
					File file = keptFile(item);
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
					// Pointing mediaPath at the file and then calling notifyDataSetChanged redraws
					// the row, for example an image row swaps its prompt for the picture, before
					// the file is opened.
					item.setMediaPath(file.getPath());
					notifyDataSetChanged();
					open(item, file, position);
				} catch (Exception e) {
					// A write failure is only logged: the row keeps its prompt and the next tap
					// starts the download again.
					e.printStackTrace();
				}
			}

			@Override
			public void onError() {
				Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
			}
		}, loggedInUserId).execute(source);
	}

	private void open(WallResponse item, File file, int position) {
		String type = item.getMessageType();
		if (type.startsWith("image")) {
			// Stores the tapped row's position in the activity's static field, then starts the
			// activity with the file path as an extra.
			ImageZomentActivity.position = position;
			context.startActivity(new Intent(context, ImageZomentActivity.class).putExtra("image_path", file.getPath()));
		} else if (type.startsWith("audio")) {
			try {
				// A tap on any audio row while the shared player is playing only stops it. The
				// next tap resets the player and plays this row's file from the start.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				} else {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(file.getPath());
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The file is shared as a content URI with a read grant, so the viewing app can
				// open it. When no app can handle the type, the user gets a toast instead.
				Uri uri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider", file);
				Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, IOUtils.getMimeTypeFromPath(file.getPath()));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For the host to call when leaving: it stops playback if running and resets the player to
	 * idle, so the player can be used again.
	 */
	public void releaseMediaPlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
	}
}
