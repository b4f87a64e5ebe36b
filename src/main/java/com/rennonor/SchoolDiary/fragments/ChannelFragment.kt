/*
 * Shows one tab of a channel from the local store and fetches pages of notices into that store.
 * The host activity creates the fragment with its values, which go into the arguments, and hands
 * in the pull-down listener. onCreateView wraps a RecyclerView in a SwipeRefreshLayout and loads
 * the list. The companion's fetchAndStore downloads a page, writes notices and attachments into
 * the per-user database and reports the count; both the host's refresh and this tab's footer call
 * it before loadListData. newestMessageId gives the host its starting point for newer notices,
 * while the footer uses the adapter's oldest id to ask for older ones.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelAdapterListener
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelMessagesAdapter
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.async.UserTask
import com.rennonor.SchoolDiary.datalayer.ChannelQueries
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.ResponseData
import com.rennonor.SchoolDiary.pojo.TagAssignedType
import com.rennonor.SchoolDiary.pojo.TagType

/**
 * One tab of a channel's notices, read from the local database: type 1 notices, 2 alerts, 3
 * homework, of the given academic year when one is given. Pulling down runs the host's refresh;
 * the footer fetches older notices from the server.
 */
class ChannelFragment() : Fragment(), ChannelAdapterListener {

    /**
     * The values are kept in the arguments, so a tab that the system recreates after a rotation or
     * process death shows the same notices; its host then sets onRefreshListener again.
     */
    constructor(
        mContext: Context,
        type: Int,
        channel: Channel?,
        onRefreshListener: SwipeRefreshLayout.OnRefreshListener,
        academicYearId: Long?,
        loggedInUserId: Long,
        showChannelName: Boolean
    ) : this() {
        // Kept only in this field, since a listener cannot be put in a Bundle; a recreated
        // fragment holds null here until its host assigns it.
        this.onRefreshListener = onRefreshListener
        arguments = Bundle().apply {
            putInt("type", type)
            putString("channel", Gson().toJson(channel))
            // Stored as Serializable so that a null year survives and reads back as null rather
            // than 0.
            putSerializable("academicYearId", academicYearId)
            putLong("loggedInUserId", loggedInUserId)
            putBoolean("showChannelName", showChannelName)
        }
    }

    var onRefreshListener: SwipeRefreshLayout.OnRefreshListener? = null
    private val mContext get() = requireContext()
    private val type get() = requireArguments().getInt("type")
    /**
     * Parsed once per instance. A null channel serialises to the JSON null and reads back as null,
     * which makes loadListData and the footer return early.
     */
    private val channel: Channel? by lazy { Gson().fromJson(requireArguments().getString("channel"), Channel::class.java) }
    private val academicYearId get() = requireArguments().getSerializable("academicYearId") as Long?
    private val loggedInUserId get() = requireArguments().getLong("loggedInUserId")
    private val showChannelName get() = requireArguments().getBoolean("showChannelName")

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var adapter: ChannelMessagesAdapter
    /**
     * Grows by PAGE each time the footer brings older notices, so the stored query reads 20, then
     * 40, then 60 rows.
     */
    private var limit = PAGE

    private val messageType: String
        get() = when (type) {
            // Any type other than 1 or 2 reads as homework.
            1 -> "notice"
            2 -> "alert"
            else -> "homework"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(mContext)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        // A new adapter is made with each view, so list state does not outlive the view.
        adapter = ChannelMessagesAdapter(mContext, this, loggedInUserId, true, showChannelName)
        recyclerView.adapter = adapter
        swipeRefreshLayout = SwipeRefreshLayout(mContext).apply {
            addView(recyclerView)
            setOnRefreshListener(onRefreshListener)
        }
        // The layout field is set just above, so this first load is not skipped by the null check
        // in loadListData.
        loadListData()
        return swipeRefreshLayout!!
    }

    override fun onDestroyView() {
        adapter.stopMedia()
        // Clearing the field makes later fetch callbacks skip this tab until a new view exists.
        swipeRefreshLayout = null
        super.onDestroyView()
    }

    /**
     * Shows the newest stored notices of this tab; does nothing until the view exists.
     */
    fun loadListData() {
        val refresh = swipeRefreshLayout ?: return
        // The spinner is stopped before the channel check, so a pull on a tab without a channel
        // still ends.
        refresh.isRefreshing = false
        val channelId = channel?.channelId ?: return
        val messages = ChannelQueries().getChannelTabMessages(channelId, limit, messageType, loggedInUserId)
            .filter { academicYearId == null || academicYearId == 0L || it.academicYearId == academicYearId.toString() }
        // The footer that loads older notices shows only when at least one notice is listed.
        adapter.showViewMoreFooter = messages.isNotEmpty()
        adapter.submitList(ArrayList(messages))
    }

    override fun onTagClick(message: ChannelMessage) {
        val sheet = TagsBottomSheet.newInstance(10)
        sheet.show(childFragmentManager, sheet.tag)
        sheet.tagType = TagType.TYPE_TAGS_ASSIGN
        sheet.tagList = TagQueries().getAllNoticeBoardTags(loggedInUserId)
        sheet.tagAssignedType = TagAssignedType.NOTICE_TAGS
        sheet.messageIds = arrayListOf(message.messageId)
        // A notice without attachments gives a list holding the single id 0.
        sheet.attachmentIds = ArrayList(message.attachments?.map { it.attachmentId } ?: listOf(0L))
        sheet.loggedInUserId = loggedInUserId
    }

