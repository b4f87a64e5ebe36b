/*
 * Composes and posts a notice, alert or homework message to one channel or several, optionally
 * with images, PDFs, audio files, other documents, a voice recording, or a hand-off of a video to
 * TrimmerActivity. Menu actions launch the camera and pickers; onActivityResult turns each result
 * into a list of file paths, and setAdapter shows that list and sets attachmentType, which the
 * send action uses to choose sendImage, sendPdf, sendAudio or sendMessage. Every send path fills
 * the shared channelMessage with text, reply flag, hash tags and sub type, Base64-encodes any
 * files into it, posts the JSON, and on success returns RESULT_OK and finishes. Recording and
 * playback share the btnRecord button, the isRecording and isRecordingFinish flags, a countdown
 * Counter and a Timer.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.Button
import com.rey.material.widget.ProgressView
import com.rey.material.widget.RadioButton
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.AttachmentTag
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.DocsDetails
import com.rennonor.SchoolDiary.pojo.ResponseData
import com.rennonor.SchoolDiary.pojo.TagType
import com.rennonor.SchoolDiary.pojo.Tags
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.FileUtils
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.view.CustomDialogClass

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Random
import java.util.Timer
import java.util.TimerTask

/**
 * Its onClick dispatches on view id for the record, send-audio, cancel and send-image buttons, and
 * as a TagsBottomSheet.Listener it receives tag toggles that build the hash tags sent with every
 * message.
 */
