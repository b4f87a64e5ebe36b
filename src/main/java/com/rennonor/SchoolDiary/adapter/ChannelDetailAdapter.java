/*
 * ListView adapter over one notice's attachments, with each row's id taken from its attachment id.
 * A row shows the picture through Picasso when the MIME type starts with "image", else the file
 * name, which fetches the file on tap. Every row also shows its tags and opens a TagsBottomSheet
 * to assign more. Tags live in the shared attachmentTags list, where tagsOf finds or creates an
 * attachment's entry and onTagAsigned toggles a tag and redraws the row. fetch downloads the bytes
 * and writes them under external storage. open then plays audio on the shared MediaPlayer or hands
 * other types to a viewer through FileProvider.
 */
package com.rennonor.SchoolDiary.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.async.NewWallTask;
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.AllAttachmentTags;
import com.rennonor.SchoolDiary.pojo.Attachment;
import com.rennonor.SchoolDiary.pojo.AttachmentTag;
import com.rennonor.SchoolDiary.pojo.TagAssignedType;
import com.rennonor.SchoolDiary.pojo.TagType;
import com.rennonor.SchoolDiary.pojo.Tags;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of one notice: pictures shown whole, other files by name, each with its tags and
 * a button to tag it. A tap on a file fetches it once, then plays audio or opens the rest.
 */
public class ChannelDetailAdapter extends BaseAdapter {
    private Context context;
    private List<Attachment> attachments;
    /**
     * The notice these attachments belong to; it is sent to the tag sheet.
     */
    private long messageId;
    private MediaPlayer mediaPlayer;
    private ArrayList<AllAttachmentTags> attachmentTags;
    private ArrayList<Tags> allTags;
    /**
     * May be null, which showTags treats as no filter.
     */
    private ArrayList<Long> filteredTagList;
    private long loggedInUserId;