    override fun onReplyClick(message: ChannelMessage) {
    }

    override fun footerListener(position: Int) {
        val channelId = channel?.channelId ?: return
        // With no oldest id known, the request asks for notices older than 0.
        val oldest = adapter.lastMessageId ?: 0L
        fetchAndStore(mContext, "https://portal.example/api/channelMessages/$channelId/olderThan/$oldest?limit=$PAGE", loggedInUserId) { count ->
            if (count > 0) {
                limit += PAGE
                loadListData()
            } else {
                adapter.isViewMore = true
            }
        }
    }

    override fun onMultiSelectionChanged(isEnabled: Boolean, count: Int) {
    }

    companion object {
        const val PAGE = 20

        /**
         * Gets a JSON array of notices, stores them and marks the unread ones as read. done gets
         * the number received, or -1 when the request failed.
         */
        fun fetchAndStore(context: Context, url: String, loggedInUserId: Long, done: (Int) -> Unit) {
            GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
                override fun OnTaskSuccess(result: ResponseData, requestCode: Int) {
                    // A body that parses to null becomes an empty list, so done then gets 0.
                    val messages: ArrayList<ChannelMessage> = Gson().fromJson(result.response,
                        object : TypeToken<ArrayList<ChannelMessage>>() {}.type) ?: ArrayList()
                    // Stored before the read receipts go out and before done runs, so the callers'
                    // loadListData finds the new rows.
                    saveMessages(messages, loggedInUserId)
                    // A readByMe of 0 marks a notice this user has not read; only those ids are
                    // sent.
                    val unread = ArrayList(messages.filter { it.readByMe == 0 }.map { it.messageId })
                    if (unread.isNotEmpty()) {
                        // The receipt request runs on its own and both of its outcomes are
                        // ignored; done does not wait for it.
                        UserTask.SendViewMessageList(context, unread, object : CustomListener.SendViewMessageListener {
                            override fun onSuccess(response: String?) {}
                            override fun onError(error: String?) {}
                        }, loggedInUserId).execute()
                    }
                    // The count is what the server sent, including notices that were already
                    // stored and have just been replaced.
                    done(messages.size)
                }

                override fun OnTaskError(result: ResponseData?, requestCode: Int) {
                    done(-1)
                }
            }, 1, 1).InitialiseRequest(context, url, null, loggedInUserId)
        }

        /**
         * Takes the highest stored id of the channel in this user's database, across all tab
         * types; IFNULL turns an empty channel into 0.
         */
        fun newestMessageId(channelId: Long, loggedInUserId: Long): Long =
            DatabaseUtils.longForQuery(AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper.readableDatabase,
                "SELECT IFNULL(MAX(messageId), 0) FROM ChannelMessages WHERE channelId = ?", arrayOf(channelId.toString()))

        /**
         * A notice replaces its stored copy; an attachment already stored keeps its row, which may
         * hold the path of a downloaded copy.
         */
        private fun saveMessages(messages: List<ChannelMessage>, loggedInUserId: Long) {
            // Each notice is written with its own delete and insert, outside any transaction.
            val db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper.writableDatabase
            for (message in messages) {
                val id = arrayOf(message.messageId.toString())
                // Deleting first lets the insert replace the notice; if one batch holds the same
                // id twice, the later copy stays.
                db.delete("ChannelMessages", "messageId = ?", id)
                db.insert("ChannelMessages", null, ContentValues().apply {
                    put("messageId", message.messageId)
                    put("createdOn", message.createdOn)
                    put("updatedOn", message.updatedOn)
                    // A notice with channelId 0 takes the first of channelIds, so channelIds [7,
                    // 9] stores 7; with neither it stores 0.
                    put("channelId", if (message.channelId != 0L) message.channelId else message.channelIds?.firstOrNull() ?: 0L)
                    put("sticky", if (message.sticky) 1 else 0)
                    put("isReplyEnabled", if (message.isReplyEnabled) 1 else 0)
                    put("replyThreadId", message.threadId)
                    put("text", message.text)
                    put("type", message.type)
                    put("CreatedByFirstName", message.createdBy?.firstName)
                    put("CreatedByLastName", message.createdBy?.lastName)
                    put("channelName", message.channelName)
                    put("status", message.status)
                    put("subType", message.subType)
                    put("academicYearId", message.academicYearId)
                    put("messageReadUsersCount", message.messageReadUsersCount)
                    put("readByMe", message.readByMe)
                })
                for (attachment in message.attachments ?: listOf()) {
                    // An attachment already stored keeps its row and its earlier messageId, even
                    // when it now arrives with another notice.
                    if (DatabaseUtils.queryNumEntries(db, "ChannelAttachment", "attachmentId = ?", arrayOf(attachment.attachmentId.toString())) == 0L) {
                        db.insert("ChannelAttachment", null, ContentValues().apply {
                            put("attachmentId", attachment.attachmentId)
                            put("messageId", message.messageId)
                            put("fileName", attachment.fileName)
                            put("mimeType", attachment.mimeType)
                            put("thumbUrl", attachment.thumbUrl)
                            put("url", attachment.url)
                        })
                    }
                }
            }
        }
    }
}