class CreateNoticeActivity : BaseActivity(), View.OnClickListener,TagsBottomSheet.Listener {
    lateinit var context: Context
    /**
     * Set only when a single channel arrives in the "CHANNEL" extra. In the multi-channel case it
     * stays uninitialised, so setChannelType reads it only when multiStr is null.
     */
    private lateinit var channel: Channel
    /**
     * Created by mediaPlayerTimer for each playback. It ticks once a second to update the
     * elapsed-time label, and is cancelled when playback stops or completes.
     */
    private lateinit var timerIncreasing: Timer
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * The one message object that init, the spinner and all send paths write into. Its type is
     * "news" or the channel type at first, and setChannelType then replaces it with "notice",
     * "alert" or "homework" for positions 0 to 2.
     */
    private lateinit var channelMessage: ChannelMessage
    private lateinit var adapter: AttachmentSummaryAdapter
    /**
     * Homework sub type sent with non-notice, non-alert messages. init sets "Worksheet" when the
     * EURO73 module check fails; otherwise it stays null until selectSubTypeForHomeConnect is
     * confirmed, and a null value makes the menu gates show that dialog.
     */
    var subType: String? = null
        get() {
            return field
        }
    /**
     * Documents returned by the PDF (7) and audio (8) pickers. setPDFFile prefers this list
     * whenever it is non-empty, and request 9 sets it to null so the chosen document is sent
     * instead.
     */
    private var attachedFiles: ArrayList<DocsDetails>? = null
    /**
     * Files from the generic document chooser (request 9). setPDFFile reads it only when
     * attachedFiles is null or empty.
     */
    private var documents: ArrayList<File>? = null
    /**
     * Paths currently staged for sending. setAdapter assigns the same list to the adapter's
     * dataSource, so removing from one changes what the adapter shows.
     */
    private lateinit var multipleAttachments: ArrayList<String>
    /**
     * One of "single_image", "multiple_images", "pdf_attachment", "audio_attachment",
     * "other_attachment" or "recorded_audio_attachment", as set by setAdapter. The empty default
     * makes the send action post text only through sendMessage.
     */
    private var attachmentType = ""
    var outputFileUri: Uri? = null
    var isHomeConnect: Boolean = false
    /**
     * JSON array of Channel objects from the "channel_list" extra. When it is non-null the message
     * targets every listed channel and the spinner always offers three types.
     */
    var multiStr: String? = null
    /**
     * The two sub type radio buttons are reassigned from a newly inflated layout each time
     * selectSubTypeForHomeConnect runs.
     */
    lateinit var worksheet: RadioButton
    lateinit var assignment: RadioButton
    var mImgURI: Uri? = null
    /**
     * Path of the image being sent. cameraFunction sets it before the camera starts and
     * onSaveInstanceState keeps it, so the camera result can still find the file after the
     * activity is recreated.
     */
    private var imageFilePath: String? = null
    private lateinit var replyEnableButton: CheckBox
    /**
     * Recorder state: isRecording is true while the mic is being captured; isRecordingFinish is
     * true once a clip exists and btnRecord then toggles playback instead of recording.
     */
    private var isRecording: Boolean = false
    private var isRecordingFinish: Boolean = false
    private var myRecorder: MediaRecorder? = null
    /**
     * Timestamp-named file that startMp3Recording writes. clearRecording resets it to null, which
     * stops btnSendAudio from staging anything.
     */
    private var recordedSoundFilePath: String? = null
    private var counter: Counter? = null
    /**
     * Seconds elapsed in the current playback. TimerIncreaseTask increments it, and every stop
     * path resets it to 0.
     */
    var temp: Int = 0
    /**
     * Passed to CustomDialogClass; becomes true once the EURO73 module check succeeds after a
     * camera or picked image result.
     */
    private var isShow: Boolean = false
    /**
     * MIME type given to every document attachment. The PDF and audio pickers preset it; when it
     * is null, getAttactmentFromFile derives it from the first file and keeps it for the rest of
     * the batch.
     */
    private var multipleDocMimeType: String? = null
    /**
     * Tag catalogue reloaded from TagQueries before the bottom sheet is shown and on each tag
     * click.
     */
    private var allTags: ArrayList<Tags> = ArrayList()
    /**
     * Tags chosen for this message, in the order they were picked; getAssignedTagNames turns them
     * into the hash tag names.
     */
    private val assignedTags: ArrayList<Tags> = ArrayList()
    private lateinit var bottomSheetFragment: TagsBottomSheet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_notice)
        // context must be set before init, because init and setChannelType use it for resources
        // and module checks.
        context = this
        init()
        // Restored after init, so a camera path saved before the activity was recreated survives;
        // on a first start the bundle is null and imageFilePath stays null.
        imageFilePath = savedInstanceState?.getString("imageFilePath")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imageFilePath", imageFilePath)
    }

    /**
     * Builds the recipient id list, sets the toolbar title and action bar, prepares the type
     * spinner through setChannelType, and wires the attachment list with a click handler that
     * removes the clicked path from the lists behind the current attachmentType.
     */
    private fun init() {
        val channelIds = ArrayList<Long>()
        multiStr = intent.getStringExtra("channel_list")
        channelMessage = ChannelMessage()
        val position: Int
        // With a multi-channel list the spinner starts at position 0. Example: two channels with
        // ids 11 and 12 give channelIds [11, 12] and the title from R.string.multiple_grades.
        if (multiStr !== null) {
            position = 0
            val type = object : TypeToken<List<Channel>>() {}.type
            val channelNames: List<Channel> = Gson().fromJson(multiStr, type)
            for (channel in channelNames) {
                channelIds.add(channel.channelId)
            }
            channelMessage.type = "news"
            val toolbar: Toolbar = findViewById(R.id.toolbar)
            toolbar.title = context.resources.getString(R.string.multiple_grades);
        } else {
            // Single-channel path: the starting spinner position comes from the "TAB" extra,
            // defaulting to 0, and the toolbar shows the channel name.
            val channelObj: String? = intent.getStringExtra("CHANNEL")
            position = intent.getIntExtra("TAB", 0)
            channel = Gson().fromJson(channelObj, Channel::class.java)
            channelIds.add(channel.channelId)
            channelMessage.type = channel.type
            val toolbar: Toolbar = findViewById(R.id.toolbar)
            toolbar.title = channel.name;
        }

        channelMessage.channelIds = channelIds
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.btn_back)
        // Without the EURO73 module, homework defaults to the Worksheet sub type, so the sub type
        // dialog is never needed.
        if (!Common.checkModule(context, "EURO73", loggedInUserId)) {
            subType = "Worksheet"
        }
        val enableReplyLayout = findViewById<RelativeLayout>(R.id.enableRepliesLayout)
        enableReplyLayout.visibility = View.VISIBLE
        val view_v2 = findViewById<View>(R.id.view)
        view_v2.visibility = View.VISIBLE
        replyEnableButton = findViewById(R.id.enableRepliesButton)
        val lyRecord = findViewById<RelativeLayout>(R.id.lyRecord)
        lyRecord.visibility = View.GONE
        // This player is only a placeholder so that isPlaying can be read before the first
        // playback; doRecording replaces it with a fresh player for each playback.
        mediaPlayer = MediaPlayer()
        setChannelType(position)
        val layoutManager = LinearLayoutManager(this)
        // Starts with an empty list; setAdapter later swaps in the staged paths and sets the MIME
        // type the adapter shows.
        adapter = AttachmentSummaryAdapter(arrayListOf(), "")
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.notifyDataSetChanged()
        // The lambda receives the path of the clicked item. For the PDF and audio picker types,
        // the file is dropped from both attachedFiles and multipleAttachments, so the list shown
        // and the files sent stay in step.
        adapter.onItemClick = {
            if (attachmentType == "pdf_attachment" || attachmentType == "audio_attachment") {
                val iteratorDoc = attachedFiles!!.iterator()
                while (iteratorDoc.hasNext()) {
                    val details = iteratorDoc.next() as DocsDetails
                    val file = details.file
                    val filePath = file!!.path
                    if (filePath == it) {
                        iteratorDoc.remove()
                    }
                }
                val iterator = multipleAttachments.iterator()
                while (iterator.hasNext()) {
                    val path = iterator.next()
                    if (path == it) {
                        iterator.remove()
                    }
                }
                adapter.dataSource = multipleAttachments
                adapter.notifyDataSetChanged()
            } else if (attachmentType == "other_attachment") {
                val iterator = documents!!.iterator()
                while (iterator.hasNext()) {
                    val file = iterator.next()
                    val dpath = file.path
                    if (dpath == it) {
                        iterator.remove()
                    }
                }
            } else {
                val iterator = multipleAttachments.iterator()
                while (iterator.hasNext()) {
                    val path = iterator.next()
                    if (path == it) {
                        iterator.remove()
                    }
                }
                adapter.dataSource = multipleAttachments
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds the spinner labels and maps the spinner index to the message type. Labels depend on
     * the EURO73 module check and the channel type, for example "Update" for House or Route
     * channels and "Circular" for Grade channels.
     */
    private fun setChannelType(position: Int) {
        var channelTypes: ArrayList<String> = ArrayList()
        var channelNews = resources.getString(R.string.news)
        var channelHomeWork = resources.getString(R.string.home_connect)
        // Only the label texts change here; which entries appear is decided below.
        if (Common.checkModule(context, "EURO73", loggedInUserId)) {
            if (multiStr !== null) {
                channelNews = resources.getString(R.string.circular)
                channelHomeWork = resources.getString(R.string.home_connect)
            } else {
                if (channel.type.equals("House", ignoreCase = true)) {
                    channelNews = resources.getString(R.string.update)
                } else if (channel.type.equals("Route", ignoreCase = true)) {
                    channelNews = resources.getString(R.string.update)
                }
                if (channel.type.equals("Grade", ignoreCase = true)) {
                    channelNews = resources.getString(R.string.circular)
                }
                if (channel.type.equals("Grade", ignoreCase = true)) {
                    channelHomeWork = resources.getString(R.string.home_connect)
                }
            }
        } else if (multiStr !== null) {
            channelHomeWork = resources.getString(R.string.home_connect)
        } else {
            if (channel.type.equals("Grade", ignoreCase = true)) {
                channelHomeWork = resources.getString(R.string.home_connect)
            }
        }
        try {
            // Index order is fixed as label, alert, home connect, matching the types "notice",
            // "alert" and "homework" in the listener. A single non-Grade channel gets only the
            // first two entries, so "homework" cannot be chosen.
            if (multiStr !== null) {
                channelTypes.add(channelNews)
                channelTypes.add(resources.getString(R.string.alert))
                channelTypes.add(channelHomeWork)
            } else {
                channelTypes.add(channelNews)
                channelTypes.add(resources.getString(R.string.alert))
                if (channel.type.equals("Grade", ignoreCase = true)) {
                    channelTypes.add(channelHomeWork)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The spinner listener changes only channelMessage.type; isHomeConnect is set solely from
        // the starting position in the when block below.
        val onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                l: Long
            ) {
                if (position >= 0) {
                    when (position) {
                        0 -> {
                            this@CreateNoticeActivity.channelMessage.type = "notice"
                        }

                        1 -> {
                            this@CreateNoticeActivity.channelMessage.type = "alert"
                        }

                        2 -> {
                            this@CreateNoticeActivity.channelMessage.type = "homework"
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        val adapter = ArrayAdapter(
            this,
            R.layout.address_spinner_item,
            channelTypes as List<Any?>
        )
        // The listener is attached before the adapter and selection are set, so the initial
        // selection also runs it and writes the same type the when block writes.
        findViewById<Spinner>(R.id.typeSpinner)?.onItemSelectedListener =
            onItemSelectedListener
        findViewById<Spinner>(R.id.typeSpinner)?.adapter = adapter
        findViewById<Spinner>(R.id.typeSpinner)?.setSelection(position)
        // Sets the starting type and whether the home connect gate applies. Example: TAB 2 on a
        // Grade channel gives type "homework" and isHomeConnect true. A position above 2 leaves
        // the type init chose.
        when (position) {
            0 -> {
                isHomeConnect = false
                channelMessage.type = "notice"
            }

            1 -> {
                isHomeConnect = false
                channelMessage.type = "alert"
            }

            2 -> {
                isHomeConnect = true
                channelMessage.type = "homework"
            }
        }
    }

    /**
     * Hides the keyboard and then shows or hides the record panel. The delayed runnable makes
     * lyRecord visible after 300 ms whatever element was passed, which lets the keyboard close
     * before the panel appears.
     */
    private fun setVisible(element: Int) {
        val edtMessage = findViewById<EditText>(R.id.edtMessage)
        IOUtils.hideKeyBoard(edtMessage.windowToken)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.lyRecord).visibility = View.VISIBLE
            }
        }, 300)
        val ryRecord = findViewById<RelativeLayout>(R.id.lyRecord)
        if (element == 1) ryRecord.visibility = View.VISIBLE else ryRecord.visibility = View.GONE
    }

    /**
     * Always hides the gallery item. The video item is made visible when the user's module keys
     * contain "5AB4FW" (case-insensitive); otherwise it keeps the visibility it was inflated with.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.channel_menu, menu)
        val gallery: MenuItem = menu.findItem(R.id.menu_gallery)
        val video: MenuItem = menu.findItem(R.id.menu_video)
        gallery.isVisible = false
        val mPrefs: UserPreferenceManager = UserPreferenceManager.forUser(loggedInUserId, this)
        val moduleKeys = mPrefs.moduleKeys
        moduleKeys?.forEach { i ->
            if (i.equals("5AB4FW", true)) {
                video.isVisible = true
            }
        }
        return true
    }

    /**
     * Camera, video, attachment, audio and record follow one gate. With the EURO73 module the
     * message text must not be blank, and a homework message without a sub type first opens the
     * sub type dialog. Without the module the action runs at once.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_camera -> {
                val edtMessage = findViewById<EditText>(R.id.edtMessage)
                val messageText = edtMessage.text.toString().trim { it <= ' ' }
                if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                    if (!messageText.isEmpty()) {
                        // After the sub type dialog is confirmed it reopens the options menu
                        // instead of running this action, so the user must choose the action
                        // again.
                        if (this.isHomeConnect && this.subType == null) {
                            selectSubTypeForHomeConnect(true)
                        } else {
                            showDialog(true)
                        }
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_enter_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else showDialog(true)
            }

            R.id.menu_video -> {
                val edt_message = findViewById<EditText>(R.id.edtMessage)
                val message = edt_message.text.toString().trim { it <= ' ' }
                if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                    if (!message.isEmpty()) {
                        if (this.isHomeConnect && this.subType == null) {
                            selectSubTypeForHomeConnect(true)
                        } else {
                            showDialog(false)
                        }
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_enter_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else showDialog(false)
            }

            R.id.menu_attachment -> {
                val message = findViewById<EditText>(R.id.edtMessage)
                val messageTxt = message.text.toString().trim { it <= ' ' }
                if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                    if (!messageTxt.isEmpty()) {
                        if (this.isHomeConnect && this.subType == null) {
                            selectSubTypeForHomeConnect(true)
                        } else {
                            attachmentFunction()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_enter_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else attachmentFunction()
            }

            // Documents skip the message and sub type gate used by the other attachment actions.
            R.id.menu_document -> browseDocuments()
            R.id.menu_audio -> {
                val messageEt = findViewById<EditText>(R.id.edtMessage)
                val messageTxt = messageEt.text.toString().trim { it <= ' ' }
                if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                    if (!messageTxt.isEmpty()) {
                        if (this.isHomeConnect && this.subType == null) {
                            selectSubTypeForHomeConnect(true)
                        } else {
                            attachmentAudioFunction()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_enter_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else attachmentAudioFunction()
            }

            R.id.menu_record -> if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                val messageTxt = findViewById<EditText>(R.id.edtMessage)
                val messageTxt1 = messageTxt.text.toString().trim { it <= ' ' }
                if (!messageTxt1.isEmpty()) {
                    if (this.isHomeConnect && this.subType == null) {
                        selectSubTypeForHomeConnect(true)
                    } else {
                        setVisible(1)
                    }
                } else Toast.makeText(
                    context,
                    resources.getString(R.string.please_enter_message),
                    Toast.LENGTH_SHORT
                ).show()
            } else setVisible(1)

            // navMore only runs the gate and opens the sub type dialog; it starts no action of its
            // own.
            R.id.navMore -> {
                val messageTxt11 = findViewById<EditText>(R.id.edtMessage)
                val messageText2 = messageTxt11.text.toString().trim { it <= ' ' }
                if (Common.checkModule(context, "EURO73", loggedInUserId)) {
                    if (!messageText2.isEmpty()) {
                        if (this.isHomeConnect && this.subType == null) {
                            selectSubTypeForHomeConnect(true)
                        }
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_enter_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // The send branch follows attachmentType, as set by the most recent setAdapter call.
            // PDF, picked audio and other documents all go through sendPdf; recorded audio uses
            // sendAudio; both image types share sendImage.
            R.id.action_send -> {

                when (attachmentType) {
                    "single_image" -> {
                        if (canSendMessage()) {
                            var etMessage = findViewById<EditText>(R.id.edtMessage)
                            sendImage(multipleAttachments, etMessage.text.toString())
                        }
                    }

                    "multiple_images" -> {
                        if (canSendMessage()) {
                            var etMessage = findViewById<EditText>(R.id.edtMessage)
                            sendImage(multipleAttachments, etMessage.text.toString())
                        }
                    }

                    "pdf_attachment" -> {
                        if (canSendMessage()) {
                            sendPdf()
                        }
                    }

                    "recorded_audio_attachment" -> {
                        if (canSendMessage()) {
                            sendAudio()
                        }
                    }

                    "audio_attachment" -> {
                        if (canSendMessage()) {
                            sendPdf()
                        }
                    }

                    "other_attachment" -> {
                        if (canSendMessage()) {
                            sendPdf()
                        }
                    }

                    else -> {
                        if (canSendMessage()) {
                            sendMessage()
                        }
                    }
                }


            }

            // Loads the tag catalogue and opens the bottom sheet with the ids already assigned, so
            // it can mark them. bottomSheetFragment is initialised only here, and onTagClicked
            // writes back to it.
            R.id.action_media_tag -> {
                allTags = TagQueries().getAllNoticeBoardTags(loggedInUserId)
                bottomSheetFragment = TagsBottomSheet.newInstance(10)
                bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
                bottomSheetFragment.tagList = allTags
                bottomSheetFragment.tagType = TagType.TYPE_TAGS_ASSIGN_CREATE_MESSAGE
                bottomSheetFragment.loggedInUserId = loggedInUserId
                var selectedTagList: ArrayList<Long> = ArrayList()
                assignedTags.forEachIndexed { index, attachmentTag ->
                    selectedTagList.add(attachmentTag.id)
                }
                bottomSheetFragment.assignedTagsId = selectedTagList
            }
        }
        return true
    }

    /**
     * Shared check before any send: text that is blank after trimming shows a toast and blocks the
     * send.
     */
    private fun canSendMessage(): Boolean {
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        val notice_text = edt_message.text.toString().trim { it <= ' ' }
        if (notice_text.isEmpty()) {
            Toast.makeText(
                context,
                resources.getString(R.string.please_enter_message),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }

    /**
     * Both image and video use the two-item R.array.choose_profile_pic: index 0 opens the gallery
     * and index 1 the camera. Only index 0 dismisses the dialog explicitly.
     */
    fun showDialog(isImage: Boolean) {
        val quote = AlertDialog.Builder(context)
        if (isImage) {
            quote.setTitle(resources.getString(R.string.choose_image_source))
        } else {
            quote.setTitle("Choose Video Source")
        }
        quote.setItems(R.array.choose_profile_pic,object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, i: Int) {
                when (i) {
                    0 -> {
                        if (isImage) galleryFunction() else chooseVideoFromGallery()
                        dialog.dismiss()
                    }
                    1 -> if (isImage) cameraFunction() else captureVideoFromCamera()
                }
            }
        }).show()
    }

    /**
     * Called from each send success callback; RESULT_OK tells the caller that a message was
     * posted.
     */
    fun refreshChannel() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Result code 101 is handled in onActivityResult, which passes the recorded video to
     * startTrimActivity.
     */
    fun captureVideoFromCamera() {
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        startActivityForResult(intent, 101)
    }

    /**
     * Launches the app's multiple document picker for PDFs; result 7 reads the chosen files from
     * "selected_array". The preset MIME type is applied to every file sent.
     */
    fun attachmentFunction() {
        multipleDocMimeType = "application/pdf"
        val intent = Intent("com.rennonor.ACTION_DOC_MULTIPLE_PICK")
        intent.putExtra("tag_ids", "PDF")
        startActivityForResult(intent, 7)
    }

    /**
     * Same picker filtered for audio; result 8 handles it and every file is sent as "audio/mp3".
     */
    fun attachmentAudioFunction() {
        multipleDocMimeType = "audio/mp3"
        val intent = Intent("com.rennonor.ACTION_DOC_MULTIPLE_PICK")
        intent.putExtra("tag_ids", "Audio")
        startActivityForResult(intent, 8)
    }

    /**
     * The multiple image picker receives the current message text in "tag_ids"; result 6 reads the
     * chosen paths from "all_path".
     */
    fun galleryFunction() {
        val intent = Intent("com.rennonor.ACTION_MULTIPLE_PICK")
        intent.putExtra("NEEDTEXT", true)
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        intent.putExtra("tag_ids", edt_message.text.toString())
        startActivityForResult(intent, 6)
    }

    fun chooseVideoFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "video/*"
        startActivityForResult(intent, 200)
    }

    /**
     * Picks a random name from 0 to 99999 in the app's images folder, for example 4821.jpg. On
     * Android N and later the camera gets a FileProvider content URI instead of a file URI. The
     * URI is also stored in preferences because onActivityResult reads it back from there.
     */
    fun cameraFunction() {
        val random = Random()
        val num = random.nextInt(100000)
        imageFilePath = Environment.getExternalStorageDirectory().toString() + "/School Diary/Media/School Diary Images/" + num + ".jpg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            outputFileUri = FileProvider.getUriForFile(context, "com.rennonor.npsdiary.provider", File(imageFilePath))
        } else {
            outputFileUri = Uri.fromFile(File(imageFilePath))
        }
        PreferenceManagerKt.setCameraURI(outputFileUri.toString(), context!!)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
        startActivityForResult(cameraIntent, 1)
    }

    /**
     * Lets the user choose one or more Word, PowerPoint, Excel or plain text files. Result 9
     * handles the reply, but it reads only the single data URI.
     */
    private fun browseDocuments() {
        val mimeTypes = arrayOf(
                // .doc & .docx
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                // .ppt & .pptx
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                // .xls & .xlsx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                // .txt
                "text/plain")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else {
            // Before KitKat the types are joined with "|" and the trailing separator is removed,
            // for example "a|b|" becomes "a|b".
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        startActivityForResult(Intent.createChooser(intent, "ChooseFile"), 9)
    }

    /**
     * Posts text only: trimmed text, reply flag, tag names and sub type are copied into
     * channelMessage, which is posted as JSON. The progress view is shown before the request and
     * hidden on both success and error; only success finishes the activity.
     */
    private fun sendMessage() {
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        channelMessage!!.text = edt_message.text.toString().trim { it <= ' ' }
        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        channelMessage!!.hashTags = getAssignedTagNames()
        Logger.logger("channelMessage.getType() = " + channelMessage!!.type)
        // Notices and alerts always send an empty sub type; any other type sends the current
        // subType, which may be null.
        if (channelMessage!!.type == "notice" || channelMessage!!.type == "alert") {
            channelMessage!!.subType = ""
        } else {
            channelMessage!!.subType = subType
        }

        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        val getDataFromServer = GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
            override fun OnTaskSuccess(result: ResponseData, taskId: Int) {
                refreshChannel()
                val progressView: ProgressView = findViewById(R.id.progressView)
                progressView.visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }

            override fun OnTaskError(errorMsg: ResponseData?, taskId: Int) {
                val progressView: ProgressView = findViewById(R.id.progressView)
                progressView.visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }
        }, 1, 2)
        val progressView = findViewById<ProgressView>(R.id.progressView)
        progressView.visibility = View.VISIBLE
        findViewById<ProgressView>(R.id.progressView).start()
        Logger.logger("postData = " + Gson().toJson(channelMessage))
        getDataFromServer.InitialiseRequest(context!!,
                "https://portal.example/api/channelMessages/multiple",
                Gson().toJson(channelMessage),
                loggedInUserId)
    }

    /**
     * Dispatches by view id; each branch either drives the recorder and player or stages and sends
     * media.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == com.rennonor.npsdiary.R.id.btnRecord) {
            // Without the microphone permission, the request uses code 1, and
            // onRequestPermissionsResult calls doRecording once it is granted, so the tap is not
            // lost.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                return
            }
            doRecording()
        } else if (id == R.id.btnSendAudio) {
            val edtMessage = findViewById<EditText>(R.id.edtMessage)
            IOUtils.hideKeyBoard(edtMessage.windowToken)
            if (IOUtils.isConnectingToInternet(context)) {
                // With an empty path nothing happens. With a clip, it is staged only when neither
                // recording nor playback is running; otherwise the toast asks the user to record
                // the message.
                if (!TextUtils.isEmpty(recordedSoundFilePath)) {

                    if (!isRecording && !mediaPlayer.isPlaying) {
                        // A new one-item list makes the recording the only staged attachment, and
                        // the "recorded_audio_attachment" type routes the send action to
                        // sendAudio.
                        multipleAttachments = ArrayList<String>()
                        multipleAttachments.add(recordedSoundFilePath!!)
                        setAdapter(multipleAttachments, "recorded_audio_attachment")
                        val lyRecord = findViewById<RelativeLayout>(R.id.lyRecord)
                        lyRecord.visibility = View.GONE
                        return
                    }
                    Toast.makeText(context, resources.getString(R.string.please_record_message), Toast.LENGTH_SHORT).show()
                }
            } else Toast.makeText(context,
                    resources.getString(R.string.internet_connection_is_not_working),
                    Toast.LENGTH_SHORT).show()
        } else if (id == com.rennonor.npsdiary.R.id.btnCancel) {
            // Cancel stops any recording, stops playback and its timer, and resets the recorder
            // state so the next btnRecord tap starts a new clip.
            stopMp3Recording()
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
                val iv_seek = findViewById<ImageView>(R.id.btnRecord)
                iv_seek.setImageResource(R.drawable.btn_play)
                if (timerIncreasing != null) {
                    temp = 0
                    timerIncreasing.cancel()
                    val txt_tic_tic_time = findViewById<TextView>(R.id.txtTicTicTime)
                    txt_tic_tic_time.text = ""
                }
            }
            clearRecording()
            IOUtils.showKeyBoard(findViewById(R.id.edtMessage))
            val ryRecord = findViewById<RelativeLayout>(R.id.lyRecord)
            ryRecord.visibility = View.GONE
            val lyCompose = findViewById<RelativeLayout>(R.id.lyCompose)
            lyCompose.visibility = View.VISIBLE
        } else if (id == R.id.btnSendImage) {
            val et_message = findViewById<EditText>(R.id.edtMessage)
            IOUtils.hideKeyBoard(et_message.windowToken)
            try {
                if (IOUtils.isConnectingToInternet(context)) {
                    if (!imageFilePath.isNullOrEmpty()) {
                        val imgeFiles = ArrayList<String>()
                        imgeFiles.add(imageFilePath!!)
                        val et_messages = findViewById<EditText>(R.id.edtMessage)
                        sendImage(imgeFiles, et_messages.text.toString())
                        val edtMessage = findViewById<EditText>(R.id.edtMessage)
                        IOUtils.hideKeyBoard(edtMessage)
                    }
                } else Toast.makeText(context,
                        resources.getString(R.string.internet_connection_is_not_working),
                        Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Preselects "Worksheet", then shows a dialog to choose Worksheet or Assignment. The okBtn
     * view saves the choice and, with isSend true, reopens the options menu; the cancelBtn view
     * clears subType to null and closes the dialog.
     */
    private fun selectSubTypeForHomeConnect(isSend: Boolean) {
        subType = "Worksheet"
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this)
        val convertView = layoutInflater.inflate(R.layout.channel_subtype_dialog, null)
        alertDialog.setView(convertView)
        worksheet = convertView.findViewById(R.id.worksheet)
        assignment = convertView.findViewById(R.id.assignment)
        val header_txt = convertView.findViewById<TextView>(R.id.headerText)
        val ok_btn = convertView.findViewById<View>(R.id.cancelBtn) as Button
        val cancel_btn = convertView.findViewById<View>(R.id.okBtn) as Button
        FontUtils.setFont(context,
                header_txt,
                FontUtils.MYRIADPRO_REGULAR,
                FontUtils.FONT_SIZE_LARGE)
        FontUtils.setFont(context,
                worksheet,
                FontUtils.MYRIADPRO_REGULAR,
                FontUtils.FONT_SIZE)
        FontUtils.setFont(context,
                assignment,
                FontUtils.MYRIADPRO_REGULAR,
                FontUtils.FONT_SIZE)
        FontUtils.setFont(context, ok_btn, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE)
        FontUtils.setFont(context,
                cancel_btn,
                FontUtils.MYRIADPRO_REGULAR,
                FontUtils.FONT_SIZE)

        // Keeps the two sub type radio buttons mutually exclusive
        val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                worksheet.isChecked = worksheet === buttonView
                assignment.isChecked = assignment === buttonView
            }
        }
        worksheet.setOnCheckedChangeListener(checkedChangeListener)
        assignment.setOnCheckedChangeListener(checkedChangeListener)
        val dialog = alertDialog.create()
        ok_btn.setOnClickListener { subType = null
            dialog.dismiss() }
        cancel_btn.setOnClickListener {
            subType = if (worksheet.isChecked) "Worksheet" else "Assignment"
            if (!isSend) sendMessage() else openOptionsMenu()
            dialog.dismiss()
        }
        dialog.show()
    }


    /**
     * btnRecord works as a state machine. With no finished clip, taps alternate between starting
     * and stopping the recorder; once a clip exists, taps alternate between playing it and
     * stopping playback. Example: tap 1 records, tap 2 stops, tap 3 plays, tap 4 stops.
     */
    private fun doRecording() {
        if (isRecordingFinish) {
            try {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.stop()
                    val iv_seek = findViewById<ImageView>(R.id.btnRecord)
                    iv_seek.setImageResource(R.drawable.btn_play)
                    if (timerIncreasing != null) {
                        temp = 0
                        timerIncreasing.cancel()
                        val txt_tic_tic_time = findViewById<TextView>(R.id.txtTicTicTime)
                        txt_tic_tic_time.text = ""
                    }
                } else {
                    // A new player for each playback, so the previous player's completion listener
                    // and state are not reused.
                    mediaPlayer = MediaPlayer()
                    mediaPlayer!!.setDataSource(recordedSoundFilePath)
                    mediaPlayer!!.prepare()
                    mediaPlayer!!.start()
                    // The elapsed-time timer starts only after start(). The completion listener
                    // then resets the button, the label and the counter.
                    mediaPlayerTimer()
                    mediaPlayer!!.setOnCompletionListener {
                        val iv_seek = findViewById<ImageView>(R.id.btnRecord)
                        iv_seek.setImageResource(R.drawable.btn_play)
                        val txt_tic_tic_time = findViewById<TextView>(R.id.txtTicTicTime)
                        txt_tic_tic_time.text = ""
                        if (timerIncreasing != null) {
                            temp = 0
                            timerIncreasing.cancel()
                            val txt_tic_tic_time1 = findViewById<TextView>(R.id.txtTicTicTime)
                            txt_tic_tic_time1.text = ""
                        }
                    }
                    mediaPlayer!!.setOnPreparedListener { }
                    val iv_seek = findViewById<ImageView>(R.id.btnRecord)
                    iv_seek.setImageResource(R.drawable.btn_record_stop)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (isRecording) {
                stopMp3Recording()
                stopRecording()
            } else {
                startRecording()
            }
        }
    }

    /**
     * Sets the flags before checking permission, so a second tap stops recording even while the
     * permission prompt is open. Without storage permission, request code 0 makes
     * onRequestPermissionsResult start the recorder and Counter later.
     */
    private fun startRecording() {
        try {
            isRecordingFinish = false
            isRecording = true
            val externalStorage: File = Environment.getExternalStorageDirectory()
            val soundDir: File = File(externalStorage.path + "/School Diary/Media/School Diary Audio/")
            if (!soundDir.exists()) {
                soundDir.mkdirs()
            }
            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0
                )
            } else {
                startMp3Recording()
                // A 240000 ms countdown with 1000 ms ticks; when it runs out, Counter.onFinish
                // stops the recording after four minutes.
                counter = Counter(240000, 1000)
                counter!!.start()
                val btnRecrod = findViewById<ImageView>(R.id.btnRecord)
                btnRecrod.setImageResource(R.drawable.btn_record_stop)
            }
            val btnRecord = findViewById<ImageView>(R.id.btnRecord)
            btnRecord.setImageResource(R.drawable.btn_record_stop)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops and releases the recorder and clears the reference. Stop errors are caught so the
     * caller can still reset the UI.
     */
    private fun stopMp3Recording() {
        if (myRecorder != null) {
            try {
                myRecorder!!.stop()
                myRecorder!!.release()
                myRecorder = null
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The file name is the current time in milliseconds in the app's audio folder. The recorder
     * captures the microphone in the 3GPP format with AAC. A failure in prepare or start is only
     * logged, and the recorder reference is kept.
     */
    private fun startMp3Recording() {
        val externalStorage: File = Environment.getExternalStorageDirectory()
        recordedSoundFilePath =
                externalStorage.path + "/School Diary/Media/School Diary Audio/" + System.currentTimeMillis() + ".mp3"
        myRecorder = MediaRecorder()
        myRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        myRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        myRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        myRecorder!!.setOutputFile(recordedSoundFilePath)
        try {
            myRecorder!!.prepare()
            myRecorder!!.start()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Only updates state and UI: it marks the clip finished, resets the button and label, and
     * cancels the countdown. Callers call stopMp3Recording first to stop the recorder itself.
     */
    private fun stopRecording() {
        try {
            isRecordingFinish = true
            isRecording = false
            val txt_tic_tic_time = findViewById<TextView>(R.id.txtTicTicTime)
            txt_tic_tic_time.text = ""
            val iv_seek = findViewById<ImageView>(R.id.btnRecord)
            iv_seek.setImageResource(R.drawable.btn_play)
            if (counter != null) {
                temp = 0
                counter!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets the elapsed seconds and cancels any earlier timer before scheduling a new one, so
     * only one ticks at a time. The first run is immediate, and then one runs every 1000 ms.
     */
    fun mediaPlayerTimer() {
        temp = 0
        if (this::timerIncreasing.isInitialized) {
            timerIncreasing.cancel()
        }
        val stimerIncreasing: TimerTask = TimerIncreaseTask()
        timerIncreasing = Timer()
        timerIncreasing.schedule(stimerIncreasing, 0, 1000)
    }

    /**
     * Runs on the Timer thread. The label update is posted to the UI thread, and temp is
     * incremented on the timer thread after posting. Example: temp 65 gives minutes 1 and seconds
     * "5", padded to "1:05"; temp 42 shows "42".
     */
    inner class TimerIncreaseTask : TimerTask() {
        override fun run() {
            this@CreateNoticeActivity.runOnUiThread(object : Runnable {
                override fun run() {
                    if (mediaPlayer.isPlaying) {
                        val tic_tic = findViewById<TextView>(R.id.txtTicTicTime)
                        val length = temp
                        val minutes = length / 60
                        var sec = "" + length % 60

                        sec = if (sec.length == 1) "0$sec" else sec
                        if (minutes > 0) {
                            tic_tic.text = "$minutes:$sec"
                        } else tic_tic.text = "$length"
                    }
                }
            })
            temp++
        }
    }

    /**
     * Counts down the remaining recording time and updates the label only while isRecording.
     * Example: 185000 ms left gives 185 s, shown as "3:05"; 42000 ms left shows "42".
     */
    private inner class Counter(millisInFuture: Long, countDownInterval: Long) :
            CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            if (isRecording) {
                val length = millisUntilFinished / 1000
                val minutes = length / 60
                if (minutes > 0L) {
                    var sec = "" + length % 60
                    sec = if (sec.length == 1) "0$sec" else sec
                    val tic_tic = findViewById<TextView>(R.id.txtTicTicTime)
                    tic_tic.text = "$minutes:$sec"
                } else {
                    val tic_tic = findViewById<TextView>(R.id.txtTicTicTime)
                    tic_tic.text = "$length"
                }
            }
        }

        /**
         * The four-minute limit ends the recording the same way as a second btnRecord tap.
         */
        override fun onFinish() {
            stopMp3Recording()
            stopRecording()
        }
    }

    override fun onTagAssigned(tag: AttachmentTag, adapterPosition: Int) {

    }


    /**
     * Toggles the tapped tag: it is removed if it is already assigned, otherwise added with its id
     * and name from the catalogue. The updated id list is then sent back to the bottom sheet,
     * which must have been opened through action_media_tag first.
     */
    override fun onTagClicked(tagId: Long) {
        allTags = TagQueries().getAllNoticeBoardTags(loggedInUserId)
        for (i:Int in allTags.indices){
            if (allTags.get(i).id == tagId.toLong()){
                var popCount:Int = 0
                // The break after removal avoids iterating past the shortened list; popCount
                // records that the tag was already assigned.
                for (j:Int in assignedTags.indices){
                    if (tagId == assignedTags[j].id) {
                        assignedTags.removeAt(j);
                        popCount++
                        break
                    }
                }
                if (popCount ==0){
                    assignedTags.add(Tags(allTags.get(i).id,allTags.get(i).name))
                }
            }
        }

        var temp: java.util.ArrayList<Long> = ArrayList()
        assignedTags.forEachIndexed { index, attachmentTag ->
            temp.add(attachmentTag.id)
        }
        bottomSheetFragment.assignedTagsId = temp
    }

    /**
     * Returns the recorder to its starting state: the countdown is cancelled, the button shows
     * record, the label is cleared, both flags are false and the path is null. After this,
     * btnSendAudio has nothing to stage.
     */
    private fun clearRecording() {
        if (counter != null) {
            counter!!.cancel()
        }
        val iv_seek = findViewById<ImageView>(R.id.btnRecord)
        iv_seek.setImageResource(R.drawable.btn_record)
        val txt_tic_tic_time = findViewById<TextView>(R.id.txtTicTicTime)
        txt_tic_tic_time.text = ""
        isRecordingFinish = false
        isRecording = isRecordingFinish
        recordedSoundFilePath = null
        counter = null
    }

    /**
     * Builds one "audio/mp3" attachment from recordedSoundFilePath and posts the message. The
     * whole file is read into memory in 1 KB chunks and Base64-encoded; every 3 bytes become 4
     * characters, and Base64.DEFAULT adds line breaks. If the file cannot be opened, the
     * IOException skips the post.
     */
    private fun sendAudio() {
        val channelAttachment = Attachment()
        channelAttachment.mimeType = "audio/mp3"
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        channelMessage!!.text = edt_message.text.toString()
        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        channelMessage!!.hashTags = getAssignedTagNames()
        if (channelMessage!!.type == "notice" || channelMessage!!.type == "alert") {
            channelMessage!!.subType = ""
        } else {
            channelMessage!!.subType = subType
        }

        try {
            multipleAttachments = ArrayList<String>()
            if (recordedSoundFilePath != null) multipleAttachments.add(recordedSoundFilePath!!)
            channelAttachment.fileName = getFileNameOnly(recordedSoundFilePath)
            val inputStream: InputStream = FileInputStream(recordedSoundFilePath)
            val byteBuffer = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len: Int
            while ((inputStream.read(buffer).also { len = it }) != -1) { byteBuffer.write(buffer, 0, len) }
            val by = byteBuffer.toByteArray()
            val media = Base64.encodeToString(by, Base64.DEFAULT)
            inputStream.close()
            FileUtils.getFileExtension(recordedSoundFilePath)
            channelAttachment.stream = media
            val channelAttachments = arrayListOf<Attachment>()
            channelAttachments.add(channelAttachment)
            channelMessage!!.attachments = channelAttachments
            val getDataFromServer = GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
                override fun OnTaskSuccess(result: ResponseData, taskId: Int) {
                    // The recorder state is reset only once the upload has succeeded.
                    clearRecording()
                    refreshChannel()
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }

                override fun OnTaskError(errorMsg: ResponseData?, taskId: Int) {
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }
            }, 1, 2)
            val progressView = findViewById<ProgressView>(R.id.progressView)
            progressView.visibility = View.VISIBLE
            findViewById<ProgressView>(R.id.progressView).start()
            Logger.logger("postData = " + Gson().toJson(channelMessage))
            getDataFromServer.InitialiseRequest(context!!,
                    "https://portal.example/api/channelMessages/multiple",
                    Gson().toJson(channelMessage),
                    loggedInUserId)
            // The record panel closes as soon as the request is started, before its result
            // arrives.
            val ryRecord = findViewById<RelativeLayout>(R.id.lyRecord)
            ryRecord.visibility = View.GONE
            val lyCompose = findViewById<RelativeLayout>(R.id.lyCompose)
            lyCompose.visibility = View.VISIBLE
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns everything from the last "/" onward, including the slash. Example:
     * "/x/Audio/1700.mp3" gives "/1700.mp3". A path with no slash is returned whole, and null
     * gives null.
     */
    private fun getFileNameOnly(recordedSoundFilePath2: String?): String? {
        var fileNameOnly: String? = null
        if (recordedSoundFilePath2 != null) {
            val i: Int = recordedSoundFilePath2.lastIndexOf("/")
            fileNameOnly = recordedSoundFilePath2.substring(i)
        }
        return fileNameOnly
    }

    /**
     * Encodes each path as an "image/jpg" attachment and posts them together. It reads the message
     * text from the field instead of the text argument. An IOException on any file stops the whole
     * send, and nothing is posted.
     */
    private fun sendImage(filepaths: ArrayList<String>, text: String) {
        val channelAttachments = ArrayList<Attachment>()
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        channelMessage!!.text = edt_message.text.toString().trim({ it <= ' ' })
        channelMessage!!.hashTags = getAssignedTagNames()
        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        if (channelMessage!!.type == "notice" || channelMessage!!.type == "alert") {
            channelMessage!!.subType = ""
        } else {
            channelMessage!!.subType = subType
        }

        try {
            for (i in filepaths.indices) {
                val channelAttachment = Attachment()
                channelAttachment.mimeType = "image/jpg"
                val filepath = filepaths[i]
                channelAttachment.fileName = getFileNameOnly(filepath)
                val inputStream: InputStream = FileInputStream(File(filepath))
                val byteBuffer = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var len: Int
                while ((inputStream.read(buffer).also { len = it }) != -1) { byteBuffer.write(buffer, 0, len) }
                val by = byteBuffer.toByteArray()
                val media = Base64.encodeToString(by, Base64.DEFAULT)
                inputStream.close()
                FileUtils.getFileExtension(filepath)
                channelAttachment.stream = media
                // Runs for each image, so any recorder state is reset whenever images are sent.
                clearRecording()
                channelAttachments.add(channelAttachment)
            }
            Logger.logger("channelAttachment = " + Gson().toJson(channelAttachments))
            channelMessage!!.attachments = channelAttachments
            val getDataFromServer = GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
                override fun OnTaskSuccess(result: ResponseData, taskId: Int) {
                    refreshChannel()
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }

                override fun OnTaskError(errorId: ResponseData?, taskId: Int) {
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }
            }, 1, 2)
            Logger.logger("postData = " + Gson().toJson(channelMessage))
            val progressView = findViewById<ProgressView>(R.id.progressView)
            progressView.visibility = View.VISIBLE
            findViewById<ProgressView>(R.id.progressView).start()

            getDataFromServer.InitialiseRequest(context!!,
                    "https://portal.example/api/channelMessages/multiple",
                    Gson().toJson(channelMessage),
                    loggedInUserId)
            val ryRecord = findViewById<RelativeLayout>(R.id.lyRecord)
            ryRecord.visibility = View.GONE
            val lyCompose = findViewById<RelativeLayout>(R.id.lyCompose)
            lyCompose.visibility = View.VISIBLE
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * A missing storage permission defers the send: request code 4 makes
     * onRequestPermissionsResult call setPDFFile once it is granted.
     */
    private fun sendPdf() {
        if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    4
            )
        } else setPDFFile()
    }

    /**
     * Sends picked documents. attachedFiles from request 7 or 8 is used when it is non-empty,
     * otherwise documents from request 9. Each file goes through getAttactmentFromFile, and the
     * message is posted with the same progress and success handling as the other sends.
     */
    fun setPDFFile() {
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        channelMessage!!.text = edt_message.text.toString()
        channelMessage!!.hashTags = getAssignedTagNames()
        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        if (channelMessage!!.type == "notice" || channelMessage!!.type == "alert") {
            channelMessage!!.subType = ""
        } else {
            channelMessage!!.subType = subType
        }

        try {
           val channelAttachments = arrayListOf<Attachment>()
            if (attachedFiles != null && attachedFiles!!.size > 0) {
                for (details in attachedFiles!!) {
                    val doc_file = details.file
                    channelAttachments.add(getAttactmentFromFile(doc_file!!))
                }
            } else if (documents != null) {
                for (file in documents!!) {
                    channelAttachments.add(getAttactmentFromFile(file))
                }
            }
            channelMessage!!.attachments = channelAttachments
            val getDataFromServer = GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
                override fun OnTaskSuccess(result: ResponseData, taskId: Int) {
                    refreshChannel()
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }

                override fun OnTaskError(errorId: ResponseData?, taskId: Int) {
                    val progressView: ProgressView = findViewById(R.id.progressView)
                    progressView.visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }
            }, 1, 2)
            val progressView = findViewById<ProgressView>(R.id.progressView)
            progressView.visibility = View.VISIBLE
            findViewById<ProgressView>(R.id.progressView).start()
            Logger.logger("postData = " + Gson().toJson(channelMessage))
            getDataFromServer.InitialiseRequest(context!!,
                    "https://portal.example/api/channelMessages/multiple",
                    Gson().toJson(channelMessage),
                    loggedInUserId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The MIME type comes from multipleDocMimeType. When that is null or empty, it is derived from
     * this file's path and stored in the field, so later files in the same batch reuse it. A read
     * error is logged, and the attachment is returned without stream or file name.
     */
    fun getAttactmentFromFile(file: File): Attachment {
        val channelAttachment = Attachment()
        Logger.logger("multipleDocMimeType = $multipleDocMimeType")
        if (multipleDocMimeType == null || multipleDocMimeType!!.isEmpty()) {
            multipleDocMimeType = IOUtils.getMimeType(this, file!!.path)
        }
        channelAttachment.mimeType = multipleDocMimeType
        try {
            val inputStream: InputStream = FileInputStream(file)
            val byteBuffer = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var len: Int
            while ((inputStream.read(buffer).also { len = it }) != -1) { byteBuffer.write(buffer, 0, len) }
            val by = byteBuffer.toByteArray()
            val media = Base64.encodeToString(by, Base64.DEFAULT)
            inputStream.close()
            Logger.logger("file.getName() = " + file.name)
            // Unlike getFileNameOnly, file.name has no leading slash.
            channelAttachment.setFileName(file.name)
            channelAttachment.stream = media
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return channelAttachment
    }

    /**
     * Makes filePaths the adapter's list and the staged list at once, then records the attachment
     * type for the send action and the MIME type the adapter displays. An unknown type clears
     * attachmentType, so the send action falls back to text only.
     */
    private fun setAdapter(filePaths: ArrayList<String>, type: String) {
        adapter.dataSource = filePaths
        multipleAttachments = ArrayList<String>()
        multipleAttachments = filePaths
        when (type) {
            "pdf_attachment" -> {
                attachmentType = "pdf_attachment"
                adapter.attachmentType = "application/pdf"
            }

            "audio_attachment" -> {
                attachmentType = "audio_attachment"
                adapter.attachmentType = "audio/mp3"
            }

            "other_attachment" -> {
                attachmentType = "other_attachment"
                adapter.attachmentType = "application/msword"
            }

            "multiple_images" -> {
                attachmentType = "multiple_images"
                adapter.attachmentType = "image/jpg"
            }

            "recorded_audio_attachment" -> {
                attachmentType = "recorded_audio_attachment"
                adapter.attachmentType = "audio/mp3"
            }

            "single_image" -> {
                attachmentType = "single_image"
                adapter.attachmentType = "image/jpg"
            }

            else -> {
                attachmentType = ""
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Runs for every result, including cancelled ones. It stores the current time as the
     * background time and empties the staged list before checking resultCode, so a cancelled pick
     * leaves nothing attached. Each request code then turns its result into filePaths and calls
     * setAdapter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val time = DateUtils.currentTime
        PreferenceManagerKt.setBackgroundTime(time, context!!)
        adapter.dataSource.clear()
        multipleAttachments = ArrayList()
        val filePaths = java.util.ArrayList<String>()
        if (resultCode == RESULT_OK) {
            try {
                val edtMessage = findViewById<EditText>(R.id.edtMessage)
                IOUtils.hideKeyBoard(edtMessage.applicationWindowToken)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            when (requestCode) {

                // Camera result: the URI is read back from preferences, not from data. On Android
                // N and later the file is only scanned and imageFilePath keeps the path set in
                // cameraFunction. On older versions the image is compressed and imageFilePath
                // becomes the compressed file.
                1 -> try {
                    mImgURI = PreferenceManagerKt.getCameraURI(context)
                    // Without storage permission the handler stops here. Request code 3 then
                    // compresses the image and shows it in CustomDialogClass instead of staging
                    // it.
                    if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                3)
                        return
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BitmapUtils.scanFile(context, mImgURI.toString())
                    } else {
                        imageFilePath = BitmapUtils.compressImage(mImgURI.toString(), context)
                        BitmapUtils.scanFile(context, imageFilePath)
                    }
                    if (Common.checkModule(context, "EURO73", loggedInUserId)) isShow = true
                    if (!imageFilePath.isNullOrEmpty()) {
                        filePaths.add(imageFilePath!!)
                    }
                    setAdapter(filePaths, "single_image")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context,
                            resources.getString(R.string.please_try_again),
                            Toast.LENGTH_SHORT).show()
                }
                2 -> {
                try {
                    // Picked image: a URI that contains the app's images folder path is used as
                    // is; any other URI is compressed to a new file, which is then scanned.
                    mImgURI = if (data != null) data.data else null
                    imageFilePath = BitmapUtils.compressImage(mImgURI.toString(), context)
                    if (mImgURI.toString()
                                    .contains(Environment.getExternalStorageDirectory()
                                            .toString() + "/School Diary/Media/School Diary Images/")
                    ) {
                        imageFilePath = mImgURI.toString()
                    } else {
                        imageFilePath = BitmapUtils.compressImage(mImgURI.toString(), context)
                        BitmapUtils.scanFile(context, imageFilePath)
                    }
                    if (Common.checkModule(context, "EURO73", loggedInUserId)) isShow = true
                    if (!imageFilePath.isNullOrEmpty()) {
                        filePaths.add(imageFilePath!!)
                    }
                    setAdapter(filePaths, "single_image")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context,
                            resources.getString(R.string.please_try_again),
                            Toast.LENGTH_SHORT).show()
                }
            }
                // allPath is read before the runnable. runOnUiThread executes it at once on the UI
                // thread here, so the attachments are staged before the log line below.
                6 -> {
                    val allPath = if (data != null) data.getStringArrayListExtra("all_path") else null
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                if (allPath != null && allPath.size > 0) {
                                    val imgeFiles: ArrayList<String> = java.util.ArrayList()
                                    // Images already in the app's images folder are kept; others
                                    // are compressed, and the compressed path is staged while the
                                    // original is scanned.
                                    for (i in allPath.indices) {
                                        if (allPath[i].contains(Environment.getExternalStorageDirectory()
                                                        .toString() + "/School Diary/Media/School Diary Images/")
                                        ) {
                                            imgeFiles.add(allPath[i])
                                        } else {
                                            val imgePath = BitmapUtils.compressImage(allPath[i], context)
                                            imgeFiles.add(imgePath)
                                            BitmapUtils.scanFile(context, allPath[i])
                                        }
                                    }
                                    filePaths.addAll(imgeFiles)
                                    setAdapter(filePaths, "multiple_images")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Logger.errorLog(e.stackTrace.toString())
                                Toast.makeText(context,
                                        resources.getString(R.string.please_try_again),
                                        Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                    Logger.logger("Creation message preparing end")
                }
                7 -> {
                    // Stages only files that still exist. attachedFiles keeps every returned
                    // entry, and setPDFFile sends from that full list.
                    attachedFiles = data?.getExtras()?.getSerializable("selected_array") as ArrayList<DocsDetails>
                    if (attachedFiles != null) {
                        for (details in attachedFiles!!) {
                            if (details.file!!.exists()) {
                                val doc_file = details.file
                                filePaths.add(doc_file!!.path)
                            }
                        }
                    }
                    multipleAttachments = filePaths
                    setAdapter(filePaths, "pdf_attachment")
                }
                8 -> {
                    attachedFiles = data?.getExtras()?.getSerializable("selected_array") as ArrayList<DocsDetails>
                    if (attachedFiles != null) {
                        for (details in attachedFiles!!) {
                            if (details.file!!.exists()) {
                                val doc_file = details.file
                                filePaths.add(doc_file!!.path)
                            }
                        }
                    }
                    multipleAttachments = filePaths
                    setAdapter(filePaths, "audio_attachment")
                }

                // A single document is staged from the data URI. attachedFiles is cleared so that
                // setPDFFile sends from documents, and the MIME type is reset so it is derived
                // from this file.
                9 -> {
                    filePaths.add(IOUtils.getPathFromUri(context, data?.data))
                    documents = ArrayList<File>()
                    attachedFiles = null
                    multipleDocMimeType = null
                    val path = IOUtils.getPathFromUri(this@CreateNoticeActivity, if (data != null) data.data else null)
                    val file = File(path)
                    if (file.exists()) {
                        documents!!.add(file)
                    }
                    multipleAttachments = filePaths
                    setAdapter(filePaths, "other_attachment")
                }

                // Video results without a URI are ignored; with one, the draft message goes to the
                // trimmer.
                101 -> startTrimActivity(data?.data ?: return)
                200 -> startTrimActivity(data?.data ?: return)
            }
        }
    }

    /**
     * Copies text, reply flag and tag names into channelMessage and passes it with the video URI
     * string to TrimmerActivity. This activity then finishes, so the rest of the send happens in
     * the trimmer.
     */
    private fun startTrimActivity(selectedVideoUri: Uri) {
        val edt_message = findViewById<EditText>(R.id.edtMessage)
        channelMessage!!.text = edt_message.text.toString()
        channelMessage!!.isReplyEnabled = replyEnableButton.isChecked
        channelMessage!!.hashTags = getAssignedTagNames()
        val i = Intent(this, TrimmerActivity::class.java)
        i.putExtra("oldFilePath", selectedVideoUri.toString())
        i.putExtra("channelMessage", channelMessage as Serializable)
        startActivity(i)
        finish()
    }

    /**
     * Tag names in the order they were assigned; with no tags it returns an empty list, not null.
     */
    fun getAssignedTagNames(): List<String>? {
        val taglist = ArrayList<String>()
        for (i:Int in assignedTags.indices) {
                taglist.add(assignedTags[i].name)
            }

        return taglist
    }

    /**
     * Only the first grant result is checked. Each request code resumes the step that asked for
     * permission: 0 starts the recorder and Counter, 1 repeats the btnRecord tap, 3 finishes the
     * camera result, and 4 sends the picked documents.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                0 -> {
                    startMp3Recording()
                    counter = Counter(240000, 1000)
                    counter!!.start()
                    val btnRecrod = findViewById<ImageView>(R.id.btnRecord)
                    btnRecrod.setImageResource(R.drawable.btn_record_stop)
                }

                1 -> doRecording()
                3 -> {
                    // Finishes the camera result that was deferred for permission: the image is
                    // compressed and scanned, and CustomDialogClass shows the decoded image with
                    // the activity title.
                    imageFilePath = BitmapUtils.compressImage(mImgURI.toString(), context)
                    BitmapUtils.scanFile(context, imageFilePath)
                    val image = IOUtils.decodeFile(File(imageFilePath!!))
                    if (Common.checkModule(context, "EURO73", loggedInUserId)) isShow = true
                    val ccdd = CustomDialogClass(this,
                            image,
                            title.toString(),
                            isShow)
                    ccdd.show()
                }
                4 -> setPDFFile()
            }
        }
    }

}
