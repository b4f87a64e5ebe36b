/*
 * Turns files shared into the app into a channel message and posts it to the server as soon as the
 * screen opens. onCreate reads the sharing intent, then decides between one target channel (a
 * "CHANNEL" JSON extra) and several (a "channel_list" JSON extra). It fills the shared
 * channelMessage with the target channel ids and a message type, then builds a three- or two-tab
 * pager of ChannelFragments whose selected tab also sets that type. Each file path in a received
 * list is read, Base64-encoded and sent in one request, and a successful reply sets RESULT_OK and
 * finishes the activity. The class also carries audio recording helpers: a MediaRecorder, a
 * four-minute countdown and a one-second elapsed-time timer, all sharing the txtTicTicTime label.
 */
package com.rennonor.SchoolDiary.activity.v2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rey.material.widget.RadioButton;
import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity;
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter;
import com.rennonor.SchoolDiary.async.GetDataFromServer;
import com.rennonor.SchoolDiary.fragments.ChannelFragment;
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener;
import com.rennonor.SchoolDiary.pojo.Attachment;
import com.rennonor.SchoolDiary.pojo.Channel;
import com.rennonor.SchoolDiary.pojo.ChannelMessage;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.Common;
import com.rennonor.SchoolDiary.util.FileUtils;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExternalShareChannelMsgCreateActivity extends BaseFragmentActivity implements View.OnClickListener {

    public EditText edtMessage;
    private Context context;
    /**
     * Shared parser: it reads the single "CHANNEL" extra and serialises channelMessage as the
     * request body.
     */
    private Gson gson = new Gson();
    private Timer timerIncreasing;
    /**
     * Initial tab index from the "TAB" extra; it stays 0 in multi-channel mode, where that extra
     * is never read.
     */
    private int selectedCount;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private ChannelFragment homeworkFragment;
    private ChannelFragment noticeFragment;
    private ChannelFragment alertFragment;
    private ViewPagerAdapter adapter;
    private Uri mImgURI, receivedUriImg, receivedUriPdf, receivedUriAudio;
    private String imageFilePath, pdfFilePath;
    /**
     * Set only in single-channel mode; in multi-channel mode it stays null and is passed to the
     * fragments as null.
     */
    private Channel channel;
    private LinearLayout lyCompose, lyRecord;
    private boolean isShow;
    private TextView txtTicTicTime;
    private Button btnRecord;
    private MediaPlayer mediaPlayer;
    /**
     * The one message object that onCreate, setChannelType and both send methods all mutate;
     * whatever it holds when a send runs is what gets posted.
     */
    private ChannelMessage channelMessage;
    private MediaRecorder myRecorder;
    private String recordedSoundFilePath;
    /**
     * Counts down the recording limit; clearRecording sets it back to null, so it is checked for
     * null before each cancel.
     */
    private Counter counter;
    /**
     * Lists of file system paths (not URIs) from the multi-file extras; at most one of them is set
     * per launch.
     */
    private ArrayList<String> receivedUriImgListPaths, receivedUriPdfListPaths, receivedUriAudioListPaths;
    private ArrayList<String> receivedUriXLSListPaths, receivedUriPptListPaths, receivedUriDOCListPaths, receivedUriTXTListPaths;
    /**
     * Request code passed to requestPermissions when write access is missing.
     */
    private int PERMISSION_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Value of setVisible's argument that selects the record layout; any other value selects the
     * compose layout.
     */
    private static int AUDIO_VIEW = 1;
    /**
     * Sent with every attachment message; it stays null in multi-channel mode because "SubType" is
     * read only in the single-channel branch.
     */
    String subType=null;
    private boolean isRecordingFinish = false, isRecording = false;
    private long newerthanId;
    /**
     * Raw "channel_list" JSON; being non-null is what puts the screen in multi-channel mode in
     * onCreate and setupViewPager.
     */
    private String multiStr;
    RadioButton assignment,worksheet;
    /**
     * Elapsed seconds shown by TimerIncreaseTask; mediaPlayerTimer and stopRecording reset it to
     * 0.
     */
    int temp=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.channel_msg_create_activity);
        toolbar = (Toolbar) findViewById(com.rennonor.npsdiary.R.id.toolbar);
        viewPager = (ViewPager) findViewById(com.rennonor.npsdiary.R.id.viewPager);
        // Because this is an else-if chain, only the first extra found is read, in the order
        // Image, PDF, Audio, then the list extras. So at most one received field is set.
        // Single-item extras are parsed as URIs, while list extras are kept as plain paths.
        if (getIntent().getStringExtra("Image") != null) {
             receivedUriImg = Uri.parse(getIntent().getStringExtra("Image"));
        } else if (getIntent().getStringExtra("PDF") != null) {
             receivedUriPdf = Uri.parse(getIntent().getStringExtra("PDF"));
        }
        else if (getIntent().getStringExtra("Audio") != null) {
            receivedUriAudio = Uri.parse(getIntent().getStringExtra("Audio"));
        }else if (getIntent().getStringArrayListExtra("multipleImages") != null) {
            receivedUriImgListPaths = getIntent().getStringArrayListExtra("multipleImages");
        }else if (getIntent().getStringArrayListExtra("multiplePdfs") != null) {
            receivedUriPdfListPaths = getIntent().getStringArrayListExtra("multiplePdfs");
        }else if (getIntent().getStringArrayListExtra("multipleAudios") != null) {
            receivedUriAudioListPaths = getIntent().getStringArrayListExtra("multipleAudios");
        }
        else if (getIntent().getStringArrayListExtra("multipleDoc") != null) {
            receivedUriDOCListPaths = getIntent().getStringArrayListExtra("multipleDoc");
        }
        else if (getIntent().getStringArrayListExtra("multipleXls") != null) {
            receivedUriXLSListPaths = getIntent().getStringArrayListExtra("multipleXls");
        }
        else if (getIntent().getStringArrayListExtra("multiplePpt") != null) {
            receivedUriPptListPaths = getIntent().getStringArrayListExtra("multiplePpt");
        }
        else if (getIntent().getStringArrayListExtra("multipleTxt") != null) {
            receivedUriTXTListPaths = getIntent().getStringArrayListExtra("multipleTxt");
        }
        if (savedInstanceState != null) {
            // A recreated screen has posted the shared files already.
            receivedUriImgListPaths = receivedUriPdfListPaths = receivedUriAudioListPaths = receivedUriDOCListPaths = null;
            receivedUriXLSListPaths = receivedUriPptListPaths = receivedUriTXTListPaths = null;
        }

        // Collects the target channel ids, which become channelMessage's channelIds whichever
        // branch runs.
        List<Long> list = new ArrayList<>();
        multiStr = getIntent().getStringExtra("channel_list");
        channelMessage = new ChannelMessage();
        // Multi-channel mode: every channel in the JSON list contributes its id, and the title
        // becomes the generic multiple-grades string.
        if (multiStr != null) {
            Type type = new TypeToken<List<Channel>>() {
            }.getType();
            List<Channel> list1 = new Gson().fromJson(multiStr, type);
            for (Channel channel : list1) {
                list.add(channel.getChannelId());
            }
            // This type does not survive: setChannelType(selectedCount) runs later with
            // selectedCount still 0, so a multi-channel message ends up typed "notice".
            channelMessage.setType("news");
            toolbar.setTitle(context.getResources().getString(R.string.multiple_grades));
        } else {
            // Single-channel mode needs a "CHANNEL" extra holding Channel JSON. Without it Gson
            // returns null and the getChannelId call below throws.
            String channelStr = getIntent().getStringExtra("CHANNEL");
            subType =getIntent().getStringExtra("SubType");
            selectedCount = getIntent().getIntExtra("TAB", 0);
            channel = gson.fromJson(channelStr, Channel.class);
            list.add(channel.getChannelId());
            channelMessage.setType(channel.getType());
            toolbar.setTitle(channel.getName());
        }
        channelMessage.setChannelIds(list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back);
        // The fragments must exist before setupViewPager runs, because it adds these exact
        // instances to the adapter.
        homeworkFragment = new ChannelFragment(context, 3, channel, onRefreshListener, 0L, loggedInUserId,false);
        noticeFragment = new ChannelFragment(context, 1, channel, onRefreshListener, 0L, loggedInUserId,false);
        alertFragment = new ChannelFragment(context, 2, channel, onRefreshListener, 0L, loggedInUserId,false);
        // After a rotation the pager shows the tabs that the system recreated; they refresh here too.
        for (Fragment tab : getSupportFragmentManager().getFragments()) {
            if (tab instanceof ChannelFragment) {
                ((ChannelFragment) tab).setOnRefreshListener(onRefreshListener);
            }
        }
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(com.rennonor.npsdiary.R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        edtMessage = (EditText) findViewById(com.rennonor.npsdiary.R.id.edtMessage);
        lyCompose = (LinearLayout) findViewById(com.rennonor.npsdiary.R.id.lyCompose);
        lyRecord = (LinearLayout) findViewById(com.rennonor.npsdiary.R.id.lyRecord);
        lyRecord.setVisibility(View.GONE);
        btnRecord = (Button) findViewById(com.rennonor.npsdiary.R.id.btnRecord);
        txtTicTicTime = (TextView) findViewById(com.rennonor.npsdiary.R.id.txtTicTicTime);

        mediaPlayer = new MediaPlayer();

        findViewById(R.id.createMessage).setVisibility(View.GONE);
        // The tab-selected listener is added only after this line, so the initial selection does
        // not reach it. setChannelType is therefore called directly for the starting tab.
        viewPager.setCurrentItem(selectedCount);
        setChannelType(selectedCount);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                setChannelType(position);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // At most one of these lists is non-null, so at most one request is sent, before the user
        // can type anything. Read failures (IOException) are caught inside sendAttachmentFromPath
        // without a toast. Other exceptions, such as a path without "/", reach this catch and show
        // the retry toast.
        if (receivedUriImgListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriImgListPaths, "Image", "image/jpg");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
        if (receivedUriPdfListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriPdfListPaths, "PDF", "application/pdf");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }if (receivedUriAudioListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriAudioListPaths, "Audio", "audio/mp3");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }if (receivedUriPptListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriPptListPaths, "ppt", "application/vnd.ms-powerpoint");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }if (receivedUriDOCListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriDOCListPaths, "doc", "application/msword");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }if (receivedUriXLSListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriXLSListPaths, "xls", "application/vnd.ms-excel");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }if (receivedUriTXTListPaths != null) {
            try {
                sendAttachmentFromPath(receivedUriTXTListPaths, "text", "text/plain");
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Positions follow the adapter order in setupViewPager: 0 notice tab, 1 alert tab, 2 homework
     * tab. Any other position leaves the current type unchanged.
     */
    public void setChannelType(int position) {
        switch (position) {
            case 0:
                channelMessage.setType("notice");
                break;
            case 1:
                channelMessage.setType("alert");
                break;
            case 2:
                channelMessage.setType("homework");
                break;
        }
    }

    /**
     * Attached to every tab. It fetches up to 20 messages newer than newerthanId for the single
     * channel. On success it does not apply the response but finishes with RESULT_OK through
     * refreshChannel, and errors are ignored.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            new GetDataFromServer(new IAsyncTaskCompleteListener<ResponseData>() {
                @Override
                public void OnTaskSuccess(ResponseData responseData, int requestCode) {
                    refreshChannel();
                }

                @Override
                public void OnTaskError(ResponseData responseData, int requestcode) {

                }
            }, 1, 1).InitialiseRequest(context, "https://app.example/api/channelMessages/" + channel.getChannelId() + "/newerThan/" + newerthanId + "?limit=20", null, loggedInUserId);
        }
    };

    /**
     * Works out the titles of the first and third tabs and then fills the adapter. With the
     * "EURO73" module on, the first tab reads circular for multi-channel or Grade channels, and
     * the third reads home_connect. With it off, the third tab reads homework for those same
     * cases.
     */
    private void setupViewPager(ViewPager viewPager) {
        String news = getResources().getString(R.string.news);
        String roster = getResources().getString(R.string.home_connect);

        if (Common.INSTANCE.checkModule(context, "EURO73", loggedInUserId)) {
            if (multiStr != null) {
                news = getResources().getString(R.string.circular);
                roster = getResources().getString(R.string.home_connect);
            } else {
                if (channel.getType().equalsIgnoreCase("Grade")) {
                    news = getResources().getString(R.string.circular);
                }
                if (channel.getType().equalsIgnoreCase("Grade")) {
                    roster = getResources().getString(R.string.home_connect);
                }
            }
        } else {
            if (multiStr != null) {
                roster = getResources().getString(R.string.homework);
            } else {
                if (channel.getType().equalsIgnoreCase("Grade")) {
                    roster = getResources().getString(R.string.homework);
                }
            }
        }
        // Adapter order (notice, alert, homework) must stay in step with setChannelType's position
        // mapping.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        try {
            if (multiStr != null) {
                adapter.addFragment(noticeFragment, news);
                adapter.addFragment(alertFragment, getResources().getString(R.string.alert));
                adapter.addFragment(homeworkFragment, roster);
            } else {
                adapter.addFragment(noticeFragment, news);
                adapter.addFragment(alertFragment, getResources().getString(R.string.alert));
                // A single channel whose type is not "Grade" gets only two tabs; multi-channel
                // mode always gets three.
                if (channel.getType().equalsIgnoreCase("Grade")) {
                    adapter.addFragment(homeworkFragment, roster);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Hides the keyboard, then switches layouts straight away by the argument. The delayed
     * runnable fires 300 ms later and shows the record layout whatever the argument was.
     */
    protected void setVisible(final int view) {
        IOUtils.hideKeyBoard(edtMessage.getWindowToken());
        new Handler().postDelayed(new Runnable() {
            public void run() {
                lyCompose.setVisibility(View.GONE);
                lyRecord.setVisibility(View.VISIBLE);
            }
        }, 300);
        if (view == AUDIO_VIEW) {
            lyCompose.setVisibility(View.GONE);
            lyRecord.setVisibility(View.VISIBLE);
        } else {
            lyCompose.setVisibility(View.VISIBLE);
            lyRecord.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.channel_menu, menu);
        return true;

    }

    /**
     * Hands RESULT_OK back to the caller and closes the screen; both the send and refresh
     * callbacks end here.
     */
    protected void refreshChannel() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Marks recording as started and makes sure the audio folder under external storage exists. It
     * starts the recorder and the countdown only when write permission is already granted.
     */
    private void startRecording() {
        try {
            isRecordingFinish=false;
            isRecording = true;
            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Audio/");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Without the permission only the system request is made, yet the stop icon below is
            // still shown and isRecording stays true.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                startMp3Recording();
                // 240000 ms with a 1000 ms interval gives a four-minute cap, ticking once per
                // second.
                counter = new Counter(240000, 1000);
                counter.start();
                btnRecord.setBackgroundResource(R.drawable.btn_record_stop);
            }
            btnRecord.setBackgroundResource(R.drawable.btn_record_stop);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops the recorder and frees it, then clears myRecorder so a repeat call does nothing.
     * MediaRecorder.stop throws a RuntimeException when no audio data was captured, which is why
     * both catches are here.
     */
    private void stopMp3Recording() {
        if (myRecorder != null) {
            try {
                myRecorder.stop();
                myRecorder.release();
                myRecorder = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new timestamp-named file path for every recording and configures the recorder in
     * the order MediaRecorder requires: source, output format, encoder, file, then prepare and
     * start.
     */
    private void startMp3Recording() {
        recordedSoundFilePath = Environment.getExternalStorageDirectory().getPath() + "/School Diary/Media/School Diary Audio/" + System.currentTimeMillis() + ".mp3";
        myRecorder = new MediaRecorder();
        myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The file is named .mp3 but the container written is 3GPP with AAC audio.
        myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myRecorder.setOutputFile(recordedSoundFilePath);

        try {
            this.myRecorder.prepare();
            this.myRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Drives the recording limit. Each tick shows the time remaining, and onFinish stops both the
     * recorder and the recording UI state when the cap runs out.
     */
    private class Counter extends CountDownTimer {
        public Counter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            stopMp3Recording();
            stopRecording();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Displays remaining time only while recording. For example, 125000 ms gives 125
            // seconds, so minutes is 2 and seconds "5" is padded to "2:05"; under a minute, 45000
            // ms shows just "45".
            if (isRecording) {
                long millis = millisUntilFinished;
                long totalSeconds = (millis / 1000);
                long minutes = totalSeconds / 60;
                if (minutes > 0) {
                    String seconds = (totalSeconds % 60) + "";
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    txtTicTicTime.setText(minutes + ":" + seconds);
                } else {
                    txtTicTicTime.setText("" + totalSeconds + "");
                }
            }
        }
    }

    /**
     * Ends the recording UI state: flags finished, clears the label, swaps to the play icon and
     * cancels the countdown. It does not touch myRecorder, which is stopped separately by
     * stopMp3Recording.
     */
    private void stopRecording() {
        try {
            isRecordingFinish=true;
            isRecording = false;
            txtTicTicTime.setText("");
            btnRecord.setBackgroundResource(R.drawable.btn_play);
            if (counter != null) {
                temp=0;
                counter.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Restarts the elapsed-seconds display. Any previous Timer is cancelled first so two tasks
     * never increment temp at once, and the new one fires immediately and then every 1000 ms.
     */
    void mediaPlayerTimer() {
        temp = 0;
        if (timerIncreasing != null) {
            timerIncreasing.cancel();
        }
        TimerIncreaseTask mTimerTask = new TimerIncreaseTask();
        timerIncreasing = new Timer();
        timerIncreasing.schedule(mTimerTask, 0, 1 * 1000);
    }

    /**
     * Runs on the Timer's own thread, so the label update is posted to the UI thread. For example,
     * temp 65 is shown as 1 minute and "5" padded to "1:05".
     */
    class TimerIncreaseTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    int minutes = temp / 60;
                    String seconds = (temp % 60) + "";
                    if (seconds.length() == 1) {
                        txtTicTicTime.setText(minutes + ":0" + seconds);
                    } else {
                        txtTicTicTime.setText(minutes + ":" + seconds);
                    }
                }
            });
            // Incremented on the Timer thread after the UI update is posted.
            temp++;
        }
    }

    /**
     * Returns the record button and flags to their idle state and forgets the recorded path. Only
     * the countdown is cancelled here; the recorder itself is left as it is.
     */
    private void clearRecording() {
        if (counter != null) {
            counter.cancel();
        }
        btnRecord.setBackgroundResource(R.drawable.btn_record);
        txtTicTicTime.setText("");
        isRecordingFinish=false;
        isRecording = false;
        recordedSoundFilePath = null;
        counter = null;
    }

    // Returns the part of the path from the last "/" on, slash included.
    private String getFileNameOnly(String path) {
        // The path must contain "/": with none, lastIndexOf gives -1 and substring throws. For
        // example, "/sdcard/a/b.pdf" yields "/b.pdf".
        int index = path.lastIndexOf("/");
        String fileName = path.substring(index);
        return fileName;
    }

    /**
     * URI-based counterpart of sendAttachmentFromPath. It builds one Attachment per URI with the
     * given MIME type, then posts them all in a single request to the multiple-messages endpoint.
     * The message text ends up as the fileName argument, because the second setText replaces the
     * typed text.
     */
    private void sendAttachment(ArrayList<Uri> uris, String fileName,String mimetype) {
        ArrayList<Attachment> attachments = new ArrayList<>();

        channelMessage.setText(edtMessage.getText().toString());
        channelMessage.setText(fileName);
        channelMessage.setSubType(subType);

        try {
            for (int i = 0; i < uris.size(); i++) {
                Attachment attachment = new Attachment();
                attachment.setMimeType(mimetype);

                InputStream inputStream;
                // From API 24 (N) on, the URI is resolved to a file path through FileUtils; older
                // versions open the URI's own path directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    File file = new File(FileUtils.getPath(context, uris.get(i)));
                    inputStream = new FileInputStream(file);
                }else {
                    String uripath = uris.get(i).getPath();
                    inputStream = new FileInputStream(uripath);
                }

                // The name comes from the URI's path, not from the resolved file path used for
                // reading.
                attachment.setFileName(getFileNameOnly(uris.get(i).getPath()));

                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int length = 0;
                // Copies the whole file into memory in 1024-byte chunks until read returns -1, so
                // a file's full size is held as bytes and then as Base64 text.
                while ((length = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, length);
                }
                byte byteArray[] = byteBuffer.toByteArray();
                // Base64.DEFAULT inserts line breaks in the output, and those line breaks are part
                // of the stream value sent.
                String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                inputStream.close();
                attachment.setStream(encodedString);
                // Runs once per file, resetting the recording state before each attachment is
                // added.
                clearRecording();
                attachments.add(attachment);
            }
            channelMessage.setAttachments(attachments);
            // On success the activity finishes with RESULT_OK; on error nothing happens and the
            // screen stays open.
            GetDataFromServer getDataFromServer = new GetDataFromServer(new IAsyncTaskCompleteListener<ResponseData>() {
                @Override
                public void OnTaskSuccess(ResponseData responseData, int requestcode) {
                    refreshChannel();
                }

                @Override
                public void OnTaskError(ResponseData responseData, int requestcode) {

                }
            }, 1, 2);
            getDataFromServer.setLoader(true);
            getDataFromServer.InitialiseRequest(context, "https://app.example/api/channelMessages/multiple", gson.toJson(channelMessage), loggedInUserId);
            lyRecord.setVisibility(View.GONE);
            lyCompose.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by onCreate for each shared path list. It reads every path as a file, Base64-encodes
     * it, and sends all of the list's files as the attachments of one message to the channel ids
     * already in channelMessage.
     */
    private void sendAttachmentFromPath(ArrayList<String> uris, String fileName,String mimetype) {
        ArrayList<Attachment> attachments = new ArrayList<>();
        channelMessage.setText(edtMessage.getText().toString());
        // The sent text is the category label, such as "Image" or "PDF", because it replaces the
        // edit box text set just above.
        channelMessage.setText(fileName);
        channelMessage.setSubType(subType);
        try {
            for (int i = 0; i < uris.size(); i++) {
                Attachment attachment = new Attachment();
                attachment.setMimeType(mimetype);
                InputStream inputStream;
                String path = uris.get(i);
                // A missing or unreadable file throws FileNotFoundException, caught below, so no
                // request is sent for any file in the list.
                inputStream = new FileInputStream(path);
                attachment.setFileName(getFileNameOnly(uris.get(i)));
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int length = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, length);
                }
                byte byteArray[] = byteBuffer.toByteArray();
                String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                inputStream.close();
                attachment.setStream(encodedString);
                clearRecording();
                attachments.add(attachment);
            }
            channelMessage.setAttachments(attachments);
            GetDataFromServer getDataFromServer = new GetDataFromServer(new IAsyncTaskCompleteListener<ResponseData>() {
                @Override
                public void OnTaskSuccess(ResponseData responseData, int requestcode) {
                    refreshChannel();
                }

                @Override
                public void OnTaskError(ResponseData responseData, int requestcode) {

                }
            }, 1, 2);
            getDataFromServer.setLoader(true);
            getDataFromServer.InitialiseRequest(context, "https://app.example/api/channelMessages/multiple", gson.toJson(channelMessage), loggedInUserId);
            lyRecord.setVisibility(View.GONE);
            lyCompose.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every view id falls to the default branch and returns, so clicks routed here have no effect.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
        }
    }
}