    public ChannelDetailAdapter(Context context, List<Attachment> attachments, long messageId, MediaPlayer mediaPlayer,
                                ArrayList<AllAttachmentTags> attachmentTags, ArrayList<Tags> allTags, ArrayList<Long> filteredTagList,
                                long loggedInUserId) {
        this.context = context;
        this.attachments = attachments;
        this.messageId = messageId;
        this.mediaPlayer = mediaPlayer;
        this.attachmentTags = attachmentTags;
        this.allTags = allTags;
        this.filteredTagList = filteredTagList;
        this.loggedInUserId = loggedInUserId;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Attachment getItem(int position) {
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return attachments.get(position).getAttachmentId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.channel_detail_adapter_item, parent, false);
        }
        final Attachment attachment = attachments.get(position);
        ImageView image = convertView.findViewById(R.id.attachmentImage);
        TextView name = convertView.findViewById(R.id.attachmentName);
        // A null MIME type counts as not an image.
        boolean isImage = attachment.getMimeType() != null && attachment.getMimeType().startsWith("image");
        image.setVisibility(isImage ? View.VISIBLE : View.GONE);
        name.setVisibility(isImage ? View.GONE : View.VISIBLE);
        if (isImage) {
            Picasso.get().load(attachment.getUrl()).into(image);
        } else {
            // getName drops any directory part of the name. Without a file name, the MIME type is
            // shown instead.
            name.setText(attachment.getFileName() != null ? new File(attachment.getFileName()).getName() : attachment.getMimeType());
            // Only rows that are not images get a click on the name; for pictures the name view is
            // hidden.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetch(attachment);
                }
            });
        }
        showTags(convertView, attachment.getAttachmentId());
        convertView.findViewById(R.id.attachmentTagButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet takes lists, so this notice and this attachment go in as one-element
                // lists.
                ArrayList<Long> messageIds = new ArrayList<>();
                messageIds.add(messageId);
                ArrayList<Long> attachmentIds = new ArrayList<>();
                attachmentIds.add(attachment.getAttachmentId());
                TagsBottomSheet sheet = TagsBottomSheet.Companion.newInstance(10);
                // The context must be an AppCompatActivity, or the cast throws. The setters
                // configure the sheet to assign attachment tags for this one attachment, and the
                // row's position is passed along.
                sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), sheet.getTag());
                sheet.setTagType(TagType.TYPE_TAGS_ASSIGN);
                sheet.setTagList(allTags);
                sheet.setTagAssignedType(TagAssignedType.ATTACHMENT_TAGS);
                sheet.setMessageIds(messageIds);
                sheet.setAttachmentIds(attachmentIds);
                sheet.setLoggedInUserId(loggedInUserId);
                sheet.setAdapterPosition(position);
            }
        });
        return convertView;
    }

    /**
     * Searches in order and returns the first entry for the id. A missing id gets an empty list
     * that is added to attachmentTags, so later toggles land in the shared list.
     */
    private ArrayList<AttachmentTag> tagsOf(long attachmentId) {
        for (AllAttachmentTags tags : attachmentTags) {
            if (tags.getAttachmentId() == attachmentId) {
                return tags.getAttachmentTags();
            }
        }
        ArrayList<AttachmentTag> tags = new ArrayList<>();
        attachmentTags.add(new AllAttachmentTags(attachmentId, tags));
        return tags;
    }

    /**
     * Tags that match the notice board's filter come first.
     */
    private void showTags(View row, long attachmentId) {
        StringBuilder matching = new StringBuilder();
        StringBuilder others = new StringBuilder();
        for (AttachmentTag tag : tagsOf(attachmentId)) {
            // For example, with filter [7] and tags 3 "a" then 7 "b", the row reads "#b #a".
            StringBuilder target = filteredTagList != null && filteredTagList.contains(tag.getTagId()) ? matching : others;
            target.append('#').append(tag.getTagName()).append(' ');
        }
        ((TextView) row.findViewById(R.id.attachmentTags)).setText(matching.append(others).toString().trim());
    }

    /**
     * The tag sheet reports the same tag on check and uncheck, so it is added when missing and
     * removed when present.
     */
    public void onTagAsigned(AttachmentTag attachmentTag, View view) {
        ArrayList<AttachmentTag> tags = tagsOf(attachmentTag.getAttachmentId());
        // ArrayList.remove matches by equals; if nothing was removed, the tag is added.
        if (!tags.remove(attachmentTag)) {
            tags.add(attachmentTag);
        }
        // view must be this attachment's row, because its tag text is rewritten.
        showTags(view, attachmentTag.getAttachmentId());
    }

    private void fetch(final Attachment attachment) {
        // The context is held weakly by the task.
        new NewWallTask.FetchAttachment(new WeakReference<>(context), new CustomListener.GetRecordedVWeetListener() {
            @Override
            public void onSuccess(byte[] data, long forUserId) {
                try {
                    // The name is prefixed with the attachment id, so files with the same name
                    // from different attachments don't collide. A repeat fetch overwrites the
                    // earlier copy.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Attachments/"
                            + attachment.getAttachmentId() + "_" + new File(attachment.getFileName() != null ? attachment.getFileName() : "file").getName());
                    // Creates the folders on the first fetch.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    // Any failure while writing, playing or opening is caught below and only
                    // printed.
                    open(file, attachment.getMimeType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, attachment.getUrl(), loggedInUserId).fetchAttachment();
    }

    private void open(File file, String mimeType) throws Exception {
        // Audio is checked before the viewer, so audio never leaves the app.
        if (mimeType.startsWith("audio")) {
            // setDataSource works only on an idle player, and the reset inside releaseMediaPlayer
            // puts it there.
            releaseMediaPlayer();
            mediaPlayer.setDataSource(file.getPath());
            // prepare blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            return;
        }
        try {
            // The authority must match a FileProvider the app declares, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider", file);
            // The read grant lets the chosen viewer open the content URI.
            context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops any playback and resets the player without releasing it, so the player can take a new
     * source; the owner releases it.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
    }
}
