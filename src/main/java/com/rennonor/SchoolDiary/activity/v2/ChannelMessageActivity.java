/*
 * Shows one noticeboard message that arrives as JSON in the "MESSAGE" extra, with its text as a
 * list header and its attachments as rows of a ChannelDetailAdapter. Before the list is built,
 * each attachment image either gets its local copy under the School Diary images folder
 * media-scanned or is downloaded with Picasso, downscaled and written there. After a fixed
 * two-second delay, attachments are reordered by how many of their tags appear in the "TagIds"
 * extra, then bound to the adapter. The activity and adapter share one MediaPlayer, which is
 * stopped and released on stop and destroy.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.adapter.ChannelDetailAdapter;
import com.rennonor.SchoolDiary.datalayer.TagQueries;
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet;
import com.rennonor.SchoolDiary.pojo.AllAttachmentTags;
import com.rennonor.SchoolDiary.pojo.Attachment;
import com.rennonor.SchoolDiary.pojo.AttachmentTag;
import com.rennonor.SchoolDiary.pojo.ChannelMessage;
import com.rennonor.SchoolDiary.pojo.Tags;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.FontUtils;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public class ChannelMessageActivity extends BaseActivity implements TagsBottomSheet.Listener {
	private ChannelMessage message;
	private Gson gson = new Gson();
	private ListView listview;
	private ChannelDetailAdapter channelAdapter;
	private MediaPlayer mediaPlayer;
	private Context context;
	/**
	 * External storage root that every image path in this class is built on.
	 */
	private String root = Environment.getExternalStorageDirectory().getPath();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_message_activity);
		context = this;
		mediaPlayer = new MediaPlayer();
		listview = (ListView) findViewById(R.id.listview);
		Common.INSTANCE.showActionBar(this, getResources().getString(R.string.noticeboard), null);
		String json = getIntent().getStringExtra("MESSAGE");
		// Tag ids the user filtered by; the delayed sort ranks attachments by matches against this
		// list.
		final ArrayList<Long> filteredTagList = (ArrayList<Long>) getIntent().getSerializableExtra("TagIds");
		message = gson.fromJson(json, ChannelMessage.class);
		LayoutInflater inflater = LayoutInflater.from(this);
		final View header = inflater.inflate(R.layout.textview, null, false);
		final TextView text = (TextView) header.findViewById(R.id.title);
		if(message.getText() == null)
			text.setText("");
		else
			text.setText(message.getText());
		FontUtils.setFont(context, text, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_LARGE);
		listview.addHeaderView(header);
		loadAllImages();
		TagQueries tagQueries = new TagQueries();
		final ArrayList<AllAttachmentTags> attachmentTags = new ArrayList<>();
		for(int i=0;i<message.getAttachments().size();i++)
		{
			// Tags for each attachment are read here, before the delay, so the delayed runnable
			// and the adapter share this one list.
			attachmentTags.add(new AllAttachmentTags(message.getAttachments().get(i).getAttachmentId(),tagQueries.getAttachmentTags(message.getAttachments().get(i).getAttachmentId(), loggedInUserId)));

		}
		// The spinner stays visible until the delayed runnable below hides it and sets the
		// adapter; channelAdapter is null until then.
		setSupportProgressBarIndeterminateVisibility(true);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(false);
				// Priority is the count of an attachment's tags found in filteredTagList. For
				// example, tags {3, 5, 7} with filter {5, 7} give 2, so that attachment is placed
				// before ones scoring 1 or 0.
				List<Attachment> sortedAttachment = CollectionsKt.sortedByDescending(message.getAttachments(), new Function1<Attachment, Comparable>() {
					@Override
					public Comparable invoke(Attachment attachment) {
						AllAttachmentTags selectedAttachmentTags = CollectionsKt.firstOrNull(attachmentTags, new Function1<AllAttachmentTags, Boolean>() {
							@Override
							public Boolean invoke(AllAttachmentTags allAttachmentTags) {
								return allAttachmentTags.getAttachmentId() == attachment.getAttachmentId();
							}
						});
						if (selectedAttachmentTags == null){
							// An attachment with no tag entry is ranked as matching no filter
							// tags.
							return 0;
						}
						int attachementPriority = 0;
						for(AttachmentTag attachmentTag : selectedAttachmentTags.getAttachmentTags() )
						{
							if (filteredTagList.contains(attachmentTag.getTagId())){
								attachementPriority++;
							}
						}
						return attachementPriority;
					}
				});
				// The sorted list replaces the message's attachments, so the adapter shows them in
				// priority order.
				message.setAttachments(sortedAttachment);
				ArrayList<Tags> allTags = tagQueries.getAllNoticeBoardTags(loggedInUserId);
				channelAdapter = new ChannelDetailAdapter(context, message.getAttachments(), message.getMessageId(), mediaPlayer,attachmentTags,allTags,filteredTagList,loggedInUserId);
				listview.setAdapter(channelAdapter);
			}
		}, 2000);

	}

	private void loadAllImages() {
		// For each attachment, a local copy is looked up first under its stored file name, then
		// under "id.subtype"; only when neither exists is it downloaded.
		for(final Attachment attachment:message.getAttachments()){
			if(attachment.getFileName() == null) {
				loadImage(attachment);
			} else {
				String storedName = new File(attachment.getFileName()).getName();
				if (new File(root + "/School Diary/Media/School Diary Images/" + storedName).exists()) {
					BitmapUtils.scanFile(context,root + "/School Diary/Media/School Diary Images/" + storedName);
				}else if (new File(root + "/School Diary/Media/School Diary Images/" + attachment.getAttachmentId() + "."+attachment.getMimeType().split("/")[1]).exists()) {
					BitmapUtils.scanFile(context,root + "/School Diary/Media/School Diary Images/" + attachment.getAttachmentId() + "."+attachment.getMimeType().split("/")[1]);
				}else{
					loadImage(attachment);
				}
			}
		}
	}

	/**
	 * Builds "base_id.subtype", e.g. "photo.jpeg", id 42, "image/png" becomes "photo_42.png".
	 * A null file name gives "id.subtype". Needs a mime type containing '/'.
	 */
	private String getNewFileName(Attachment attachment) {
		String extension;
		String fileName;
		if(attachment.getFileName() == null){
			return attachment.getAttachmentId() + "." + attachment.getMimeType().split("/")[1];
		}
		String baseName = new File(attachment.getFileName()).getName();
		// A name without a dot keeps its whole text as the base, e.g. "scan" with id 7 and
		// "image/jpeg" gives "scan_7.jpeg".
		if(baseName.lastIndexOf('.') != -1){
			fileName = baseName.substring(0,baseName.lastIndexOf('.'));
		}else{
			fileName = baseName;
		}
		extension = "_" + attachment.getAttachmentId()+"."+attachment.getMimeType().split("/")[1];
		return fileName + extension;
	}


	private void loadImage(final Attachment attachment) {
		Logger.logger("attachment.getUrl() = " + attachment.getUrl());
		Transformation transformation = new Transformation() {

			@Override
			public Bitmap transform(Bitmap source) {
				// Images narrower than 1920 pixels pass through unchanged; wider ones are scaled
				// to 1920 wide keeping aspect ratio, e.g. 3840x2160 becomes 1920x1080.
				if (source.getWidth() < 1920) {
					return source;
				}
				int finalHeight = (int) ((double) 1920 * ((double) source.getHeight() / (double) source.getWidth()));
				Bitmap result = Bitmap.createScaledBitmap(source, 1920, finalHeight, false);
				if (result != source) {
					// Same bitmap is returned if sizes are the same
					source.recycle();
				}
				return result;
			}

			@Override
			public String key() {
				// Picasso uses this key to cache the transformed result separately from the
				// untransformed image.
				return "cropPosterTransformation1920";
			}
		};

		Picasso.get()
				.load(attachment.getUrl()).transform(transformation)
				.into(new Target() {
					@Override
					public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
						// The output path is built from the attachment's name before setFileName
						// below changes it, because getNewFileName derives its result from the
						// current file name.
						final String outFileName = root + "/School Diary/Media/School Diary Images/" +getNewFileName(attachment);
						File file = new File(outFileName);
						FileOutputStream outStream;
						attachment.setFileName(getNewFileName(attachment));
						try {
							file.createNewFile();
							outStream = new FileOutputStream(file);
							String mimetype = attachment.getMimeType();
							Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
							if (mimetype != null && mimetype.endsWith("png"))
								compressFormat = Bitmap.CompressFormat.PNG;

							// A width of exactly 1920 is compressed at quality 80, which includes
							// images that were already 1920 wide and not scaled; any other width
							// is saved at 100. PNG mime types are saved as PNG, everything else as
							// JPEG.
							bitmap.compress(compressFormat, bitmap.getWidth()==1920?80:100, outStream);
							outStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The scan runs even if writing failed, since the exception is only
						// printed.
						BitmapUtils.scanFile(context,outFileName);
					}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						Logger.logger("bitmapfailed_activity");
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						Logger.logger("onPrepareLoad_activity");
					}
				});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every menu item is reported as handled; only Home finishes the activity.
		return true;

	}

	@Override
	public void onStop() {
		super.onStop();
		// The shared player is paused and stopped only while playing, then the adapter releases
		// its player; an IllegalStateException from that release is printed so the lifecycle
		// callback still completes.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.stop();
		}
		try {
			if (channelAdapter != null)
				channelAdapter.releaseMediaPlayer();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onTagClicked(long tagId) {

	}

	@Override
	public void onTagAssigned(@NotNull AttachmentTag attachmentTag, int attachmentId) {
		int firstVisiblePostion = listview.getFirstVisiblePosition();
		// The attachment id is used as a list position: subtracting the first visible position and
		// adding the header count turns it into a child index of the currently laid-out rows.
		View attachmentView = listview.getChildAt(attachmentId - firstVisiblePostion + listview.getHeaderViewsCount());

		// getChildAt returns null for rows that are off screen, so a tag assigned to an unseen row
		// is not applied to any view.
		if (attachmentView == null){
			return;
		}

		channelAdapter.onTagAsigned(attachmentTag, attachmentView );

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same teardown as onStop, repeated so the player is stopped even if the activity is
		// destroyed without a prior stop.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaPlayer.stop();
		}
		try {
			if (channelAdapter != null)
				channelAdapter.releaseMediaPlayer();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
