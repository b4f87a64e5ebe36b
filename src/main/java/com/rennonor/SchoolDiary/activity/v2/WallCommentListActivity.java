/*
 * Shows one message thread and sends replies to it, keeping a local database copy in step with the
 * server. Every send first stores a row under a millisecond local id, shows it as pending and adds
 * that id to Constants.sendingMessages; a listener then swaps in the server id or marks the row as
 * failed. When conversationThreadID is above 0 a reply goes out as a VWeetCommentTask; otherwise
 * prepareToSendFirstMessage and sendFirstMessage build a NewMessage, and the screen usually
 * closes. Attachments come back through onActivityResult or onRequestPermissionsResult, both keyed
 * by request codes. Broadcast receivers registered in onResume and unregistered in onStop refresh
 * the list while the screen is in front.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.UserPreferenceManager;
import com.rennonor.SchoolDiary.activity.BaseActivity;
import com.rennonor.SchoolDiary.activity.ImageZomentActivity;
import com.rennonor.SchoolDiary.activity.WallpaperGalleryActivity;
import com.rennonor.SchoolDiary.activity.v3.ProfileDetailsActivity;
import com.rennonor.SchoolDiary.adapter.MyWallResponseCommentAdapter;
import com.rennonor.SchoolDiary.async.MessageTask;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.VWeetTask;
import com.rennonor.SchoolDiary.async.WallTask;
import com.rennonor.SchoolDiary.datalayer.ChannelQueries;
import com.rennonor.SchoolDiary.datalayer.WallQueries;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.fragments.AttachmentOptionsFragment;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.Authorization;
import com.rennonor.SchoolDiary.pojo.ChatMessage;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.DocsDetails;
import com.rennonor.SchoolDiary.pojo.MessageResponse;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.NewMessage;
import com.rennonor.SchoolDiary.pojo.PushDetails;
import com.rennonor.SchoolDiary.pojo.Tag;
import com.rennonor.SchoolDiary.pojo.UserResponse;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.pojo.WallResponse;
import com.rennonor.SchoolDiary.util.BitmapUtils;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.Constants;
import com.rennonor.SchoolDiary.util.DateUtils;
import com.rennonor.SchoolDiary.util.FileUtils;
import com.rennonor.SchoolDiary.util.IOUtils;
import com.rennonor.SchoolDiary.util.Logger;
import com.rennonor.SchoolDiary.util.MediaSounds;
import com.rennonor.SchoolDiary.view.CustomDialogClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WallCommentListActivity extends BaseActivity implements View.OnClickListener, AttachmentOptionsFragment.Listener {
    /**
     * Compared with the screenId passed to setVisible: 1 shows the record container and hides the
     * image container, and any other value does the reverse.
     */
    private static int AUDIO_VIEW = 1;
    /**
     * The OPTION_ values are stored in optionsItemSelected by onOptionSelected. The image holder's
     * click handler only tells OPTION_GALLERY apart from the rest, and anything else opens the
     * camera.
     */
    private static int OPTION_AUDIO = 1;
    private static int OPTION_GALLERY = 2;
    private static int OPTION_CAMERA = 3;
    /**
     * True from onResume to onPause. It gates the send and receive sounds in replyListener and
     * receiver. Being static, it is shared by every instance of this screen in the process.
     */
    public static boolean isChatVisible = false;
    /**
     * Reset to false in each onResume.
     */
    public static boolean isReadyForReply = false;
    /**
     * Set to the open thread's id in onResume and cleared to an empty string in onPause, so it is
     * non-empty only while the screen is in front.
     */
    public static String currentThreadId = "";
    /**
     * Set to the thread id in onResume, and to the local id when a first message is stored in
     * prepareMessageToAddInDB.
     */
    public static String previousThreadId = "";
    /**
     * Holds the local id returned by prepareMessageToAddInDB for the most recent first message.
     */
    public static String previousLocalThread = "";
    /**
     * Set to null in onCreate. After a successful first send it becomes a one-item list holding
     * the server thread id of the last returned response.
     */
    public static ArrayList<String> previousThreadIds;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * False while the record view is open after RECORD_AUDIO. Set back to true by setTheList,
     * addLastitemInList and the cancel button.
     */
    public static boolean btnRecordViewEnable = true;
    private boolean isShow;
    private ListView listMessages;
    private ArrayList<WallResponse> wallList;
    private MyWallResponseCommentAdapter adapter;
    private EditText edtMessage;
    private ImageView imageViewHolder;
    private LinearLayout layoutRecordContainer, lyCompose, lyRecord;
    private MediaPlayer mediaPlayer;
    /**
     * Zero means no server thread exists yet. Each send path checks "> 0" to choose between a
     * reply on this thread and a brand-new first message.
     */
    private long conversationThreadID = 0;
    /**
     * The id of the first message in the loaded list. Each reply response carries it as its id.
     */
    private long conversationMessageID = 0;
    private String searchItem;
    /**
     * A reusable template for the next outgoing reply. The send methods set its text and type,
     * prepareWallResponseObject fills the rest and stores it, and then the field is replaced with
     * a fresh object.
     */
    private WallResponse preparedWallResponse;
    private MenuItem menuProfile;
    private Context context;
    /**
     * A contact whose id is 0 counts as absent: sendFirstMessage and prepareWallItem then fall
     * back to the tag or to the default recipient.
     */
    private MyContact contact = new MyContact();
    private String msg ="";
    private Uri outputFileUri;
    private Uri documentUri;
    private Child selectedChild;
    /**
     * Read from the intent only when the "isHomeWork" extra is present. When true, replies are
     * tied to channelMessageId, the subtitle is skipped, and the screen stays open after a first
     * message.
     */
    private boolean isHomeWork = false;
    private long channelMessageId = 0;
    private Toolbar toolbar;
    private Button btnRecord;
    private TextView txtTicTicTime;
    /**
     * The record button works as a three-state machine. Both flags false means the next press
     * starts recording, isRecording means it stops recording, and isRecordingFinish means it plays
     * or stops the recording.
     */
    private boolean isRecordingFinish = false, isRecording = false;
    private MediaRecorder myRecorder;
    /**
     * Local files for the pending audio, video and image. The send buttons act only when the
     * matching path is non-empty, and clearRecording sets the audio path to null.
     */
    private String recordedSoundFilePath,videoFilePath, imageFilePath;
    private Tag tag;
    private Bitmap mProfilePictureBitmap;
    private LinearLayout layoutImageContainer;
    /**
     * Remembers the last attachment option chosen, so that tapping the image holder repeats a
     * gallery pick or a camera capture.
     */
    private int optionsItemSelected;
    /**
     * Seconds elapsed during playback. TimerIncreaseTask increments it each second, and it is
     * reset to 0 wherever playback stops.
     */
    int temp = 0;
    /**
     * Counter counts recording time down with a four-minute cap, while timerIncreasing counts
     * playback time up. Each is cancelled on its own stop path.
     */
    private Counter counter;
    private Timer timerIncreasing;
    private Uri mImgURI;
    private SqliteHelper.DatabaseHandler db;
    private boolean isBackPressed;
    /**
     * Files returned by the document picker (request 7). setPDFFile sends them as the type that
     * was stored in multipleDocMimeType before the picker was launched.
     */
    private List<DocsDetails> attachedFiles;
    private String multipleDocMimeType;
    /**
     * Passed to AttachmentOptionsFragment. It is set to true when the thread is closed or the
     * author's role is ignored, and invalidateOptionsMenu is called at the same time.
     */
    private boolean hide_action_menu;
    /**
     * Created by prepareToSendFirstMessage. sendFirstMessage and prepareWallItem both dereference
     * it and its schedule, so that call must come first.
     */
    private NewMessage newMessage;

    /**
     * init must run before loadDetails, because loadDetails reads db, the views, isHomeWork and
     * contact, which init sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_response_comment_activity);
        context = this;
        init();
        previousThreadIds = null;
        loadDetails();
    }

    /**
     * Starts a new outgoing message whose schedule delivers it now, in GMT. Every first-message
     * path calls this just before sendFirstMessage.
     */
    private void prepareToSendFirstMessage() {
        newMessage = new NewMessage();
        NewMessage.Schedule newMessageSchedule = new NewMessage.Schedule();

        newMessageSchedule.setDeliverOn(DateUtils.localToGMT(Calendar.getInstance().getTime()));

        newMessage.setSchedule(newMessageSchedule);

    }

    /**
     * Builds the first message of a new thread: it picks the recipients, sets the creator,
     * attaches a body that depends on the type, stores a local copy, appends it to the list and
     * starts NewMessageTask1. Any exception, such as a file that cannot be read, is caught, and
     * the method returns null after printing the stack trace.
     */
    private NewMessage sendFirstMessage(String messageType, String text, ArrayList<String> attachments) {

        // The shared flag is raised before anything else, so it stays set even when the send fails
        // below.
        Constants.NEED_WALL_ADD = true;
        try {
            long recipients[] = null, broadCastIds[] = null;

            // Recipients are chosen in this order: a contact with a nonzero id, then a tag, then
            // the user's default recipient. For example, a tag with id "7" and three members gives
            // three recipient ids and broadCastIds [7].
            if (contact != null && contact.getId()!=0) {
                recipients = new long[1];
                recipients[0] = contact.getId();
            } else if (tag != null) {
                recipients = new long[tag.getMembers().size()];
                int i = 0;
                for (Tag.Memb memb : tag.getMembers()) {
                    recipients[i]=Long.parseLong(memb.getId());
                    i++;
                }
                broadCastIds = new long[1];
                broadCastIds[0] = Long.parseLong(tag.getId());
            } else {
                // The default recipient's id is stored as a string and is parsed to a long here.
                recipients = new long[1];
                recipients[0] = Long.parseLong(UserPreferenceManager.Companion.forUser(loggedInUserId, context).getDefaultRecipient().getId());
            }

            // Maps each generated media key to its local file path. prepareWallItem uses it so
            // that the stored row points at the files on the device, not at the encoded streams.
            Map<String, String> mediaMap = new HashMap<>();

            Calendar calendar = Calendar.getInstance();
            newMessage.setTimestamp(DateUtils.localToGMT(calendar.getTime()));

            Wall.CreatedBy createdBy = new Wall.CreatedBy();

            UserResponse currentUser = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getCurrentUser();
            createdBy.setFirstName(currentUser.getFirstName());
            createdBy.setLastName(currentUser.getLastName());
            createdBy.setId(currentUser.getId());
            createdBy.setImageUrl(currentUser.getImageUrl());
            newMessage.setCreatedBy(createdBy);
            newMessage.setMessageType(messageType);

            // Replaces the schedule set by prepareToSendFirstMessage with one built from this
            // calendar instance, so the timestamp and deliverOn share the same instant.
            NewMessage.Schedule newMessageSchedule = new NewMessage.Schedule();

            newMessageSchedule.setDeliverOn(DateUtils.localToGMT(calendar.getTime()));
            newMessage.setSchedule(newMessageSchedule);


            newMessage.setRecipients(recipients);
            newMessage.setTags(broadCastIds);

            // Only these types carry media, and a video goes as an image does. Any other type leaves
            // media unset and is still stored and sent.
            if (messageType.equals("text/plain")) {
                newMessage.setMedia(null);
                newMessage.setText(text);
            } else if (messageType.equals("audio/mp3")) {
                // Each file is read completely in 1024-byte chunks and Base64-encoded in memory.
                // For example, a 3000-byte file is read as 1024, 1024 and 952 bytes, then read
                // returns -1.
                ArrayList<NewMessage.Media> data = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    NewMessage.Media media = new NewMessage.Media();
                    FileInputStream imageInFile = new FileInputStream(attachments.get(i));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = imageInFile.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    media.setStream(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                    media.setKey(IOUtils.getGUID());
                    media.setMimeType("audio/mp3");
                    data.add(media);
                    mediaMap.put(media.getKey(), attachments.get(i));
                    imageInFile.close();
                }
                newMessage.setMedia(data);

                // After a media message, the record bar is swapped back for the compose bar.
                lyRecord.setVisibility(View.GONE);
                lyCompose.setVisibility(View.VISIBLE);

            } else if (messageType.equals("image/jpg") || messageType.equals("video/3gp")) {
                ArrayList<NewMessage.Media> data = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    NewMessage.Media media = new NewMessage.Media();
                    FileInputStream imageInFile = new FileInputStream(attachments.get(i));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = imageInFile.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    media.setStream(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                    media.setKey(IOUtils.getGUID());
                    media.setMimeType(messageType);
                    data.add(media);
                    mediaMap.put(media.getKey(), attachments.get(i));
                    imageInFile.close();
                }
                newMessage.setMedia(data);

                lyRecord.setVisibility(View.GONE);
                lyCompose.setVisibility(View.VISIBLE);
            }

            else if (messageType.equals("application/pdf")) {
                ArrayList<NewMessage.Media> data = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    NewMessage.Media media = new NewMessage.Media();
                    FileInputStream imageInFile = new FileInputStream(attachments.get(i));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = imageInFile.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    media.setStream(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                    media.setKey(IOUtils.getGUID());
                    media.setMimeType("application/pdf");
                    data.add(media);
                    mediaMap.put(media.getKey(), attachments.get(i));
                    imageInFile.close();
                }
                newMessage.setMedia(data);
                lyRecord.setVisibility(View.GONE);
                lyCompose.setVisibility(View.VISIBLE);
            } else if (messageType.equals("application/msword")) {
                ArrayList<NewMessage.Media> data = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    NewMessage.Media media = new NewMessage.Media();
                    FileInputStream imageInFile = new FileInputStream(attachments.get(i));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = imageInFile.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    media.setStream(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                    media.setKey(IOUtils.getGUID());
                    // The message type stays "application/msword", but each attachment's own mime
                    // type comes from its path, so other office formats keep their real type.
                    media.setMimeType(IOUtils.getMimeTypeFromPath(attachments.get(i)));
                    data.add(media);
                    mediaMap.put(media.getKey(), attachments.get(i));
                    imageInFile.close();
                }
                newMessage.setMedia(data);
                lyRecord.setVisibility(View.GONE);
                lyCompose.setVisibility(View.VISIBLE);
            }

            // The local id is the current time in milliseconds. It identifies the pending row and
            // is the key in sendingMessages until the listener swaps in server ids.
            String localThreadId = prepareMessageToAddInDB(newMessage, mediaMap);
            previousLocalThread = localThreadId;
            // Returns the adapter count after the append, which is the 1-based list position. It
            // is handed to the task as the position argument.
            int count = addLastitemInList(Long.parseLong(localThreadId), true);
            if (!Constants.sendingMessages.contains(Long.parseLong(localThreadId))) {
                Constants.sendingMessages.add(Long.parseLong(localThreadId));
            }

            String category= null;

            // The category extra is optional and is passed through as null when it is absent.
            if(getIntent().getExtras().containsKey("category"))
                category= (String) getIntent().getSerializableExtra("category");

            Long childID = null;

            if(selectedChild != null)
                childID = selectedChild.getId();

            // Homework replies are given the fixed category "Others" and linked to their channel
            // message.
            if(isHomeWork) {
                newMessage.setCategory("Others");
                newMessage.setChannelMessageId(channelMessageId);
            }

            // The result comes back to listener with the same local id string, which onSuccess and
            // onError use to find the pending row.
            TaskExecutor.execute(new MessageTask.NewMessageTask1(context, newMessage, listener,
                    "" + localThreadId, count, childID, category, loggedInUserId));

            return newMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hides the keyboard, uses the current time in milliseconds as the local id, marks the message
     * delivered and stores a Wall row. For example, at millis 5000 the thread id and local id are
     * both "5000".
     */
    private String prepareMessageToAddInDB(NewMessage message, Map<String, String> mediaMap) {
        IOUtils.hideKeyBoard(edtMessage.getApplicationWindowToken());
        long localMessageId = Calendar.getInstance().getTimeInMillis();
        String localThreadId = "" + localMessageId;
        previousThreadId = localThreadId;
        message.setDelivered(true);
        prepareWallItem(localThreadId, localThreadId, mediaMap);
        return "" + localMessageId;
    }

    /**
     * Builds the local Wall row for a first message. Its id and thread id are both localId until
     * UpdateMessages rewrites them with server values.
     */
    private void prepareWallItem(String threadId, String localId, Map<String, String> mediaMap) {
        Wall wall = new Wall();
        wall.setLocalId(localId);
        Calendar calendar = Calendar.getInstance();
        wall.setId(Long.parseLong(localId));
        wall.setThreadId(Long.parseLong(threadId));

        UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
        Wall.CreatedBy createdBy = new Wall.CreatedBy();
        UserResponse currentUser = preference.getCurrentUser();
        createdBy.setFirstName(currentUser.getFirstName());
        createdBy.setLastName(currentUser.getLastName());
        createdBy.setId(currentUser.getId());
        createdBy.setImageUrl(currentUser.getImageUrl());
        createdBy.setRole(preference.getUserRole());
        wall.setCreatedBy(createdBy);
        wall.setTimestamp(DateUtils.localToGMT(calendar.getTime()));

        Wall.Schedule schedule = new Wall.Schedule();
        schedule.setDeliverOn(newMessage.getSchedule().getDeliverOn());
        // The end date is computed by DateUtils.getDateWith_30Days from the same calendar, then
        // converted to GMT.
        schedule.setEndDate(DateUtils.localToGMT(DateUtils.getDateWith_30Days(calendar)));
        Wall.Schedule.TriggerLocation location = new Wall.Schedule.TriggerLocation();
        location.setLatitude("0");
        location.setLongitude("0");
        schedule.setTriggerLocation(null);
        wall.setSchedule(schedule);
        wall.setRead(true);
        wall.setOwned(true);
        // Stored as read and owned but not delivered, so the row shows as pending until the server
        // answers.
        wall.setDelivered(false);

        // Text keeps its body. Audio, image and document rows store media keys that map to local
        // paths, while video stores videoFilePath as a single media path.
        if (newMessage.getMessageType().equals("text/plain")) {
            wall.setMessageType(newMessage.getMessageType());
            wall.setText(newMessage.getText());
        } else if (newMessage.getMessageType().equals("audio/mp3")) {
            if (mediaMap != null) {
                wall.setMessageType(newMessage.getMessageType());
                ArrayList<Wall.MediaKeys> mediaKeys = new ArrayList<>();
                for (NewMessage.Media media : newMessage.getMedia()) {
                    Wall.MediaKeys keys = new Wall.MediaKeys();
                    keys.setKey(media.getKey());
                    keys.setPath(mediaMap.get(media.getKey()));
                    mediaKeys.add(keys);
                }
                wall.setMediaKeys(mediaKeys);
            }
        } else if (newMessage.getMessageType().equals("image/jpg")) {
            if (mediaMap != null) {
                wall.setMessageType(newMessage.getMessageType());
                ArrayList<Wall.MediaKeys> mediaKeys = new ArrayList<>();
                for (NewMessage.Media media : newMessage.getMedia()) {
                    Wall.MediaKeys keys = new Wall.MediaKeys();
                    keys.setKey(media.getKey());
                    keys.setPath(mediaMap.get(media.getKey()));
                    mediaKeys.add(keys);
                }
                wall.setMediaKeys(mediaKeys);
            }
        } else if (newMessage.getMessageType().equals("video/3gp")) {
            wall.setMessageType(newMessage.getMessageType());
            wall.setMediaPath(videoFilePath);
        } else if ((newMessage.getMessageType().equals("application/pdf")
                || newMessage.getMessageType().equals("application/msword")) && mediaMap != null) {
            wall.setMessageType(newMessage.getMessageType());
            ArrayList<Wall.MediaKeys> mediaKeys = new ArrayList<>();
            for (NewMessage.Media media : newMessage.getMedia()) {
                Wall.MediaKeys keys = new Wall.MediaKeys();
                keys.setKey(media.getKey());
                keys.setPath(mediaMap.get(media.getKey()));
                mediaKeys.add(keys);
            }
            wall.setMediaKeys(mediaKeys);
        }

        // The recipient list repeats the choice made in sendFirstMessage. The tag case also
        // records the tag's name and broadcast id on the row.
        ArrayList<MyContact> recipientList = new ArrayList<>();
        Logger.logger("tag ////////  1  = " + new Gson().toJson(tag));
        Logger.logger("tag contact ////////  1  = " + new Gson().toJson(this.contact));

        if (this.contact != null && this.contact.getId() != 0) {
            Logger.logger("tag contact ////////  2  = " + new Gson().toJson(this.contact));
            recipientList.add(this.contact);
        } else if (tag != null) {
            wall.setTagName(tag.getName());
            wall.setBroadcastId(Long.parseLong(tag.getId()));
            Logger.logger("tag.getMembers() = " + new Gson().toJson(tag.getMembers()));
            for (Tag.Memb memb : tag.getMembers()) {
                Logger.logger("member = " + memb.getRole());
                MyContact member = new MyContact();
                member.setFirstName(memb.getFirstName());
                member.setLastName(memb.getLastName());
                member.setId(Long.parseLong(memb.getId()));
                member.setImageUrl(memb.getImageUrl());
                member.setRole(memb.getRole());
                recipientList.add(member);
            }
        } else {
            MyContact recipient = new MyContact();
            Authorization.DefaultRecipient defaultRecipient = preference.getDefaultRecipient();
            recipient.setFirstName(defaultRecipient.getFirstName());
            recipient.setLastName(defaultRecipient.getLastName());
            recipient.setId(Long.parseLong(defaultRecipient.getId()));
            recipient.setImageUrl(defaultRecipient.getImageUrl());
            Logger.logger("defaultRecipient = " + defaultRecipient.getRole());
            recipient.setRole(defaultRecipient.getRole());
            recipientList.add(recipient);
        }

        wall.setThreadStatus("open");
        wall.setRecipients(recipientList);

        // A teacher covered by module EURO73 gets "approved" only when the first recipient has a
        // role other than "user". Module G7W64J always gives a teacher "pendingApproval", and
        // everyone else gets "approved". For example, under EURO73 a teacher writing to a "user"
        // gets pendingApproval.
        if (Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId) && preference.getUserRole().equals("teacher")) {
            if (recipientList.size() > 0) {
                // Only the first recipient's role decides whether approval is needed
                MyContact firstRecipient = recipientList.get(0);
                // A null role counts the same as "user" here and leads to pendingApproval.
                if (firstRecipient.getRole() != null && !firstRecipient.getRole().equals("user")) {
                    wall.setStatus("approved");
                } else {
                    wall.setStatus("pendingApproval");
                }
            } else {
                wall.setStatus("pendingApproval");
            }
        } else if (Common.INSTANCE.checkModule(context, "G7W64J", loggedInUserId)
                && preference.getUserRole().equals("teacher")) {
            wall.setStatus("pendingApproval");
        } else {
            wall.setStatus("approved");
        }

        Logger.logger("Wall to Store in DB on Post = " + new Gson().toJson(wall));
        // The row goes into the database before the list reads it back through addLastitemInList.
        db.addChatMessagesInDB(wall, true);
    }

    /**
     * Handles the result of a first message. A homework reply with a non-empty response saves the
     * server thread id for the channel message, sets result -1 (RESULT_OK) and finishes. The
     * response list is then used to update local rows in the background.
     */
    CustomListener.NewMessageSendListener1 listener = new CustomListener.NewMessageSendListener1() {
        @Override
        public void onSuccess(final ArrayList<MessageResponse> list, final String localMsgId, int position, final String messageType) {
            if(isHomeWork)
            {
                if(list.size() > 0){
                    new ChannelQueries().saveThreadIdInDB(list.get(0).getThreadId(),
                            WallCommentListActivity.this.channelMessageId);
                    WallCommentListActivity.this.setResult(-1);
                    finish();
                }
            }

            Logger.logger("In Message Listener 1 = "+list.size());
            Logger.logger("localMsgId after calling = " + localMsgId);

            previousThreadIds = new ArrayList<>();
            // Records the thread id of the last response in the list.
            previousThreadIds.add("" + list.get(list.size() - 1).getThreadId());
            TaskExecutor.execute(new UpdateMessages(list, localMsgId, messageType));
        }

        @Override
        public void onError(String localMsgId) {
            // Long.valueOf makes this call remove(Object) and not remove(int index), so the entry
            // for the local id is removed rather than the element at that position.
            Constants.sendingMessages.remove(Long.valueOf(Long.parseLong(localMsgId)));
            db.updateMessageAsFail(localMsgId, channelMessageId, isHomeWork);

        }
    };

    /**
     * Used by the homework branch of loadDetails. Server messages are shown at once, saved to the
     * database, and then the whole thread is reloaded from the database and shown again.
     */
    CustomListener.MyWallDetailsListener myWallDetailsListener = new CustomListener.MyWallDetailsListener() {
        @Override
        public void onSuccess(ChatMessage message) {

            // conversationMessageID is updated only when the server returns at least one message.
            wallList = message.getMessages();

            if (wallList != null && wallList.size() > 0) {
                conversationMessageID = wallList.get(0).getId();
                setTheList(wallList);
            }

            if(message.getMessages() !=null && message.getMessages().size() >0) {
                db.addChatDetailsToDB(message.getMessages(), channelMessageId, isHomeWork);
            }

            // After the save, the list is rebuilt from the database, so rows that exist only
            // locally, such as pending sends, also appear.
            wallList = db.getAllChatDetails(conversationThreadID);
            setTheList(wallList);
        }

        @Override
        public void onError(String message) {

        }
    };

    /**
     * Keeps a list in preferences of message ids whose read receipt failed. Success removes the id
     * and failure adds it without duplicates. For example, a failure for 42 gives ["42"], and a
     * later success for 42 empties the list.
     */
    CustomListener.MessageReadListener messageReadListener = new CustomListener.MessageReadListener() {
        @Override
        public void onSuccess(String result, long messageId, long loggedInUserId) {
            UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
            ArrayList<String> messgesInReadlist = preference.getMessagesToRead();
            if (messgesInReadlist == null)
                messgesInReadlist = new ArrayList<>();

            if (messgesInReadlist.contains("" + messageId)) {
                messgesInReadlist.remove("" + messageId);
                preference.setMessagesToRead(messgesInReadlist);
            }
        }

        @Override
        public void onError(long messageId, long loggedInUserId) {
            UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
            ArrayList<String> messagesToRead = preference.getMessagesToRead();

            if (messagesToRead == null)
                messagesToRead = new ArrayList<>();

            if (!messagesToRead.contains("" + messageId)) {
                messagesToRead.add("" + messageId);
                preference.setMessagesToRead(messagesToRead);
            }
        }
    };

    /**
     * Sends a footer label to an action by substring, tested in this order: "audio" opens the
     * record view, "video" opens the video dialog, "gallery" starts the multi-pick (request 6),
     * and anything else opens the camera (request 1) with a random name from 0 to 999.
     */
    CustomListener.FooterMenuSelectedListener footerMenuSelectedListener = new CustomListener.FooterMenuSelectedListener() {
        @Override
        public void clickedItem(String clicked) {
            if (clicked.contains("audio")) {
                setVisible(AUDIO_VIEW);
            } else if (clicked.contains("video")) {
                showDialogList();
            } else if (clicked.contains("gallery")) {
                Intent intent = new Intent("com.rennonor.ACTION_MULTIPLE_PICK");
                startActivityForResult(intent, 6);
            } else {
                Random random = new Random();
                imageFilePath = Environment.getExternalStorageDirectory() + "/School Diary" +
                        "" + "/Media/School Diary Images" + "" +
                        "/" + random.nextInt(1000) + ".jpg";
                Uri outputIntentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputIntentUri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider",
                            new File(imageFilePath));
                } else {
                    outputIntentUri = Uri.fromFile(new File(imageFilePath));
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputIntentUri);
                startActivityForResult(intent, 1);

            }
        }
    };

    /**
     * Opens the per-user database, reads the homework extras, then sets up the toolbar, the header
     * tap, the child resolution, the wallpaper, pull-to-refresh and the views used later. If
     * getting the database throws, db stays null.
     */
    private void init() {

        try {
            // Every later database call goes through this handler for the logged-in user.
            db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both extras are read only when "isHomeWork" is present. Otherwise isHomeWork stays false
        // and channelMessageId stays 0.
        if (getIntent().getExtras().containsKey("isHomeWork")) {
            isHomeWork=getIntent().getBooleanExtra("isHomeWork",false);
            channelMessageId = getIntent().getLongExtra("channelMessageId",0);
        }

        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView btnAttachment = findViewById(R.id.buttonAttachment);
        btnAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen option comes back through onOptionSelected. hide_action_menu lets the
                // sheet know the thread's actions are hidden.
                AttachmentOptionsFragment fragment = AttachmentOptionsFragment.Companion.newInstance(hide_action_menu);
                fragment.show(getSupportFragmentManager(), "FullScreenDialog");
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);

        // A toolbar tap opens the other party's profile, loaded from the database by contact id,
        // unless the current user's role is "user".
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);
                String currentUserRole = preference.getUserRole();

                if (!currentUserRole.equalsIgnoreCase("user")) {

                    MyContact contactDetails = db.getContact("" + contact.getId());
                    Intent intent = new Intent(WallCommentListActivity.this, ProfileDetailsActivity.class);
                    intent.putExtra("contact_details", contactDetails);
                    intent.putExtra("threadId", conversationThreadID);
                    startActivity(intent);

                }
            }
        });


        // When the intent carries a null child_details, the child is looked up among the stored
        // contact's children. This happens only when that contact's role is "user".
        if (getIntent().getExtras().containsKey("child_details")) {
            selectedChild = (Child) getIntent().getSerializableExtra("child_details");

            if (selectedChild == null) {
                Object localContact = getIntent().getSerializableExtra("contact_details");

                if (localContact instanceof MyContact) {
                    this.contact = (MyContact) localContact;

                    MyContact server_contact = db.getContactWithChildDetail("" + contact.getId());


                    if (server_contact != null && server_contact.getRole().equals("user")) {

                        List<Child> child_list = server_contact.getChildren();

                        // A child matches when its full name equals the contact's first name. If
                        // several match, the last one wins.
                        for (Child child : child_list) {
                            if (child.getFullName().equals(contact.getFirstName())) {
                                selectedChild = child;
                            }
                        }
                    } else {
                        selectedChild = null;
                    }
                }
            }
        }

        // A wallpaper value shorter than 3 characters is taken as the suffix of a drawable named
        // "image" plus that value, so "5" gives image5. Longer values are treated as a file path
        // and decoded as a bitmap.
        String chatWallPaper = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getChatWallpaper();
        if (chatWallPaper != null) {
            if (chatWallPaper.length() < 3) {
                int imageId = context.getResources().getIdentifier("image"
                        + chatWallPaper, "drawable", context.getPackageName());
                findViewById(R.id.list_parent).setBackgroundResource(imageId);
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(chatWallPaper, options);
                Drawable d = new BitmapDrawable(getResources(), bitmap);

                findViewById(R.id.list_parent).setBackground(d);

            }
        }


        layoutImageContainer = (LinearLayout) findViewById(R.id.layoutImageContainer);

        layoutRecordContainer = (LinearLayout) findViewById(R.id.layoutRecordContainer);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        imageViewHolder = (ImageView) findViewById(R.id.imageViewHolder);

        // Pull-to-refresh fetches older messages. setTheList clears the spinner once the list is
        // redrawn.
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOlderThan();
            }
        };

        swipeRefreshLayout.setColorSchemeColors(Color.GRAY, Color.GREEN, Color.BLUE, Color.RED);
        // This second call replaces the colours set just above.
        swipeRefreshLayout.setColorSchemeColors(context.getResources().getColor(R.color.theme_blue),
                Color.YELLOW, context.getResources().getColor(R.color.light_blue));

        swipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);

        // Repeats the last attachment choice: the gallery multi-pick (request 6) or a camera
        // capture (request 1) to a random file.
        imageViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (optionsItemSelected == OPTION_GALLERY) {
                    Intent intent = new Intent("com.rennonor.ACTION_MULTIPLE_PICK");
                    startActivityForResult(intent, 6);
                } else {
                    Random random = new Random();
                    imageFilePath = Environment.getExternalStorageDirectory() + "/School Diary" +
                            "" + "/Media/School Diary Images" + "" +
                            "/" + random.nextInt(1000) + ".jpg";
                    Uri outputIntentUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        outputIntentUri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider",
                                new File(imageFilePath));
                    } else {
                        outputIntentUri = Uri.fromFile(new File(imageFilePath));
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputIntentUri);
                    startActivityForResult(intent, 1);

                }

            }
        });

        listMessages = (ListView) findViewById(R.id.listMessages);

        preparedWallResponse = new WallResponse();

        // This player is shared with each adapter built in setTheList. onResume and doRecording
        // each create a new one.
        mediaPlayer = new MediaPlayer();

        edtMessage = (EditText) findViewById(com.rennonor.npsdiary.R.id.edtMessage);

        lyCompose = (LinearLayout) findViewById(com.rennonor.npsdiary.R.id.lyCompose);

        lyRecord = (LinearLayout) findViewById(com.rennonor.npsdiary.R.id.lyRecord);
        // The record bar starts hidden. setVisible shows it and the cancel button hides it again.
        lyRecord.setVisibility(View.GONE);
        btnRecord = (Button) findViewById(com.rennonor.npsdiary.R.id.btnRecord);

        txtTicTicTime = (TextView) findViewById(com.rennonor.npsdiary.R.id.txtTicTicTime);

        IOUtils.buttonEffect(findViewById(com.rennonor.npsdiary.R.id.btnCancel));
        IOUtils.buttonEffect(findViewById(R.id.btnSendText));
        IOUtils.buttonEffect(findViewById(R.id.btnSendAudio));
        IOUtils.buttonEffect(findViewById(R.id.btnSendImage));
        IOUtils.buttonEffect(findViewById(R.id.btnRecordView));
        IOUtils.buttonEffect(findViewById(com.rennonor.npsdiary.R.id.btnRecord));

    }

    /**
     * Reads the intent in one of four ways: an existing Wall, a new thread (possibly forwarding a
     * message and finishing), a THREAD_ID outside homework, or homework replies fetched from the
     * server. All except a new thread then load the stored messages, mark unread ones as read and
     * show them. It is rerun from onResume when NEED_CHAT_REFRESH is set.
     */
    @SuppressLint("NewApi")
    private void loadDetails() {

        boolean isNewThread = false;

        searchItem = getIntent().getStringExtra("SEARCH_TEXT");
        UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

        if (getIntent().getExtras().containsKey("wall_details")) {
            Wall wall = (Wall) getIntent().getSerializableExtra("wall_details");
            // With module 2J3S8F, a closed thread hides the compose bar and the action menu.
            // Without the module, the compose bar stays visible.
            if (Common.INSTANCE.checkModule(context, "2J3S8F", loggedInUserId)) {
                if (wall.getThreadStatus() != null && wall.getThreadStatus().equals("closed")) {
                    lyCompose.setVisibility(View.GONE);
                    hide_action_menu = true;
                    invalidateOptionsMenu();
                }
            } else {
                lyCompose.setVisibility(View.VISIBLE);
            }

            // If the thread's author has a role in the current user's ignore list, composing is
            // hidden, but only under module 2J3S8F.
            List<String> ignoreRoles = preference.getCurrentUser().getIgnoreRoles();

            for (int i = 0; i < ignoreRoles.size(); i++) {
                if (Common.INSTANCE.checkModule(context, "2J3S8F", loggedInUserId)) {
                    if (ignoreRoles.get(i).equals(wall.getCreatedBy().getRole())) {
                        lyCompose.setVisibility(View.GONE);
                        hide_action_menu = true;
                        invalidateOptionsMenu();
                        break;
                    }
                } else {
                    lyCompose.setVisibility(View.VISIBLE);
                }
            }


            conversationThreadID = wall.getThreadId();

            setCurrentContact(wall);

            setHeader(wall, null, null);


            Constants.NEED_REFRESH_FOR_READ = true;

            boolean needToClear = false;

            // If any pending push entry points at this message, every stored push entry is dropped
            // and all notifications are cancelled, not only this one.
            for (PushDetails pushDetail : preference.getPushDetails()) {
                if (pushDetail.getMessageId() == wall.getId()) {
                    needToClear = true;
                    break;
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (needToClear) {
                preference.setPushDetails(null);
                notificationManager.cancelAll();
            }

            // Whether this thread is being loaded for the first time decides whether the opening
            // message is marked read here. Later rows are handled by the loop at the end.
            isNewThread = preference.getFirstTimeChatLoading(conversationThreadID);

            if (isNewThread && !wall.isRead()) {
                readAMessage("" + wall.getId());
            }

        } else if (getIntent().getExtras().containsKey("intentNewThread")) {

            if (isHomeWork) toolbar.setTitle("Replies");

            // Shows the keyboard 50 ms later, once the edit field is attached and able to take
            // input.
            edtMessage.postDelayed(new Runnable() {

                public void run() {

                    InputMethodManager imm = (InputMethodManager)

                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(edtMessage, 0);

                }

            }, 50);

            if (getIntent().getExtras().containsKey("contact_details")) {
                Object localContact = getIntent().getSerializableExtra("contact_details");

                if (localContact instanceof MyContact) {
                    this.contact = (MyContact) localContact;

                    setHeader(null, contact, null);

                } else {
                    // Any contact_details value that is not a MyContact is cast to a Tag, and the
                    // full tag is then reloaded from the database by id.
                    Tag localTag = (Tag) localContact;

                    this.tag = db.getTagByID(localTag.getId());

                    setHeader(null, null, tag);

                }
            } else {
                setHeader(null, null, null);
            }

            // For a new thread the list starts empty. A "forword" response is sent again as a
            // first message: text by its body, and media by "attachmentPaths" or else by its own
            // media path.
            if (getIntent().getBooleanExtra("intentNewThread", false)) {

                wallList = new ArrayList<>();

                setTheList(wallList);

                WallResponse response = (WallResponse) getIntent().getSerializableExtra("forword");

                ArrayList<String> temp = new ArrayList<>();

                if (getIntent().getStringArrayListExtra("attachmentPaths") != null)
                    temp = getIntent().getStringArrayListExtra("attachmentPaths");

                // Without a response, the screen stays open and waits for the user to compose the
                // first message.
                if (response != null) {

                    prepareToSendFirstMessage();

                    if ("text/plain".equalsIgnoreCase(response.getMessageType())) {
                        sendFirstMessage("text/plain", response.getText(), null);
                    } else {

                        if (temp != null && temp.size() > 0) {
                            sendFirstMessage(response.getMessageType(), null, temp);
                        } else {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(response.getMediaPath());
                            sendFirstMessage(response.getMessageType(), null, list);
                        }
                    }

                    if (!isHomeWork) finish();
                }

                // Returns early because a new thread has no stored messages to load yet.
                return;
            }
        } else if (getIntent().getExtras().containsKey("THREAD_ID") && !isHomeWork) {

            // Both ids arrive as strings, and a missing MESSAGE_ID would fail in parseLong.
            conversationThreadID = Long.parseLong(getIntent().getStringExtra("THREAD_ID"));
            conversationMessageID = Long.parseLong(getIntent().getStringExtra("MESSAGE_ID"));

            Wall wall = db.getWallItemByThreadId("" + conversationThreadID);

            FirebaseCrashlytics.getInstance().log("wall_Id = " + (wall != null ? wall.getId() : null));

            boolean needToClear = false;
            for (PushDetails pushDetail : preference.getPushDetails()) {
                if (wall != null && pushDetail.getMessageId() == wall.getId()) {
                    needToClear = true;
                    break;
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (needToClear) {
                preference.setPushDetails(null);
                notificationManager.cancelAll();
            }

            setCurrentContact(wall);

            setHeader(wall, null, null);

            Constants.NEED_REFRESH_FOR_READ = true;

            // Sends a read receipt for the message named in the intent. messageReadListener
            // records any failure for a later retry.
            TaskExecutor.execute(new MessageTask.MessageReadTask(context, "" + conversationMessageID,
                    messageReadListener, loggedInUserId));
        } else {
            // The homework path needs the THREAD_ID extra and fetches this thread's responses from
            // the server into myWallDetailsListener.
            if (isHomeWork) {
                conversationThreadID = Long.parseLong(getIntent().getStringExtra("THREAD_ID"));
                if (getIntent().getExtras().containsKey("isHomeWork")) {
                    Wall wall = db.getWallItemByThreadId("" + conversationThreadID);
                    FirebaseCrashlytics.getInstance().log("wall_Id = " + (wall != null ? wall.getId() : null));
                    toolbar.setTitle("Replies");
                    Constants.NEED_REFRESH_FOR_READ = true;
                    TaskExecutor.execute4(new WallTask.WallResponseTask(context, myWallDetailsListener, loggedInUserId, conversationThreadID));
                }
            }
        }
        preparedWallResponse.setThreadId(conversationThreadID);

        wallList = db.getAllChatDetails(conversationThreadID);


        // Every unread row gets a server read receipt and a local read flag. conversationMessageID
        // is set to the first row's id.
        for (WallResponse wallResponse : wallList) {

            conversationMessageID = wallList.get(0).getId();

            if (!wallResponse.getIsRead()) {
                readAMessage("" + wallResponse.getId());
                db.updateReadStatus("" + wallResponse.getId());

            }

        }
        setTheList(wallList);

    }

    /**
     * Makes contact the other party. It starts from the first recipient, and when that recipient
     * is the current user it is overwritten in place with the author's details.
     */
    private void setCurrentContact(Wall wall) {
        UserResponse currentUser = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getCurrentUser();

        FirebaseCrashlytics.getInstance().log("wall_Id = " + (wall != null ? wall.getId() : null));

        if(wall!=null){
            contact = wall.getRecipients().get(0);
            if(contact.getId()== currentUser.getId()) {

                contact.setFirstName(wall.getCreatedBy().getFirstName());
                contact.setLastName(wall.getCreatedBy().getLastName());
                contact.setId(wall.getCreatedBy().getId());
                contact.setImageUrl(wall.getCreatedBy().getImageUrl());
            }
        }
    }

    /**
     * After 1 s, sets the profile menu icon as a rounded bitmap (radius 200). A null URL or a
     * failed load uses the default photo icon. If menuProfile is still null when the runnable
     * runs, nothing changes.
     */
    private void setprofile(final String profileUrl) {
        Handler postHandler = new Handler();
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (profileUrl == null) {
                    if (menuProfile != null) {
                        menuProfile.setIcon(BitmapUtils.getRoundedCornerDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.photo_icon_small), 200));
                    }
                } else {
                    Picasso.get().load(profileUrl).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (menuProfile != null) {
                                menuProfile.setIcon(BitmapUtils.getRoundedCornerDrawable(bitmap, 200));
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            if (menuProfile != null) {
                                menuProfile.setIcon(BitmapUtils.getRoundedCornerDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.photo_icon_small), 200));
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Sets the toolbar title from the thread, the contact or the tag. For a contact whose role is
     * "user", the subtitle lists their children, for example "A (5), B (7)". The subtitle is
     * skipped for homework.
     */
    private void setHeader(Wall wall, MyContact contact1, Tag tag) {

        if (wall == null) {
            if (contact1 != null) {
                MyContact localContact = db.getContactWithChildDetail("" + contact1.getId());
                // The contact field is replaced with the stored record when one exists, which
                // carries the children used for the subtitle.
                this.contact = localContact != null ? localContact : contact1;
                if (contact != null) {
                    if (contact.getLastName() != null) {
                        toolbar.setTitle(contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        toolbar.setTitle(contact.getFirstName());
                    }
                }

                setprofile(this.contact.getImageUrl());


                // The check title.length() > 1 adds ", " before every child after the first.
                if ("user".equals(contact.getRole())) {
                    String title = "";
                    List<Child> children = contact.getChildren();
                    for (Child child : children) {
                        if (title.length() > 1) {
                            title += ", ";
                        }
                        title += child.getFullName() + " (" + child.getGrade().getName() + ")";
                    }

                    if (!isHomeWork)
                        setSubTitle(title);
                }
            } else if (tag != null) {
                toolbar.setTitle(tag.getName());
            }
        } else {
            // If the first recipient is not the logged-in user, the header shows that recipient.
            // Otherwise the user received the thread and the author is shown.
            if (loggedInUserId != wall.getRecipients().get(0).getId()) {
                MyContact localContact = db.getContactWithChildDetail("" + wall.getRecipients().get(0).getId());
                if (localContact != null) {

                    if (localContact.getLastName() != null) {
                        toolbar.setTitle(localContact.getFirstName() + " " + localContact.getLastName());
                    } else {
                        toolbar.setTitle(localContact.getFirstName());
                    }

                    if ("user".equals(localContact.getRole())) {
                        String title = "";
                        List<Child> children = localContact.getChildren();
                        for (Child child : children) {
                            if (title.length() > 1) {
                                title += ", ";
                            }
                            title += child.getFullName() + "(" + child.getGrade().getName() + ")";
                        }

                        if (!isHomeWork)
                            setSubTitle(title);

                    }
                } else {
                    // Without a stored contact, the title is the first name and a space when a
                    // first name exists, followed by the last name.
                    toolbar.setTitle((wall.getRecipients().get(0).getFirstName() != null ? wall.getRecipients().get(0).getFirstName() + " " : "") + wall.getRecipients().get(0).getLastName());
                }
                setprofile(wall.getRecipients().get(0).getImageUrl());

            } else {
                // In this branch the children are listed by first name with no space before the
                // grade.
                MyContact contactDetails = db.getContactWithChildDetail("" + wall.getCreatedBy().getId());
                if (contactDetails != null) {

                    toolbar.setTitle(contactDetails.getFirstName() + " " + contactDetails.getLastName());

                    if ("user".equals(contactDetails.getRole())) {
                        String title = "";
                        List<Child> children = contactDetails.getChildren();
                        for (Child child : children) {
                            if (title.length() > 1) {
                                title += ", ";
                            }
                            title += child.getFirstName() + "(" + child.getGrade().getName() + ")";
                        }

                        if (!isHomeWork)
                            setSubTitle(title);

                    }
                } else {
                    toolbar.setTitle(wall.getCreatedBy().getFirstName() + " " + wall.getCreatedBy().getLastName());
                }
                setprofile(wall.getCreatedBy().getImageUrl());
            }
        }
    }

    /**
     * Handles clicks for the back, send, record and cancel buttons. Each send button checks
     * conversationThreadID to choose between a reply and a first message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                isBackPressed = true;
                finish();
                break;
            // The text is captured into msg before checkEditTextIsEmpty clears the field and
            // validates it.
            case R.id.btnSendText:

                // The keyboard is hidden here only for a new thread, where the screen usually
                // closes after sending.
                if (conversationThreadID <= 0) {
                    IOUtils.hideKeyBoard(edtMessage.getWindowToken());
                }

                msg = edtMessage.getText().toString();

                checkEditTextIsEmpty();
                break;
            case R.id.btnRecordView:
                IOUtils.hideKeyBoard(edtMessage.getWindowToken());
                adapter.releaseMediaPlayer();
                openOptionsMenu();
                break;
            // The image path is checked before the video path, so an image wins when both are set.
            // Without a connection only a toast is shown.
            case R.id.btnSendImage:

                if (conversationThreadID <= 0) {
                    IOUtils.hideKeyBoard(edtMessage.getWindowToken());
                }

                try {

                    if (IOUtils.isConnectingToInternet(context)) {

                        // An existing thread sends a single image reply, while a new thread sends
                        // the image as its first message.
                        if (imageFilePath != null && !TextUtils.isEmpty(imageFilePath)) {
                            if (conversationThreadID > 0) {
                                sendMediaZoment(imageFilePath, 1);
                            } else {
                                prepareToSendFirstMessage();

                                ArrayList<String> list = new ArrayList<>();
                                list.add(imageFilePath);

                                sendFirstMessage("image/jpg", null, list);

                                IOUtils.hideKeyBoard(edtMessage);

                                if (!isHomeWork) finish();
                            }
                        } else if (videoFilePath != null && !TextUtils.isEmpty(videoFilePath)) {
                            if (conversationThreadID > 0) {
                                sendMediaZoment(videoFilePath, 2);
                            } else {
                                prepareToSendFirstMessage();

                                ArrayList<String> list = new ArrayList<>();
                                list.add(videoFilePath);

                                sendFirstMessage("video/3gp", null, list);

                                IOUtils.hideKeyBoard(edtMessage);

                                if (!isHomeWork) finish();
                            }
                        }

                    } else {
                        Toast.makeText(context,getResources().getString(R.string.internet_connection_is_not_working), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Audio is sent only when a recording exists, recording has stopped and the player is
            // idle. Otherwise the press is ignored.
            case R.id.btnSendAudio:

                if (conversationThreadID <= 0) {
                    IOUtils.hideKeyBoard(edtMessage.getWindowToken());
                }

                if (IOUtils.isConnectingToInternet(context)) {
                    if (recordedSoundFilePath != null && !TextUtils.isEmpty(recordedSoundFilePath)) {
                        try {
                            // This guard keeps a recording that is still in progress, or one being
                            // played back, from being sent.
                            if (!isRecording && !mediaPlayer.isPlaying()) {
                                if (conversationThreadID > 0) {
                                    sendAudioZoment();
                                } else {
                                    prepareToSendFirstMessage();

                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(recordedSoundFilePath);

                                    sendFirstMessage("audio/mp3", null, list);
                                    IOUtils.hideKeyBoard(edtMessage.getApplicationWindowToken());

                                    if (!isHomeWork) finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.please_record_message),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, getResources().getString(R.string.internet_connection_is_not_working), Toast.LENGTH_SHORT).show();
                }
                break;
            // Without microphone permission, request code 5 is raised, and
            // onRequestPermissionsResult calls doRecording once it is granted.
            case com.rennonor.npsdiary.R.id.btnRecord:
                if (ContextCompat.checkSelfPermission(WallCommentListActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(WallCommentListActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            5);
                } else {
                    doRecording();
                }
                break;
            // Stops any recording and playback, clears the recording state, then returns to the
            // compose bar with the list enabled and the keyboard shown.
            case com.rennonor.npsdiary.R.id.btnCancel:
                stopMp3Recording();
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    btnRecord.setBackgroundResource(R.drawable.btn_play);
                    if (timerIncreasing != null) {
                        temp = 0;
                        timerIncreasing.cancel();
                        txtTicTicTime.setText("");
                    }
                }

                clearRecording();

                btnRecordViewEnable = true;

                IOUtils.showKeyBoard(edtMessage);

                lyRecord.setVisibility(View.GONE);
                lyCompose.setVisibility(View.VISIBLE);

                enableList();
                break;
            default:
                break;

        }

    }

    /**
     * Undoes the list locking done by RECORD_AUDIO, then scrolls with formatListView.
     */
    private void enableList() {
        edtMessage.requestFocus();
        listMessages.setEnabled(true);
        listMessages.setScrollContainer(true);
        listMessages.setClickable(true);
        listMessages.setFocusable(true);
        listMessages.setFocusableInTouchMode(true);

        formatListView();

    }

    /**
     * Posted so that the selection applies after layout. It scrolls to the last row, or to
     * ImageZomentActivity.position when that is positive, and then resets that value to 0.
     */
    private void formatListView() {
        listMessages.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    listMessages.setSelection(adapter.getCount() - 1);
                }
                if (ImageZomentActivity.position > 0) {
                    listMessages.setSelection(ImageZomentActivity.position);
                    ImageZomentActivity.position = 0;
                }
            }
        });
    }

    /**
     * Option 0 records a new video into a random .3gp file (request 5). Option 1 picks an existing
     * video (request 4).
     */
    protected void showDialogList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_an_option));
        builder.setItems(new String[]{getResources().getString(R.string.capture_video),
                        getResources().getString(R.string.choose_existing_video)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Random random = new Random();
                                videoFilePath = Environment.getExternalStorageDirectory() + "/School Diary" +
                                        "" + "/Media/School Diary Video" + "" +
                                        "/" + random.nextInt(1000) + ".3gp";
                                Uri outputIntentUri;
                                outputIntentUri = Uri.fromFile(new File(videoFilePath));

                                Intent intentCameraVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                intentCameraVideo.putExtra(MediaStore.EXTRA_OUTPUT, outputIntentUri);
                                startActivityForResult(intentCameraVideo, 5);

                                break;
                            case 1:
                                Intent myIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                myIntent.setType("video/*");
                                startActivityForResult(myIntent, 4);
                                break;

                        }
                    }
                });

        builder.show();
    }

    /**
     * The chosen container switches at once, while the compose bar is swapped for the record bar
     * after 300 ms, following the keyboard hide.
     */
    protected void setVisible(final int screenId) {

        IOUtils.hideKeyBoard(edtMessage.getWindowToken());
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                lyCompose.setVisibility(View.GONE);


                lyRecord.setVisibility(View.VISIBLE);

            }
        }, 300);

        if (screenId == AUDIO_VIEW) {
            layoutImageContainer.setVisibility(View.GONE);
            layoutRecordContainer.setVisibility(View.VISIBLE);
        } else {
            layoutImageContainer.setVisibility(View.VISIBLE);
            layoutRecordContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the recording into Base64, stores a pending row, and sends it as an audio reply to
     * this thread. The result goes to replyListener with the list position.
     */
    private void sendAudioZoment() {

        Constants.NEED_WALL_ITEM_REFRESH = true;

        try {
            WallResponse response = new WallResponse();

            FileInputStream imageInFile = new FileInputStream(recordedSoundFilePath);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = imageInFile.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            String imgString = Base64.encodeToString(byteArrayOutputStream.toByteArray(),
                    Base64.DEFAULT);

            imageInFile.close();

            preparedWallResponse.setText(null);

            FileUtils.getFileExtension(recordedSoundFilePath);

            WallResponse.Media media = new WallResponse.Media();
            media.setStream(imgString);
            media.setMimeType("audio/mp3");

            response.setThreadId(conversationThreadID);
            preparedWallResponse.setThreadId(conversationThreadID);

            response.setMedia(media);

            response.setMessageType("audio/mp3");
            preparedWallResponse.setMessageType("audio/mp3");

            long localMessageId = Calendar.getInstance().getTimeInMillis();

            response.setLocalMsgId(localMessageId);

            int position = prepareWallResponseObject(conversationThreadID,
                    localMessageId, "audio/mp3", recordedSoundFilePath);

            response.setId(conversationMessageID);
            // clearRecording sets recordedSoundFilePath to null, so it must run after the file
            // read and the local row, which both use that path.
            clearRecording();
            new VWeetTask.VWeetCommentTask(context,
                    response, "audio/mp3", response.getMedia().getStream(), replyListener, position, loggedInUserId)
                    .execute(conversationThreadID);

            lyRecord.setVisibility(View.GONE);
            lyCompose.setVisibility(View.VISIBLE);


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Encodes a file as a reply of one type code: 1 image, 2 video, 3 PDF, 4 audio, 5 document
     * (with its mime type taken from the path). Any other code leaves the types unset. An
     * unreadable path throws IOException to the caller.
     */
    private void sendMediaZoment(String path, int type) throws IOException {

        Constants.NEED_WALL_ITEM_REFRESH = true;

        WallResponse response = new WallResponse();

        FileInputStream imageInFile = new FileInputStream(path);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = imageInFile.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, read);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();

        FileUtils.getFileExtension(path);

        String imgString = Base64.encodeToString(bytes, Base64.DEFAULT);

        imageInFile.close();

        WallResponse.Media media = new WallResponse.Media();


        // The same type is written to the media, the template and the response, because the local
        // row and the server request are built from separate objects.
        if (type == 1) {
            media.setMimeType("image/jpg");
            preparedWallResponse.setMessageType("image/jpg");
            response.setMessageType("image/jpg");
        } else if (type == 3) {
            media.setMimeType("application/pdf");
            preparedWallResponse.setMessageType("application/pdf");
            response.setMessageType("application/pdf");
        } else if (type == 4) {
            media.setMimeType("audio/mp3");
            preparedWallResponse.setMessageType("audio/mp3");
            response.setMessageType("audio/mp3");
        } else if (type == 2) {
            media.setMimeType("video/3gp");
            preparedWallResponse.setMessageType("video/3gp");
            response.setMessageType("video/3gp");
        } else if (type == 5) {
            media.setMimeType(IOUtils.getMimeTypeFromPath(path));
            preparedWallResponse.setMessageType("application/msword");
            response.setMessageType("application/msword");
        }

        preparedWallResponse.setText(null);
        preparedWallResponse.setThreadId(conversationThreadID);
        response.setThreadId(conversationThreadID);

        media.setStream(imgString);
        response.setMedia(media);

        long messageId = Calendar.getInstance().getTimeInMillis();
        response.setLocalMsgId(messageId);

        int position = prepareWallResponseObject(conversationThreadID, messageId,
                response.getMessageType(), path);

        response.setId(conversationMessageID);

        // The task receives the literal "image/jpg" for every type, while the real type travels in
        // the response's message type.
        new VWeetTask.VWeetCommentTask(context,
                        response, "image/jpg",
                        response.getMedia().getStream(), replyListener,
                        position, loggedInUserId)
                .execute(conversationThreadID);

        lyRecord.setVisibility(View.GONE);
        lyCompose.setVisibility(View.VISIBLE);

    }

    /**
     * position is the message's local id and pos is the 1-based list position, so index pos - 1 is
     * updated. For example, appending to 4 rows gives pos 5 and index 4.
     */
    CustomListener.ChatDetailListener replyListener = new CustomListener.ChatDetailListener() {

        @Override
        public void onSuccess(String data, String url, long position, int pos, long threadId) {
            try {
                if (isChatVisible)
                    new MediaSounds(context, 1);

                // Long.valueOf makes this call remove(Object), so the local id itself is removed
                // from the set.
                Constants.sendingMessages.remove(Long.valueOf(position));
                try {
                    JSONObject object = new JSONObject(data);

                    long messageId = object.getLong("messageId");
                    boolean isDelivered = object.getBoolean("delivered");

                    db.updateMessageId(messageId, (position), isDelivered, channelMessageId);

                    // Status "0" makes updateView show the delivered tick. The row also takes the
                    // server message id from the JSON.
                    wallList.get(pos - 1).setMessageStatus("0");
                    wallList.get(pos - 1).setDeliver(isDelivered);
                    wallList.get(pos - 1).setId(messageId);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A failed reply leaves the sending set and is marked failed in the list, while its
        // database row is left as it was.
        @Override
        public void onError(long position, int pos) {
            Constants.sendingMessages.remove(Long.valueOf(position));
            wallList.get(pos - 1).setMessageStatus("0");
            wallList.get(pos - 1).setFail(true);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The pending row is stored and shown before the request starts, and the edit field is cleared
     * first.
     */
    private void sendTextMessage(String text) {
        Constants.NEED_WALL_ITEM_REFRESH = true;
        try {
            preparedWallResponse.setText(text);
            preparedWallResponse.setMedia(null);


            WallResponse response = new WallResponse();
            response.setThreadId(conversationThreadID);
            response.setText(text);

            long localMessageId = Calendar.getInstance().getTimeInMillis();

            response.setLocalMsgId(localMessageId);

            edtMessage.setText("");

            int position = prepareWallResponseObject(conversationThreadID, localMessageId, "text/plain", null);

            response.setId(conversationMessageID);

            new VWeetTask.VWeetCommentTask(context, response, "text/plain",
                    text, replyListener, position, loggedInUserId).execute(conversationThreadID);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the adapter over the given list and scrolls to the end. It unlocks the list and
     * stops the refresh spinner. Under module 2J3S8F, the first closed item hides the compose bar
     * and the action menu.
     */
    protected void setTheList(ArrayList<WallResponse> wallList) {

        for (WallResponse item : wallList) {
            // Without the module, the compose bar is shown again on every call, even after an
            // earlier hide.
            if (!Common.INSTANCE.checkModule(context, "2J3S8F", loggedInUserId)) {
                lyCompose.setVisibility(View.VISIBLE);
            } else {
                if (item.getThreadStatus() != null && item.getThreadStatus().equals("closed")) {
                    lyCompose.setVisibility(View.GONE);
                    hide_action_menu = true;
                    invalidateOptionsMenu();
                    break;
                }
            }
        }

        // A new adapter is created each time, sharing mediaPlayer, the search text and the
        // selected child.
        adapter = new MyWallResponseCommentAdapter(context,
                R.layout.my_wall_response_comment_list_item_right, wallList, mediaPlayer, listMessages, searchItem, selectedChild, loggedInUserId);

        listMessages.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listMessages.setSmoothScrollbarEnabled(true);
        listMessages.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    listMessages.setSelection(adapter.getCount() - 1);
                }
                if (ImageZomentActivity.position > 0) {
                    listMessages.setSelection(ImageZomentActivity.position);
                    ImageZomentActivity.position = 0;
                }

            }
        });
        enableList();
        btnRecordViewEnable = true;

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * Marks the local id as sending, fills the template as a pending message from the current
     * user, stores it, appends it to the list and returns its 1-based position. The template is
     * then replaced, so callers set text and type before calling.
     */
    private int prepareWallResponseObject(long threadId, long localMessageId, String messageType,
                                          String mediaPath) {

        if (!Constants.sendingMessages.contains(localMessageId)) {
            Constants.sendingMessages.add(localMessageId);
        }

        preparedWallResponse.setId(localMessageId);
        preparedWallResponse.setLocalMsgId(localMessageId);
        preparedWallResponse.setThreadId(threadId);

        Calendar calendar = Calendar.getInstance();
        preparedWallResponse.setTimestamp(DateUtils.localToGMT(calendar.getTime()));
        preparedWallResponse.setDeliver(false);
        preparedWallResponse.setMessageType(messageType);
        preparedWallResponse.setMediaPath(mediaPath);
        preparedWallResponse.setCanEdit(false);
        // Status "2" means pending, which updateView draws as a spinner in place of the delivered
        // tick.
        preparedWallResponse.setMessageStatus("2");

        WallResponse.CreatedBy createdBy = new WallResponse.CreatedBy();

        UserResponse currentUser = UserPreferenceManager.Companion.forUser(loggedInUserId, context).getCurrentUser();

        createdBy.setFirstName(currentUser.getFirstName());
        createdBy.setLastName(currentUser.getLastName());
        createdBy.setId(currentUser.getId());
        createdBy.setImageUrl(currentUser.getImageUrl());
        createdBy.setRole(currentUser.getRole());
        preparedWallResponse.setCreatedBy(createdBy);

        preparedWallResponse.setMedia(null);


        Logger.logger("prepareWallResponseObject = " + new Gson().toJson(preparedWallResponse));
        // The media stream was cleared just above, so only the local path is kept in the database.
        db.addChatDetailsToDB(preparedWallResponse, true, contact, channelMessageId, isHomeWork);

        int position = addLastitemInList(preparedWallResponse.getLocalMsgId(), true);
        // A fresh template keeps this message's fields from leaking into the next send.
        preparedWallResponse = new WallResponse();

        return position;

    }

    /**
     * Reads the row by local or server id, depending on isLocal, appends it and returns the
     * adapter count. When the row is not found, nothing is appended and the current count is
     * returned.
     */
    private int addLastitemInList(long messageId, boolean isLocal) {
        Constants.NEED_WALL_ITEM_REFRESH = true;
        WallResponse lastResponse = db.getLastChatDetailItem(messageId, isLocal);

        // When the row is not found, the count still comes back, so callers receive the position
        // of the last existing row.
        if (lastResponse == null) return adapter.getCount();

        wallList.add(lastResponse);

        adapter.notifyDataSetChanged();
        enableList();
        btnRecordViewEnable = true;
        return adapter.getCount();
    }

    /**
     * Handles only RESULT_OK. The codes are 1 camera, 2 image URI, 4 existing video, 5 captured
     * video, 6 multi-pick, 7 documents and 9 one document. Permission requests raised here reuse
     * other codes in onRequestPermissionsResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                IOUtils.hideKeyBoard(edtMessage.getApplicationWindowToken());
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (requestCode) {
                case 1:
                    try {
                        // The camera result needs storage write permission. If it is missing,
                        // request code 2 later resumes setPermissionForImage.
                        if (ContextCompat.checkSelfPermission(WallCommentListActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WallCommentListActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);

                        } else {
                            setPermissionForImage();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        imageViewHolder.setImageBitmap(null);
                        Logger.errorLog(e.getStackTrace().toString());
                        Toast.makeText(context,getResources().getString(R.string.please_try_again),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The picked image is compressed and decoded for the preview dialog. If decoding
                // the file gives null, the image is read straight from the URI.
                case 2:
                    mImgURI = data.getData();
                    try {
                        imageFilePath = BitmapUtils.compressImage(mImgURI.toString(),context);
                        // Images already inside the app's images folder are used as they are,
                        // while others are compressed into a new file and scanned.
                        if (mImgURI.toString().contains(Environment.getExternalStorageDirectory() + "/School Diary" +
                                "" + "/Media/School Diary Images" + "" +
                                "/")) {
                            imageFilePath = mImgURI.toString();
                        }else{
                            imageFilePath = BitmapUtils.compressImage(mImgURI.toString(),context);
                            BitmapUtils.scanFile(context,imageFilePath);
                        }

                        mProfilePictureBitmap = IOUtils.decodeFile(new File(imageFilePath));


                        if (mProfilePictureBitmap == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            InputStream imageStream = context.getContentResolver().openInputStream(mImgURI);
                            mProfilePictureBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            imageStream.close();
                        }
                        // Once module EURO73 sets isShow to true, it stays true for the life of
                        // this screen.
                        if (Common.INSTANCE.checkModule(context,"EURO73",loggedInUserId)){
                            isShow=true;
                        }

                        CustomDialogClass dialogClass = new CustomDialogClass(this, mProfilePictureBitmap, getTitle().toString(),isShow);
                        dialogClass.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The video's file path is read from the MediaStore DATA column, and a mini
                // thumbnail is kept in mProfilePictureBitmap.
                case 4:
                    mImgURI = data.getData();
                    try {

                        String[] filePath = {MediaStore.Images.Media.DATA};
                        Cursor c = getContentResolver().query(mImgURI, filePath, null, null, null);
                        c.moveToFirst();
                        int columnIndex = c.getColumnIndex(filePath[0]);
                        videoFilePath = c.getString(columnIndex);
                        c.close();

                        mProfilePictureBitmap = ThumbnailUtils.createVideoThumbnail(videoFilePath,
                                MediaStore.Images.Thumbnails.MINI_KIND);

                    } catch (Exception e) {
                        e.printStackTrace();

                        Toast.makeText(context, getResources().getString(R.string.bitmap_size_exceed_please_select_another_image), Toast.LENGTH_SHORT).show();
                    }

                    break;
                // The previous preview bitmap is recycled before the captured video's thumbnail
                // goes into the image holder.
                case 5:
                    try {

                        if (mProfilePictureBitmap != null) {
                            mProfilePictureBitmap.recycle();
                            System.gc();
                            mProfilePictureBitmap = null;
                        }

                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoFilePath,
                                MediaStore.Images.Thumbnails.MINI_KIND);

                        if (thumbnail != null) {
                            imageViewHolder.setImageBitmap(thumbnail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        imageViewHolder.setImageBitmap(null);

                        Toast.makeText(context, getResources().getString(R.string.bitmap_size_exceed_please_select_another_image), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The picker returns "all_path". An existing thread sends each image as its own
                // reply, and a new thread sends all of them in one first message.
                case 6:
                    final ArrayList<String> allPaths = data.getStringArrayListExtra("all_path");

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (allPaths != null && allPaths.size() > 0) {
                                    if (conversationThreadID > 0) {
                                        // Paths outside the app's images folder are compressed and
                                        // scanned first, and the sending happens only after every
                                        // path is prepared.
                                        String[] compressedPath = new String[allPaths.size()];
                                        for (int i = 0; i < allPaths.size(); i++) {
                                            compressedPath[i] = BitmapUtils.compressImage(allPaths.get(i), context);
                                            if (allPaths.get(i).contains(Environment.getExternalStorageDirectory() + "/School Diary" +
                                                    "" + "/Media/School Diary Images" + "" +
                                                    "/")) {
                                                compressedPath[i] = allPaths.get(i);
                                            } else {
                                                compressedPath[i] = BitmapUtils.compressImage(allPaths.get(i),context);
                                                BitmapUtils.scanFile(context,allPaths.get(i));
                                            }
                                        }
                                        for (String path : compressedPath) {
                                            sendMediaZoment(path, 1);
                                            BitmapUtils.scanFile(context, path);
                                        }
                                    } else {

                                        // One first message carries every picked image, and the
                                        // screen closes afterwards unless this is homework.
                                        prepareToSendFirstMessage();

                                        ArrayList<String> list = new ArrayList<>();
                                        for (String path : allPaths) {
                                            if (path.contains(Environment.getExternalStorageDirectory() + "/School Diary" +
                                                    "" + "/Media/School Diary Images" + "" +
                                                    "/")) {
                                                list.add(path);
                                            } else {
                                                list.add(BitmapUtils.compressImage(path, context));
                                                BitmapUtils.scanFile(context, path);
                                            }
                                        }
                                        sendFirstMessage("image/jpg", null, list);

                                        IOUtils.hideKeyBoard(edtMessage);

                                        if (!isHomeWork) finish();
                                    }
                                } else if (videoFilePath != null && !TextUtils.isEmpty(videoFilePath)) {
                                    sendMediaZoment(videoFilePath, 2);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                imageViewHolder.setImageBitmap(null);
                                Logger.errorLog(e.getStackTrace().toString());
                                Toast.makeText(context,getResources().getString(R.string.please_try_again),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                    break;
                // The picker's "selected_array" is kept in attachedFiles so that the permission
                // callback (code 3) can send it later.
                case 7:
                    attachedFiles = (List<DocsDetails>) data.getExtras().getSerializable("selected_array");
                    sendPdf();
                    break;
                // documentUri is kept in a field because permission callback code 4 resolves it to
                // a path afterwards.
                case 9:
                    documentUri = data.getData();

                    if (ContextCompat.checkSelfPermission(WallCommentListActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WallCommentListActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                4);

                    } else {
                        sendDocument(IOUtils.getPathFromUri(context,documentUri));
                    }

                    break;
            }

        }

    }

    /**
     * Without storage permission, request code 3 later resumes setPDFFile.
     */
    private void sendPdf() {
        if (ContextCompat.checkSelfPermission(WallCommentListActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WallCommentListActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);

        } else {
            setPDFFile();
        }
    }

    /**
     * Collects the picked files' paths. An existing thread sends each file as a separate reply,
     * with the type code taken from multipleDocMimeType. A new thread has first-message branches
     * only for PDF and audio, and then closes unless this is homework.
     */
    public void setPDFFile() {
        try {

            prepareToSendFirstMessage();

            List<String> compressedPath = new ArrayList<>();

            if (attachedFiles != null && attachedFiles.size() > 0) {
                for (int a_p = 0; a_p < attachedFiles.size(); a_p++) {
                    DocsDetails path = attachedFiles.get(a_p);
                    compressedPath.add(path.getFile().getPath());
                }
            }

            ArrayList<String> path = new ArrayList<>(compressedPath);

            // multipleDocMimeType must already be set by the PDF or AUDIO option before this runs.
            if (conversationThreadID > 0) {
                if (multipleDocMimeType.equals("application/pdf")) {
                    for (String object : path) {
                        Logger.logger("MESSAGE_TYPE_ATACHMENT Call ");
                        sendMediaZoment(object, 3);
                        BitmapUtils.scanFile(context, object);
                    }
                } else if (multipleDocMimeType.equals("audio/mp3")) {
                    for (String object : path) {
                        Logger.logger("MESSAGE_TYPE_AUDIO Call ");
                        sendMediaZoment(object, 4);
                        BitmapUtils.scanFile(context, object);
                    }
                } else if (multipleDocMimeType.equals("application/msword")) {
                    for (String object : path) {
                        Logger.logger("MEDIA_DOC Call ");
                        sendMediaZoment(object, 5);
                        BitmapUtils.scanFile(context, object);
                    }
                }
            } else {

                // All files go into one first message of the chosen type.
                if (multipleDocMimeType.equals("application/pdf")) {
                    sendFirstMessage("application/pdf", null, path);

                } else if (multipleDocMimeType.equals("audio/mp3")) {
                    sendFirstMessage("audio/mp3", null, path);
                }

                if (!isHomeWork) finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the captured photo whose URI was saved in preferences by the CAMERA option, compresses
     * the file at imageFilePath, scans it, decodes a preview, and opens the preview dialog. Stream
     * errors propagate as IOException.
     */
    public void setPermissionForImage() throws IOException {

        // The URI comes from preferences, and is still there if this screen was recreated while
        // the camera app was open.
        mImgURI = PreferenceManagerKt.INSTANCE.getCameraURI(context);

        imageFilePath = BitmapUtils.compressImage(Uri.fromFile(new File(imageFilePath)).toString(),context);

        // From N on, the content URI string is scanned; before N, the compressed path is scanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            BitmapUtils.scanFile(context,mImgURI.toString());
        }else{
            BitmapUtils.scanFile(context,imageFilePath);
        }

        mProfilePictureBitmap = IOUtils.decodeFile(new File(imageFilePath));

        // If decoding the file gives null, the bitmap is read from the content URI.
        if (mProfilePictureBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream imageStream = context.getContentResolver().openInputStream(mImgURI);
            mProfilePictureBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        }

        if (Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId)) {
            isShow = true;
        }

        final CustomDialogClass dialogClass = new CustomDialogClass(this, mProfilePictureBitmap, getTitle().toString(), isShow);
        dialogClass.show();

    }

    /**
     * Runs the record button's state machine. After a finished recording, a press starts playback
     * on a new player with the elapsed-time timer, or stops playback if it is running. Otherwise a
     * press stops the current recording or starts a new one.
     */
    private void doRecording() {
        // Playback is possible only after stopRecording has set isRecordingFinish. clearRecording
        // resets it.
        if (isRecordingFinish) {
            try {

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    btnRecord.setBackgroundResource(R.drawable.btn_play);

                    if (timerIncreasing != null) {
                        temp = 0;
                        timerIncreasing.cancel();
                        txtTicTicTime.setText("");
                    }
                } else {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(recordedSoundFilePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    mediaPlayerTimer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            btnRecord.setBackgroundResource(R.drawable.btn_play);
                            txtTicTicTime.setText("");
                            if (timerIncreasing != null) {
                                temp = 0;
                                timerIncreasing.cancel();
                                txtTicTicTime.setText("");
                            }
                        }
                    });

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {

                        }
                    });

                    btnRecord.setBackgroundResource(R.drawable.btn_record_stop);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Stopping a recording releases the recorder first, then stopRecording switches the
            // flags to the finished state.
            if (isRecording) {
                stopMp3Recording();
                stopRecording();
            } else {
                startRecording();
            }
        }
    }

    /**
     * Sets the recording flags, creates the audio folder and, once storage permission is granted,
     * starts the recorder and a four-minute countdown. Without permission, request code 1 resumes
     * in onRequestPermissionsResult, with the flags already set here.
     */
    private void startRecording() {
        try {
            isRecordingFinish = false;

            isRecording = true;
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" +
                    "School Diary" + "/" + "Media" + "/" + "School Diary Audio" + "/");
            if (!file.exists()) {

                file.mkdirs();
            }

            if (ContextCompat.checkSelfPermission(WallCommentListActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WallCommentListActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);

            } else {
                startMp3Recording();

                // 240000 ms with 1000 ms ticks caps a recording at four minutes. When the time is
                // up, onFinish stops it.
                counter = new Counter(240000, 1000);
                counter.start();
                btnRecord.setBackgroundResource(R.drawable.btn_record_stop);

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaRecorder.stop throws when nothing valid was recorded, so both exceptions are caught.
     * The recorder is released and set to null in finally, so a second call does nothing.
     */
    private void stopMp3Recording() {
        if (myRecorder != null) {
            try {
                myRecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Setting the field to null here is what makes later calls skip the block.
                myRecorder.release();
                myRecorder = null;
            }
        }
    }

    /**
     * Starts a new recording into a file named by the current milliseconds. The file always has
     * the .mp3 extension, while the recorder writes a THREE_GPP container with AAC audio.
     */
    private void startMp3Recording() {
        recordedSoundFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + "School Diary" + "/" +
                "Media" + "/" + "School Diary Audio" + "/" + System.currentTimeMillis() + ".mp3";
        myRecorder = new MediaRecorder();
        myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: audio source, output format, encoder, output file, then
        // prepare and start.
        myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myRecorder.setOutputFile(recordedSoundFilePath);
        try {
            myRecorder.prepare();
            myRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the flags to the finished state so the next button press plays the recording. It
     * also stops the countdown and shows the play icon.
     */
    private void stopRecording() {

        try {

            isRecordingFinish = true;
            isRecording = false;

            txtTicTicTime.setText("");
            btnRecord.setBackgroundResource(R.drawable.btn_play);

            if (counter != null) {
                temp = 0;
                counter.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the Timer's thread and posts the display to the UI thread, formatting temp as m:ss.
     * For example, 65 shows "1:05" and 130 shows "2:10".
     */
    class TimerIncreaseTask extends TimerTask {


        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A one-digit seconds value gets a leading "0".
                    int seconds = temp % 60;
                    int minutes = temp / 60;
                    String time_sec = seconds + "";

                    if (time_sec.length() == 1) {
                        txtTicTicTime.setText(minutes + ":" + "0" + seconds);
                    } else {
                        txtTicTicTime.setText(minutes + ":" + seconds);
                    }

                }
            });
            temp++;
        }

    }

    /**
     * Resets temp and cancels any earlier timer, then schedules a tick now and every 1000 ms
     * after.
     */
    void mediaPlayerTimer() {
        temp = 0;
        if (timerIncreasing != null) timerIncreasing.cancel();
        TimerIncreaseTask myTimerTask = new TimerIncreaseTask();
        timerIncreasing = new Timer();
        timerIncreasing.schedule(myTimerTask, 0, 1000);
    }

    /**
     * Writes sBody to a file named sFileName in a "TestFiles" folder on external storage, creating
     * the folder if needed. It shows a toast when the file is saved.
     */
    public void generateNoteOnSD(String sFileName, String sBody) {
        try {
            File root = new File(Environment.getExternalStorageDirectory(), "TestFiles");
            if (!root.exists()) {
                root.mkdirs();
            }
            File gpxfile = new File(root, sFileName);
            FileWriter writer = new FileWriter(gpxfile);
            writer.append(sBody);
            writer.flush();
            writer.close();
            Toast.makeText(this, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the visibility markers so that incoming sounds and thread checks treat the screen as
     * hidden. It releases the adapter's player and stops any playback. onResume creates a new
     * player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isChatVisible = false;
        currentThreadId = "";

        try {
            if (adapter != null) {
                adapter.releaseMediaPlayer();
                // The activity's player is stopped and released only when it is playing.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    btnRecord.setBackgroundResource(R.drawable.btn_play);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the recorder controls to idle: the countdown is cancelled, the record icon and empty
     * time are shown, and the audio path is set to null.
     */
    private void clearRecording() {
        if (counter != null) {
            counter.cancel();
        }
        btnRecord.setBackgroundResource(R.drawable.btn_record);
        txtTicTicTime.setText("");
        isRecordingFinish = false;
        isRecording = false;
        recordedSoundFilePath = null;
        counter = null;
    }

    /**
     * Shows the time left while recording. Values of 60 s or more appear as m:ss and smaller ones
     * as plain seconds. For example, 125000 ms shows "2:05" and 42000 ms shows "42".
     */
    private class Counter extends CountDownTimer {

        public Counter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (isRecording) {
                // Integer division drops the milliseconds, so 59999 ms shows as 59.
                long time = millisUntilFinished / 1000;
                long minute = time / 60;

                if (minute > 0) {
                    String sec = "" + time % 60;
                    if (sec.length() == 1) {
                        sec = "0" + sec;
                    }
                    txtTicTicTime.setText(minute + ":" + sec);
                } else {
                    txtTicTicTime.setText("" + time);
                }
            }

        }

        /**
         * When the four-minute limit is reached, this stops the recorder and then moves to the
         * finished state, just as a manual stop does.
         */
        @Override
        public void onFinish() {
            stopMp3Recording();
            stopRecording();

        }

    }

    /**
     * Cancels the playback timer and unregisters the four receivers that onResume registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (timerIncreasing != null) {
            timerIncreasing.cancel();
            temp = 0;
        }

        // The receivers are final and non-null, so each one is unregistered on every call.
        if (receiver != null)
            unregisterReceiver(receiver);

        if (receiverBackground != null)
            unregisterReceiver(receiverBackground);

        if (receiverRefreshList != null)
            unregisterReceiver(receiverRefreshList);

        if (receiverSeen != null)
            unregisterReceiver(receiverSeen);

    }

    /**
     * Marks this thread as the visible one, reloads if NEED_CHAT_REFRESH is set, registers the
     * four receivers and creates a new media player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isChatVisible = true;
        isReadyForReply = false;
        currentThreadId = "" + conversationThreadID;
        previousThreadId = "" + conversationThreadID;

        // The flag is cleared before reloading, so each request causes only one reload.
        if (Constants.NEED_CHAT_REFRESH) {
            Constants.NEED_CHAT_REFRESH = false;
            loadDetails();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rennonor.pushnotification_" + loggedInUserId);
        // The push action includes the user id, so only that user's broadcasts arrive here.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.rennonor.backgroundToForground");
        registerReceiver(receiverBackground, intentFilter1, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.rennonor.refreshlist");
        registerReceiver(receiverRefreshList, intentFilter2, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter3 = new IntentFilter();
        intentFilter3.addAction("com.rennonor.seenAction");
        registerReceiver(receiverSeen, intentFilter3, Context.RECEIVER_NOT_EXPORTED);
        mediaPlayer = new MediaPlayer();

    }

    /**
     * Handles a pushed message. It plays a sound while the screen is visible, and when the thread
     * matches it appends the message by its server id and marks it read locally and on the server.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String THREAD_ID = intent.getStringExtra("THREAD_ID");

            if (isChatVisible)
                new MediaSounds(context, 2);

            // THREAD_ID must be present, since equals is called on it.
            if (THREAD_ID.equals("" + conversationThreadID)) {
                String messageId = intent.getStringExtra("MESSAGE_ID");
                addLastitemInList(Long.parseLong(messageId), false);
                db.updateReadStatus(messageId);
                readAMessage(messageId);
            }

        }
    };

    /**
     * Marks the matching message as seen. The search runs from the newest row back and stops at
     * the first match.
     */
    private final BroadcastReceiver receiverSeen = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String THREAD_ID = intent.getStringExtra("THREAD_ID");

            if (THREAD_ID.equals("" + conversationThreadID)) {
                String messageId = intent.getStringExtra("MESSAGE_ID");
                // Ids are compared as strings, since the intent carries MESSAGE_ID as a string.
                for (int i = wallList.size() - 1; i >= 0; i--) {
                    if (messageId.equalsIgnoreCase("" + wallList.get(i).getId())) {
                        wallList.get(i).setSeen(true);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

        }
    };

    /**
     * Reloads the whole thread from the database, then marks every unread row as read on the
     * server and locally.
     */
    private final BroadcastReceiver receiverBackground = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            wallList = db.getAllChatDetails(conversationThreadID);
            setTheList(wallList);
            for (WallResponse item : wallList) {
                if (!item.getIsRead()) {
                    readAMessage("" + item.getId());
                    db.updateReadStatus("" + item.getId());
                }
            }
        }
    };


    /**
     * Replaces the row that has the same local id with the updated server row, drops it from the
     * sending set and refreshes only that row's status icons.
     */
    private final BroadcastReceiver receiverRefreshList = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Long messageId = intent.getLongExtra("MESSAGE_ID", 0);

            WallResponse wallResponse = db.getLastChatDetailItem(messageId, false);
            int listPos = 0;
            if (wallResponse != null) {
                for (int i = 0; i < wallList.size(); i++) {
                    // Rows are matched by local id, because the list item may still carry its
                    // temporary id.
                    if (wallResponse.getLocalMsgId() == wallList.get(i).getLocalMsgId()) {
                        wallList.remove(i);
                        wallList.add(i, wallResponse);
                        listPos = i;
                        break;
                    }
                }

                // Long.valueOf makes this call remove(Object), so the id itself is removed.
                if (Constants.sendingMessages.contains(wallResponse.getLocalMsgId()))
                    Constants.sendingMessages.remove(Long.valueOf(wallResponse.getLocalMsgId()));

                updateView(listPos, wallResponse);
            }
        }
    };

    /**
     * Inflates the footer menu and keeps the profile item so that setprofile can set its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.footermenu, menu);
        menuProfile = menu.findItem(R.id.menu_profile_pic);
        // The profile item is hidden, but setprofile still updates its icon.
        menuProfile.setVisible(false);

        return true;
    }

    /**
     * Starts the read receipt directly, and messageReadListener records any failure for a later
     * retry.
     */
    protected void readAMessage(String messageId) {
        new MessageTask.MessageReadTask(context, "" + messageId,
                messageReadListener, loggedInUserId).execute();
    }

    /**
     * Acts on the attachment sheet's choice: camera capture, gallery multi-pick, PDF or audio
     * document pick, opening the recorder, or the document browser.
     */
    @Override
    public void onOptionSelected(AttachmentOptionsFragment.Option option) {
        if (option != null) {

            switch (option) {
                case CAMERA:
                    optionsItemSelected = OPTION_CAMERA;

                    Random random = new Random();
                    // The camera file gets a random number from 0 to 99999.
                    imageFilePath = Environment.getExternalStorageDirectory() + "/School Diary" +
                            "" + "/Media/School Diary Images" + "" +
                            "/" + random.nextInt(100000) + ".jpg";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        outputFileUri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider", new File(imageFilePath));
                    } else {
                        outputFileUri = Uri.fromFile(new File(imageFilePath));
                    }
                    // Saves the output URI in preferences, where setPermissionForImage reads it
                    // after the camera returns.
                    PreferenceManagerKt.INSTANCE.setCameraURI(outputFileUri.toString(), context);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(intent, 1);
                    break;
                case GALLERY:
                    optionsItemSelected = OPTION_GALLERY;
                    Intent intent2 = new Intent("com.rennonor.ACTION_MULTIPLE_PICK");
                    startActivityForResult(intent2, 6);
                    break;
                // The PDF and AUDIO options store the type that setPDFFile later uses for the
                // files returned under request 7.
                case PDF:
                    multipleDocMimeType = "application/pdf";
                    Intent intent3 = new Intent("com.rennonor.ACTION_DOC_MULTIPLE_PICK");
                    intent3.putExtra("tag_ids", "PDF");
                    startActivityForResult(intent3, 7);
                    break;
                case AUDIO:
                    multipleDocMimeType = "audio/mp3";
                    Intent intent4 = new Intent("com.rennonor.ACTION_DOC_MULTIPLE_PICK");
                    intent4.putExtra("tag_ids", "Audio");
                    startActivityForResult(intent4, 7);
                    break;
                // Locks the list and hides the keyboard while the record bar is open. The cancel
                // button undoes this through enableList.
                case RECORD_AUDIO:
                    IOUtils.hideKeyBoard(edtMessage.getWindowToken());
                    adapter.releaseMediaPlayer();

                    optionsItemSelected = OPTION_AUDIO;
                    listMessages.setEnabled(false);
                    listMessages.setScrollContainer(false);
                    listMessages.setClickable(false);
                    listMessages.setFocusable(false);
                    listMessages.setFocusableInTouchMode(false);

                    btnRecordViewEnable = false;

                    setVisible(AUDIO_VIEW);
                    break;
                // Documents come back as request 9.
                case OTHER_DOCUMENT:
                    browseDocuments();
                    break;
                default:
                    break;
            }
        }
    }

    private void browseDocuments() {
        String[] mimeTypes =
                {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                        "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/plain"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            // Drops the trailing "|", so "a|b|" becomes "a|b".
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }

        startActivityForResult(Intent.createChooser(intent, "ChooseFile"), 9);
    }

    /**
     * Up finishes the screen and the wallpaper item opens the wallpaper gallery. Every item is
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_chat_wallpaper) {
            startActivity(new Intent(context, WallpaperGalleryActivity.class));
        }
        return true;
    }


    /**
     * Installs a layout factory that styles the platform icon-menu item views with menu_selector
     * and black 18 sp text, applied in a posted runnable after the view is created.
     */
    protected void setMenuBackground() {

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Only this internal class name is styled. Inflation errors fall through to
                // returning null.
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try {
                        LayoutInflater f = getLayoutInflater();
                        final View view = f.createView(name, null, attrs);

                        new Handler().post(new Runnable() {
                            public void run() {
                                view.setBackgroundResource(R.drawable.menu_selector);
                                ((TextView) view).setTextColor(Color.BLACK);
                                ((TextView) view).setTextSize(18);
                            }
                        });
                        return view;
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                }
                // Returning null lets normal inflation handle every other view.
                return null;
            }
        });
    }

    /**
     * Sets isBackPressed and calls finish after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isBackPressed = true;
        finish();
    }

    /**
     * Clears the edit field and trims msg. Blank text shows a toast. Otherwise it sends a reply on
     * an existing thread, or a first message that closes the screen unless this is homework.
     */
    public void checkEditTextIsEmpty() {

        edtMessage.setText("");
        // Trimming means text of spaces only counts as empty.
        msg = msg.trim();

        if (msg == null || TextUtils.isEmpty(msg)) {
            Toast.makeText(context, getResources().getString(R.string.please_enter_message), Toast.LENGTH_SHORT).show();
        } else {
            if (conversationThreadID > 0) {
                sendTextMessage(msg);
            } else {
                prepareToSendFirstMessage();

                sendFirstMessage("text/plain", msg, null);

                if (!isHomeWork) finish();
            }
        }
    }

    /**
     * Updates only the status icons of a row that is on screen: "2" shows the spinner, "0" shows
     * the tick and hides the failure icon, and anything else hides the tick.
     */
    private void updateView(int listPos, WallResponse wallResponse) {
        String Status = wallResponse.getMessageStatus();

        // Maps the list position to a visible child. For example, with the first visible row at
        // 10, position 12 is child 2. Off-screen rows give null and are skipped.
        View v = listMessages.getChildAt(listPos - listMessages.getFirstVisiblePosition());
        if (v != null) {
            ImageView isFail = v.findViewById(R.id.isFail);
            ImageView isDelivered = v.findViewById(R.id.isDelivered);
            ProgressBar ProgressBarLoader = v.findViewById(R.id.ProgressBarLoader);
            if (Status.equals("2")) {

                isDelivered.setVisibility(View.GONE);
                ProgressBarLoader.setVisibility(View.VISIBLE);
            } else {
                if (Status.equals("0")) {
                    isDelivered.setVisibility(View.VISIBLE);
                    ProgressBarLoader.setVisibility(View.GONE);
                    isFail.setVisibility(View.GONE);
                } else {
                    isDelivered.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * In the background, rewrites the local first-message rows with the server's message and
     * thread ids. On the UI thread, it then removes the local id from the sending set.
     */
    public class UpdateMessages extends AsyncTask<Void, Void, Object> {

        ArrayList<MessageResponse> list;
        String localMsgId;
        String messageType;

        public UpdateMessages(ArrayList<MessageResponse> list, String localMsgId, String messageType) {
            this.list = list;
            this.localMsgId = localMsgId;
            this.messageType = messageType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            long childId = 0;
            if (selectedChild != null)
                childId = selectedChild.getId();

            // Without a selected child, the child id is passed as "0".
            db.updateMessageAndThreadId(list, localMsgId, messageType, String.valueOf(childId), isHomeWork, channelMessageId);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Long.valueOf makes this call remove(Object), so the local id itself is removed.
            Constants.sendingMessages.remove(Long.valueOf(Long.parseLong(localMsgId)));
        }
    }

    /**
     * Stores paging bounds and the fetched older items, then rebuilds the thread list from the
     * database. Each bound is set when it is 0 and otherwise only increases. For example, stored
     * 100 and received 150 gives 150, while received 90 keeps 100.
     */
    private CustomListener.MyWallListener olderMessagesListener = new CustomListener.MyWallListener() {

        @Override
        public void onSuccess(ArrayList<Wall> wallArrayList, long older, long newer) {

            UserPreferenceManager preferenceManager = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

            // A stored value of 0 means no bound has been recorded yet.
            if (preferenceManager.getNewerThan() == 0) {
                preferenceManager.setNewerThan(newer);
            } else
                //If result contains newer than than that stored already than update ...
                if (newer > preferenceManager.getNewerThan())
                    preferenceManager.setNewerThan(newer);

            if (preferenceManager.getOlderThan() == 0)
                preferenceManager.setOlderThan(older);
            else if (older > preferenceManager.getOlderThan())
                preferenceManager.setOlderThan(older);

            // An empty result shows "no more messages" but still goes through the database save
            // and redraw.
            if (wallArrayList == null || wallArrayList.size() == 0) {
                Toast.makeText(WallCommentListActivity.this, getResources().getString(R.string.no_more_messages), Toast.LENGTH_LONG).show();
            }

            // Store data received from server into database ...
            db.addWallItems(wallArrayList, false);

            wallList = db.getAllChatDetails(conversationThreadID);
            setTheList(wallList);
        }

        @Override
        public void onError(String message) {
            if (message != null)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.msg_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Makes sure the older-than time is in preferences, computed by WallQueries when absent,
     * before starting the older-messages request.
     */
    void loadOlderThan() {
        UserPreferenceManager preference = UserPreferenceManager.Companion.forUser(loggedInUserId, context);

        // Both branches start the same task. The else branch only fills in the missing time first.
        if (preference.getOlderThanDateTime() != null) {
            new MessageTask.MyWallOlderMessTask(context, olderMessagesListener, false, loggedInUserId).execute(0L);
        } else {
            preference.setOlderThanDateTime(new WallQueries().getOlderThanDateAndTime(loggedInUserId));
            new MessageTask.MyWallOlderMessTask(context, olderMessagesListener, false, loggedInUserId).execute(0L);
        }
    }

    /**
     * Sends one picked document. An existing thread gets a type-5 reply, and a new thread gets a
     * first message of type "application/msword", then the screen closes unless this is homework.
     */
    public void sendDocument(String path) {

        try {
            prepareToSendFirstMessage();

            List<String> compressedPath = new ArrayList<>();
            if (path != null) {
                compressedPath.add(path);
            }

            ArrayList<String> docPath = new ArrayList<>(compressedPath);

            // A null path is not added to docPath, but it is still passed to sendMediaZoment,
            // whose read then throws and is caught below.
            if (conversationThreadID > 0) {
                Logger.logger("MESSAGE_TYPE_ATACHMENT Call ");
                sendMediaZoment(path, 5);
                BitmapUtils.scanFile(context, path);
            } else {
                sendFirstMessage("application/msword", null, docPath);
                if (!isHomeWork) finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a file extension, not a mime type. Uri.fromFile gives the "file" scheme, so the
     * result comes from getFileExtensionFromUrl; for example, "/x/a.pdf" gives "pdf".
     */
    public static String getMimeType(Context context, String uri) {
        Uri file = Uri.fromFile(new File(uri));
        String extension;
        // This content branch runs only for a content scheme, which a Uri built by Uri.fromFile
        // does not have.
        if (file.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(file));

        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(file.getPath())).toString());

        }
        return extension;
    }


    /**
     * A denial does nothing. When permission is granted, each request code resumes the step that
     * asked for it: 5 record button, 1 start recorder, 2 camera image, 3 picked documents, 4
     * chosen document.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length == 0 ||
                grantResults[0] != PackageManager.PERMISSION_GRANTED) {

        } else {
            // Code 1 starts the recorder and countdown directly, because startRecording already
            // set the recording flags before asking.
            if (requestCode == 5) {
                doRecording();

            } else if (requestCode == 1) {
                startMp3Recording();
                counter = new Counter(240000, 1000);
                counter.start();
                btnRecord.setBackgroundResource(R.drawable.btn_record_stop);

            } else if (requestCode == 2) {
                try {
                    setPermissionForImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 3) {
                setPDFFile();
            } else if (requestCode == 4) {
                sendDocument(IOUtils.getPathFromUri(context,documentUri));
            }
        }
    }

}
