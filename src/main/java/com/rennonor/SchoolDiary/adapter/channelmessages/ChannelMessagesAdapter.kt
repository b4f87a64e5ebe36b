/*
 * Shows a date-sorted feed of channel messages in a RecyclerView and handles taps on them:
 * selection, replies, view counts, video, audio playback and opening downloaded files. Each
 * submitted list passes through submitList, which sorts it newest first and can append a footer
 * row marked by LOAD_MORE_MESSAGE_ID. getItemViewType picks one of four holder layouts from that
 * footer id or the attachment count. Holders report taps by position through viewHolderListener,
 * which reads items through itemContext and changes the shared state: selectedMessageIds,
 * isMultiSelectionEnabled and currentMessageIdMediaPlaying. Changing that state triggers the
 * notify calls that make holders redraw; audio and other files are fetched through NewWallTask,
 * saved to external storage, and their local path is written back to the attachment.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.WallListActivity
import com.rennonor.SchoolDiary.activity.v2.ChannelMessageActivity
import com.rennonor.SchoolDiary.activity.v2.WallCommentListActivity
import com.rennonor.SchoolDiary.activity.v3.ChannelMessageViewsActivity
import com.rennonor.SchoolDiary.activity.v3.VimeoWebView
import com.rennonor.SchoolDiary.async.NewWallTask
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Calendar

import kotlin.comparisons.compareValues
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Positions given to every callback index currentList as last committed by ListAdapter, so they
 * are read through getItem and not kept across list changes. context is cast to Activity for
 * replies and permission requests, so it must be an Activity there or a ClassCastException is
 * thrown.
 */
class ChannelMessagesAdapter(
    private val context: Context,
    var channelAdapterListener: ChannelAdapterListener,
    val loggedInUserId: Long,
    private val showViewMore: Boolean = false,
    val showChannelName: Boolean = false
) : ListAdapter<ChannelMessage, RecyclerView.ViewHolder>(DIFF_UTIL) {
    /**
     * Work started in coroutineContext runs on the main thread under a SupervisorJob, so one
     * failing child does not cancel the others, and cancelling sJob cancels all of them.
     */
    val sJob: Job = SupervisorJob()
    val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * Holds at most one live player; startMedia always releases the previous one first, so only
     * one clip can sound at a time.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Stores message ids rather than positions, so a selection still points at the same messages
     * after submitList re-sorts or a page is appended.
     */
    var selectedMessageIds = arrayListOf<Long>()

    /**
     * Passed unchanged to ChannelMessageActivity under the "TagIds" extra when a message is
     * opened.
     */
    var filteredTagList = ArrayList<Long>()

    /**
     * Computed once at construction: true for any role other than "user". It is passed to each
     * holder when it is created, so a later change only affects holders created afterwards.
     */
    var showViewButton: Boolean =
        UserPreferenceManager.forUser(loggedInUserId, context).userRole != "user"

    /**
     * reset is called before release, and the field is nulled inside apply so later isPlaying
     * checks see no player. Nothing happens when no player exists.
     */
    fun stopMedia() {
        mediaPlayer?.apply {
            reset()
            release()
            mediaPlayer = null
        }
    }

    /**
     * Plays a local path or URL synchronously, because prepare blocks until the source is ready.
     * On completion the player is released and the playing id is cleared, which redraws that row.
     * Any exception releases the half-built player and returns false, so callers clear their
     * playing id themselves.
     */
    fun startMedia(path: String): Boolean {
        stopMedia()
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(path)
                prepare()
                start()

                setOnCompletionListener {
                    stopMedia()
                    //notify the recycler view that we had finished
                    currentMessageIdMediaPlaying = null
                }
            }
            return true

        } catch (exception: Exception) {
            exception.printStackTrace()
            stopMedia()
        }
        return false
    }

    /**
     * Turning the mode off clears every selection and redraws all rows, because the selected rows
     * can be anywhere in the list. Turning it on keeps existing ids. In both cases the listener
     * gets the new mode and the current count.
     */
    var isMultiSelectionEnabled: Boolean = false
        set(value) {
            field = value
            if (!field) {
                selectedMessageIds.clear()
                notifyDataSetChanged()
            }
            channelAdapterListener.onMultiSelectionChanged(
                isMultiSelectionEnabled,
                selectedMessageIds.size
            )
        }

    /**
     * Flips one message in or out of the selection and redraws only that row. For example, tapping
     * the message with id 42 twice adds and then removes 42, and the listener reports 1 and then
     * 0.
     */
    fun toggleSelection(position: Int) {
        val isSelected = getItem(position).messageId
        if (selectedMessageIds.contains(isSelected)) {
            selectedMessageIds.remove(isSelected)
        } else {
            selectedMessageIds.add(isSelected)
        }
        notifyItemChanged(position)
        channelAdapterListener.onMultiSelectionChanged(
            isMultiSelectionEnabled, selectedMessageIds.size
        )
    }

    /**
     * Re-submitting the same currentList rebinds the footer with the new text and clickability.
     * DIFF_UTIL never matches footer rows as the same item, so the footer is always redrawn.
     */
    var isViewMore: Boolean = false
        set(value) {
            field = value
            submitList(currentList)
        }

    /**
     * Returns the message for the first id selected, in selection order. It returns null when
     * nothing is selected or when that id is no longer in currentList.
     */
    fun getDefaultSelectedChanneMessage(): ChannelMessage? {
        if (selectedMessageIds.size > 0) {
            val selectedId = selectedMessageIds[0]
            val selectedMessage: ChannelMessage? = currentList.firstNotNullOfOrNull {
                if (it.messageId == selectedId) {
                    return@firstNotNullOfOrNull it
                }
                return@firstNotNullOfOrNull null
            }
            return selectedMessage
        }
        return null
    }

    /**
     * Maps a holder position to its message in the committed list.
     */
    private val itemContext: (Int) -> ChannelMessage = {
        getItem(it)
    }


    /**
     * Holders call this bridge with their position; each callback turns the tap into adapter state
     * changes, listener calls or activity launches.
     */
    private val viewHolderListener: ChannelMessagesAdapterListener =
        object : ChannelMessagesAdapterListener() {
            override fun onTagButtonClick(position: Int) {
                val channelMessage = itemContext(position)
                channelAdapterListener.onTagClick(channelMessage)
                //analytics
                val bundle = Bundle()
                bundle.putString("EVENT_TEXT", " Notice board tag button clicked")
                // Every tag tap also logs the TAG_BUTTON_CLICKED analytics event.
                firebaseAnalytics.logEvent("TAG_BUTTON_CLICKED", bundle)
            }

            // The listener is told first; then an activity is chosen by role. Role "user" opens
            // the comment list, with THREAD_ID when the message already has a thread (threadId not
            // 0) or intentNewThread when it does not. Other roles open WallListActivity. Both are
            // started for a result with request code 200.
            override fun onReplyButtonClick(position: Int) {
                val channelMessage = itemContext(position)
                channelAdapterListener.onReplyClick(channelMessage)

                val userInfo = UserPreferenceManager.forUser(
                    loggedInUserId,
                    context
                )
                var mIntent: Intent
                if (userInfo.userRole == "user") {
                    mIntent = Intent(context, WallCommentListActivity::class.java).apply {
                        if (itemContext(position).threadId != 0L) {
                            putExtra(
                                "THREAD_ID",
                                itemContext(position).threadId.toString()
                            )
                            this.putExtra("channelMessageId", itemContext(position).messageId)
                            putExtra("isHomeWork", true)
                            Logger.logger("MsgID = " + itemContext(position).messageId.toString())
                        } else {
                            putExtra("intentNewThread", true)
                            this.putExtra("isHomeWork", true)
                            this.putExtra("channelMessageId", itemContext(position).messageId)
                        }
                    }

                } else {
                    mIntent = Intent(context, WallListActivity::class.java).apply {
                        this.putExtra("channelMessageId", itemContext(position).messageId)
                        this.putExtra("isHomeWork", true)
                    }
                }

                (context as Activity).startActivityForResult(mIntent, 200)


            }

            // Opens the per-message views screen keyed by MESSAGEID.
            override fun onViewMessageButtonClick(position: Int) {
                val intent = Intent(context, ChannelMessageViewsActivity::class.java)
                intent.putExtra("MESSAGEID", itemContext(position).messageId)
                context.startActivity(intent)
            }


            // A plain tap only changes the selection while the mode is on; otherwise it does
            // nothing here.
            override fun onItemClickListener(position: Int) {
                if (isMultiSelectionEnabled) {
                    toggleSelection(position)
                }
            }

            // Turning the mode on notifies the listener with the old count, and toggleSelection
            // then reports the count including the pressed item.
            override fun onLongItemClickListener(position: Int) {
                isMultiSelectionEnabled = true
                toggleSelection(position)
            }


            // While multi-selection is on, an image tap only toggles selection. Only a message
            // with exactly one attachment is handled directly, and the check runs in order video,
            // audio, PDF, jpg/jpeg/png, then anything else. Image types and messages with several
            // attachments fall through to opening ChannelMessageActivity. A message whose
            // attachments list is null does nothing.
            override fun onImageClick(position: Int) {
                if (isMultiSelectionEnabled) {
                    toggleSelection(position)
                    return
                }


                val channelMessage = itemContext(position)

                var isClicked = false
                channelMessage.attachments?.let { attachmentList ->
                    if (attachmentList.size == 1) {
                        val attachment = attachmentList[0]
                        // Video needs a network connection. Without one, only the app-wide network
                        // check runs; with one, the attachment URL opens in VimeoWebView.
                        if (attachment.mimeType.contains("video", true)) {
                            isClicked = true

                            if (!IOUtils.isConnectingToInternet(
                                    context
                                )
                            ) {
                                AppRennonor.checkNetworkConnection(
                                    context
                                )
                            } else {
                                val intent1 = Intent(context, VimeoWebView::class.java)
                                intent1.putExtra("link", attachment.url)
                                context.startActivity(intent1)
                            }
                        } else if (attachment.mimeType.contains("audio", true)) {
                            isClicked = true
                            fetchMedia(attachment, position)
                        } else if (attachment.mimeType.equals("application/pdf", true)) {
                            isClicked = true
                            fetchMediaAttachment(attachment, position)
                        } else if (attachment.mimeType.equals("image/jpg", true) ||
                            attachment.mimeType.contains("jpeg", true)
                            || attachment.mimeType.contains("png", true)
                        ) {
                            //do nothing let it be there.
                        } else {
                            isClicked = true
                            fetchMediaAttachment(attachment, position)
                        }
                    }
                    if (isClicked.not()) {
                        // The whole message travels as a Gson JSON string, so the receiving screen
                        // gets a copy, not this instance.
                        val intent = Intent(context, ChannelMessageActivity::class.java)
                        intent.putExtra("MESSAGE", Gson().toJson(channelMessage).toString())
                        intent.putExtra("TagIds", filteredTagList as Serializable)
                        Logger.logger("MESSAGE:" + Gson().toJson(channelMessage).toString())
                        context.startActivity(intent)
                    }
                }
            }

            // True only for the row whose id equals currentMessageIdMediaPlaying; the setter of
            // that property redraws rows so this is asked again.
            override fun isMediaPlaying(position: Int): Boolean {
                val currentMsgId = itemContext(position).messageId
                return currentMessageIdMediaPlaying != null && currentMsgId == currentMessageIdMediaPlaying
            }

            override fun isMessageSelected(position: Int): Boolean {
                return selectedMessageIds.contains(itemContext(position).messageId)
            }


        }

    companion object {
        // Keeping the Message id unique for Load more
        private val DIFF_UTIL = object : DiffUtil.ItemCallback<ChannelMessage>() {
            // The footer never counts as the same item, even against itself, so DiffUtil always
            // removes and re-inserts it and its text is always rebound.
            override fun areItemsTheSame(oldItem: ChannelMessage, newItem: ChannelMessage): Boolean {
                return oldItem.messageId == newItem.messageId && oldItem.messageId != LOAD_MORE_MESSAGE_ID
            }

            override fun areContentsTheSame(oldItem: ChannelMessage, newItem: ChannelMessage): Boolean {
                // Contents are compared by their full Gson serialization, so any field difference,
                // such as an attachment's stored fileName, rebinds the row.
                return Gson().toJson(oldItem) == Gson().toJson(newItem)
            }
        }

        /**
         * Footer rows carry this id; firstMessageId, lastMessageId and lastUpdatedOnDate all skip
         * it.
         */
        const val LOAD_MORE_MESSAGE_ID: Long = -764L

        private const val TYPE_LOAD_MORE = -1
        private const val TYPE_NO_IMAGE = 1
        private const val TYPE_SINGLE_IMAGE = 2
        private const val TYPE_MULTIPLE_IMAGE = 3

    }

    /**
     * When the id changes, both the newly playing and the previously playing rows are redrawn, so
     * one icon switches on and the other off. Setting the same value notifies nothing, and an id
     * not in currentList is skipped.
     */
    var currentMessageIdMediaPlaying: Long? = null
        set(value) {
            val older = field
            field = value
            if (field != older) {
                currentList.firstOrNull { it.messageId == field }?.let {
                    //get position and notify
                    val pos = currentList.indexOf(it)
                    if (pos >= 0) {
                        notifyItemChanged(pos)
                    }
                }
                //do same in older
                older?.let { olderId ->
                    currentList.firstOrNull { it.messageId == olderId }?.let {
                        //get position and notify
                        val pos = currentList.indexOf(it)
                        if (pos >= 0) {
                            notifyItemChanged(pos)
                        }
                    }
                }


            }

        }


    /**
     * First real message id in display order, skipping the footer; null for an empty or
     * footer-only list.
     */
    val firstMessageId get() = currentList.firstNotNullOfOrNull { if (it.messageId == LOAD_MORE_MESSAGE_ID) null else it.messageId }
    /**
     * The last non-footer row, which after the newest-first sort is the oldest message shown.
     */
    val lastMessageId get() = currentList.lastOrNull { it.messageId != LOAD_MORE_MESSAGE_ID }?.messageId
    val lastUpdatedOnDate get() = currentList.lastOrNull { it.messageId != LOAD_MORE_MESSAGE_ID }?.updatedOn

    /**
     * Sorting compares o2 before o1, so the order is descending by updatedOn. For example, a
     * message updated on the 5th and one updated on the 3rd give compareValues(3rd, 5th) < 0, so
     * the 5th comes first. With the footer on, a non-empty list gets exactly one footer, and an
     * existing footer is moved to the end. A null list is handed to ListAdapter unchanged.
     */
    override fun submitList(list: List<ChannelMessage>?) {
        // newest first
        val listAfterSorting = list?.sortedWith(Comparator { o1, o2 ->
            val msgDate =
                DateUtils.getDateFromString(o2.updatedOn)
            val calendar2 = Calendar.getInstance()
            calendar2.time = msgDate
            Logger.logger("Dev date :" + msgDate)

            val replyDate =
                DateUtils.getDateFromString(o1.updatedOn)
            val calendar1 = Calendar.getInstance()
            calendar1.time = replyDate
            Logger.logger("Dev date :" + replyDate)

            compareValues(calendar2, calendar1)
        })?.let { ArrayList(it) }
        Logger.logger("Dev: " + Gson().toJson(currentList))

        //adding load more item
        if (showViewMoreFooter && listAfterSorting != null) {
            val copyNewList = ArrayList(listAfterSorting)
            val lastItem = copyNewList.lastOrNull {
                it.messageId == LOAD_MORE_MESSAGE_ID
            }
            if (lastItem == null) {
                if (listAfterSorting.size > 0) {
                    // The new footer gets a fixed updatedOn so the sort comparator can parse it
                    // when this list is submitted again.
                    copyNewList.add(ChannelMessage().apply {
                        messageId =
                            LOAD_MORE_MESSAGE_ID
                        updatedOn = "2000-02-12T05:14:04.273Z"
                    })
                }
            } else {
                if (listAfterSorting.size == 0) {
                    copyNewList.remove(lastItem)
                } else {
                    if (copyNewList.indexOf(lastItem) != copyNewList.size - 1) {
                        copyNewList.remove(lastItem)
                        copyNewList.add(lastItem)
                    }
                }
            }
            super.submitList(copyNewList)
        } else {
            super.submitList(listAfterSorting)
        }
    }

    //for load more
    var showViewMoreFooter = showViewMore

    /**
     * Keeps currentList order, not selection order, and leaves out selected ids that are no longer
     * in the list.
     */
    fun getAllSelectedChanneMessage(): List<ChannelMessage> {
        return currentList.filter {
            return@filter selectedMessageIds.contains(it.messageId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_NO_IMAGE -> ChannelMessageViewHolder.create(
                parent, showViewButton, showChannelName, viewHolderListener
            )
            TYPE_SINGLE_IMAGE -> SingleImageViewHolder.create(
                parent, showViewButton, showChannelName, viewHolderListener
            )
            TYPE_MULTIPLE_IMAGE -> MultipleImageViewHolder.create(
                parent, showViewButton, showChannelName, viewHolderListener
            )
            TYPE_LOAD_MORE -> LoadMoreViewHolder.create(parent, channelAdapterListener)
            else -> TODO("not implemented")
        }
    }

    /**
     * The footer is checked first. Otherwise a null or empty attachment list maps to
     * TYPE_NO_IMAGE, one attachment of any mime type to TYPE_SINGLE_IMAGE, and two or more to
     * TYPE_MULTIPLE_IMAGE.
     */
    override fun getItemViewType(position: Int): Int {
        if (getItem(position).messageId == LOAD_MORE_MESSAGE_ID) {
            return TYPE_LOAD_MORE
        }
        val imageSize = getItem(position).attachments?.size
        return if (imageSize == null || imageSize == 0) {
            TYPE_NO_IMAGE
        } else if (imageSize == 1) {
            TYPE_SINGLE_IMAGE
        } else {
            TYPE_MULTIPLE_IMAGE
        }
    }

    /**
     * For message holders, reply visibility follows isReplyEnabled before bind runs. For the
     * footer, isViewMore true shows the no-more-data text and makes it unclickable, while false
     * shows the view-more text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChannelMessageViewHolder) {

            if (getItem(position).isReplyEnabled) {
                holder.replyButton.visibility = View.VISIBLE
            } else {
                holder.replyButton.visibility = View.GONE
            }

            holder.bind(getItem(position))
        } else if (holder is LoadMoreViewHolder) {
            holder.listFooterText.text =
                context.getString(if (isViewMore) R.string.no_more_data_available else R.string.view_more)
            holder.listFooterText.isClickable = isViewMore.not()
        }

    }

    /**
     * Appends to a copy of currentList, then runs it through submitList again, so new rows are
     * merged by date and the old footer is moved last. Duplicate message ids are not removed.
     */
    fun addItems(list: ArrayList<ChannelMessage>) {
        val copyA = ArrayList(currentList)
        copyA.addAll(list)
        submitList(copyA)
    }


    /**
     * Only the click callbacks read this, and they run after construction, so declaring it after
     * viewHolderListener is harmless.
     */
    private var firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Tapping the message whose clip is playing stops it and returns. Any other tap stops the
     * current clip and marks the tapped message as playing before loading, so its row shows that
     * state during a download. The source is the stored fileName if that file exists, otherwise
     * the URL, which is played directly only when it names an existing file.
     */
    private fun fetchMedia(
        attachment: Attachment,
        position: Int,
    ) {
        val channelMessage = getItem(position)
        Logger.logger("fetchMedia")
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            stopMedia()
            val copyCurrentMsgMediaPlaying = currentMessageIdMediaPlaying
            val clickedMsgId = channelMessage.messageId

            if (copyCurrentMsgMediaPlaying != null && copyCurrentMsgMediaPlaying == clickedMsgId) {
                //stop only here if playing clicked messageID
                currentMessageIdMediaPlaying = null
                return
            }


        }
        currentMessageIdMediaPlaying = channelMessage.messageId

        // Check file is downloaded previously
        var fetchTestFilePath = attachment.fileName
        if (fetchTestFilePath == null || File(fetchTestFilePath).exists().not()) {
            fetchTestFilePath = attachment.url
        }


        if (File(fetchTestFilePath).exists()) {
            if (startMedia(fetchTestFilePath).not()) {
                currentMessageIdMediaPlaying = null
            }
        } else {
            //download and save
            val secureFileName = attachment.fileName
            // Downloads asynchronously. Each callback first checks that
            // currentMessageIdMediaPlaying still equals this message, so a download finishing
            // after the user tapped another row neither plays nor clears that row's state.
            NewWallTask.FetchAttachment(
                WeakReference(context),
                object : CustomListener.GetRecordedVWeetListener() {

                    override fun onSuccess(`object`: ByteArray?, forUserId: Long) {
                        // Here onSuccess is used to save the downloaded audio file
                        try {
                            // Without write permission, the playing state is cleared and
                            // permission is requested; the bytes are not saved, so a later tap
                            // downloads again.
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                currentMessageIdMediaPlaying = null
                                ActivityCompat.requestPermissions(
                                    context as Activity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    0
                                )
                                return
                            }
                            val path =
                                Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Audio/"
                            val dir = File(path)
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            // The file name is derived by IOUtils.getNewFileName from the stored
                            // fileName, suffixed with the attachment id and .mp3, so attachments
                            // with the same name do not overwrite each other.
                            val recordedSoundFilePath =
                                Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Audio/" +
                                        IOUtils.getNewFileName(secureFileName) + "_" + attachment.attachmentId + ".mp3"
                            Logger.logger("recordedSoundFilePath = $recordedSoundFilePath")
                            val newfile = File(recordedSoundFilePath)
                            val fileOutputStream = FileOutputStream(newfile)
                            fileOutputStream.write(`object`)
                            fileOutputStream.flush()
                            fileOutputStream.close()
                            // FOR STORING PATH IN DATABASE
                            try {
                                // Records the saved path on the attachment and persists the whole
                                // message, so the next tap finds the file locally. A database
                                // failure is only printed, and playback still goes ahead.
                                val mOpenHelper =
                                    AppRennonor.getSqliteHelper(forUserId)!!.mOpenHelper
                                attachment.fileName = recordedSoundFilePath
                                mOpenHelper.updateAttachMent(channelMessage)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            //End of Storing path in Database
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                currentMessageIdMediaPlaying = null
                                ActivityCompat.requestPermissions(
                                    context as Activity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    0
                                )
                            } else {
                                if (currentMessageIdMediaPlaying != null && currentMessageIdMediaPlaying == channelMessage.messageId) {
                                    if (startMedia(recordedSoundFilePath).not()) {
                                        //cant start PLay back
                                        currentMessageIdMediaPlaying = null
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any save or playback failure stops the player and clears the playing
                            // state, but only if this message still owns it.
                            e.printStackTrace()
                            //stop media when error occured
                            if (currentMessageIdMediaPlaying != null && currentMessageIdMediaPlaying == channelMessage.messageId) {
                                stopMedia()
                                currentMessageIdMediaPlaying = null
                            }
                        }
                    }

                    override fun onError() {
                        if (currentMessageIdMediaPlaying != null && currentMessageIdMediaPlaying == channelMessage.messageId) {
                            currentMessageIdMediaPlaying = null
                        }
                    }
                }, fetchTestFilePath, loggedInUserId
            ).fetchAttachment()
        }
    }

    /**
     * Opens a PDF or other non-media attachment: a stored file that still exists opens at once,
     * and otherwise the URL is downloaded, saved, recorded and then opened. A failed download does
     * nothing visible.
     */
    private fun fetchMediaAttachment(attachment: Attachment, position: Int) {
        val channelMessage = getItem(position)
        var resource = attachment.fileName
        val exist = resource != null && File(resource).exists()
        if (exist) {
            showPdfFile(resource, attachment.mimeType)
            return
        }
        resource = attachment.url
        NewWallTask.FetchAttachment(
            WeakReference(context),
            object : CustomListener.GetRecordedVWeetListener() {

                override fun onSuccess(inputStream: ByteArray?, forUserId: Long) {
                    try {
                        val path =
                            Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Attachments/"
                        val dir = File(path)
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        Logger.logger("getFileName = " + attachment.fileName)
                        // Builds a name under the attachments folder from the stored file name,
                        // the attachment id and an extension chosen from the mime type; a name
                        // already containing that folder path is used as is.
                        var namePath =
                            IOUtils.getNewFileName(attachment.fileName)
                        val extention = IOUtils.getFileExtension(attachment.mimeType)
                        if (!namePath.contains(
                                "/storage/emulated/0/School Diary/Media/School Diary Attachments"
                            )
                        ) {
                            namePath =
                                Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Attachments/" + namePath + "_" + attachment.attachmentId + "" + extention
                        }
                        val newfile = File(namePath)
                        val fileOutputStream = FileOutputStream(newfile)
                        fileOutputStream.write(inputStream)
                        fileOutputStream.flush()
                        fileOutputStream.close()
                        // FOR STORING PATH IN DATABASE
                        try {
                            // Same write-back as for audio: the new path goes onto the attachment
                            // and the message is persisted, and errors here do not stop the file
                            // opening.
                            val mOpenHelper = AppRennonor.getSqliteHelper(forUserId)!!.mOpenHelper
                            attachment.fileName = namePath
                            mOpenHelper.updateAttachMent(channelMessage)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        //End of Storing path in Database
                        showPdfFile(namePath, attachment.mimeType)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onError() {

                }
            }, resource, loggedInUserId
        ).fetchAttachment()
    }

    /**
     * mediaPath is unwrapped with !! before the try, so a null path throws NullPointerException to
     * the caller instead of showing a toast. A missing file shows the file-not-exists toast, and a
     * missing viewer app shows a toast and is reported to Crashlytics.
     */
    private fun showPdfFile(mediaPath: String?, mimeType: String) {
        val file = File(mediaPath!!)
        try {
            if (file != null && file.exists()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    val fileUri = Uri.fromFile(file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(fileUri, IOUtils.getType(mimeType))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                } else {
                    val photoURI = FileProvider.getUriForFile(
                        context,
                        context.applicationContext.packageName.toString() + ".provider",
                        file
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    val resInfoList = context.packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        context.grantUriPermission(
                            packageName,
                            photoURI,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(photoURI, IOUtils.getType(mimeType))
                    context.startActivity(intent)

                }
            } else {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.file_not_exists),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: ActivityNotFoundException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                context,
                context.resources.getString(R.string.no_application_found),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Delegates to ListAdapter, so positions refer to the most recently committed list.
     */
    override fun getItem(position: Int): ChannelMessage {
        return super.getItem(position)
    }

    /**
     * Counts the footer row as well when one is present.
     */
    override fun getItemCount(): Int {
        return super.getItemCount()
    }


}
