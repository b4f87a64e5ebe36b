/*
 * Shows a search screen that filters channel messages by tag chips and by typed text. The chip
 * field's suggestions come from the notice board tags of the "forUserId" intent extra. Adding or
 * removing a chip reruns the tag query, and the keyboard's search action runs a combined
 * tag-and-text query. Results are loaded 20 at a time into ChannelMessagesAdapter, and its footer
 * callback fetches the next page. tagIds, messageIds and messages hold the search state shared by
 * these paths, and they are rebuilt on every new search. Coroutines run on the main thread under
 * sJob, whose children are cancelled in onDestroy.
 */
package com.rennonor.SchoolDiary.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.tokenautocomplete.TokenCompleteTextView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.FilterAdapter
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelAdapterListener
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelMessagesAdapter
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.NoticeBoardIds
import com.rennonor.SchoolDiary.pojo.TagAssignedType
import com.rennonor.SchoolDiary.pojo.TagType
import com.rennonor.SchoolDiary.pojo.Tags
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.view.ChipCompletionView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Acts as the chip field's TokenListener, so chip changes arrive in onTokenAdded and
 * onTokenRemoved, and as a CoroutineScope bound to the main dispatcher plus sJob.
 */
class ChannelUniversalSearch : AppCompatActivity(), TokenCompleteTextView.TokenListener<Tags>,
    CoroutineScope {

    /**
     * As a SupervisorJob, one failing child coroutine does not cancel the others or the scope
     * itself.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob
    lateinit var channelAdapter: ChannelMessagesAdapter
    lateinit var queries: TagQueries
    lateinit var list: RecyclerView
    private lateinit var filterAdapter: FilterAdapter
    /**
     * Tags offered as chip suggestions; setData replaces this list before FilterAdapter is built
     * from it.
     */
    var data = ArrayList<Tags>()
    /**
     * Messages currently shown; each new search replaces it, and footer paging appends to it.
     */
    var messages: ArrayList<ChannelMessage> = ArrayList()
    val loggedInUserId = AppRennonor.getLoggedInUserId()
    /**
     * Ids of tags chosen as chips plus tags matched by exact search text; every query and both
     * adapters receive this list.
     */
    var tagIds = ArrayList<Long>()
    /**
     * Ids of messages already loaded, sent as an exclusion list so later queries skip them.
     */
    var messageIds = ArrayList<Long>()
    /**
     * Text submitted by the last search action; it stays empty until the user presses search.
     */
    var searchText: String = ""
    /**
     * Records which entries in tagIds came from matching the search text rather than from chips,
     * so editing the text removes only those entries.
     */
    private val textTagIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.channel_universal_search)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar?)
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (supportActionBar != null) {
            val ab = supportActionBar
            ab?.setDisplayHomeAsUpEnabled(true)
            ab?.setHomeAsUpIndicator(R.drawable.btn_back)

        }
        val bundle = Bundle()
        bundle.putString("EVENT_TEXT", "Universal tag filter screen used")
        firebaseAnalytics.logEvent("UNIVERSAL_TAG_FILTER_BUTTON_CLICKED", bundle)

        // Must run before FilterAdapter is created below, because setData assigns a new list to
        // data rather than filling the old one.
        setData()

        queries = TagQueries()

        channelAdapter = ChannelMessagesAdapter(this, object : ChannelAdapterListener {
            override fun onTagClick(message: ChannelMessage) {

                tagBottomSheetShow(arrayListOf(message), false)
            }

            override fun onReplyClick(message: ChannelMessage) {
            }

            override fun footerListener(position: Int) {
                // Appends every loaded message id to messageIds, then asks for 20 messages past
                // lastMessageId that are not in that list, using the current tags and text.
                val lastMessage = channelAdapter.lastMessageId
                val m = messages.size
                for (i in 0 until m) {
                    messageIds.add(messages[i].messageId)
                }
                val temp = queries.getAllTagsUnivarsalFilter(
                    tagIds,
                    searchText,
                    20,
                    lastMessage,
                    messageIds,
                    loggedInUserId
                )

                // An empty page sets isViewMore on the adapter; otherwise the page is appended to
                // both the local list and the adapter.
                if (temp.size > 0) {
                    messages.addAll(temp)
                    channelAdapter.addItems(temp)
                } else {
                    channelAdapter.isViewMore = true
                }
            }

            override fun onMultiSelectionChanged(isEnabled: Boolean, count: Int) {
                Logger.logger("Multi selection clicked")
            }
        }, loggedInUserId, true, true)
        channelAdapter.filteredTagList = tagIds
        filterAdapter = FilterAdapter(
            this,
            R.layout.filter_adapter,
            data,
            tagIds
        )
        val layoutManager = LinearLayoutManager(
            this, RecyclerView.VERTICAL,
            false
        )
        list = findViewById(R.id.channelList)
        list.layoutManager = layoutManager
        findViewById<ChipCompletionView>(R.id.autocomplete_textview)
            .setAdapter(filterAdapter)
        findViewById<ChipCompletionView>(R.id.autocomplete_textview).setTokenListener(this)
        // The dropdown spans the screen width less 50 pixels, for example 1030 on a 1080-pixel
        // screen.
        findViewById<ChipCompletionView>(R.id.autocomplete_textview).dropDownWidth =
            resources.displayMetrics.widthPixels - 50
        // Runs on the main thread and only registers the editor listener; no query runs until the
        // listener fires.
        launch {

            findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                .setOnEditorActionListener(object :
                    TextView.OnEditorActionListener {
                    override fun onEditorAction(
                        v: TextView,
                        actionId: Int,
                        event: KeyEvent?
                    ): Boolean {
                        // Removing the adapter hides the suggestion dropdown while results are
                        // shown; the text watcher puts it back once typing resumes.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                                .setAdapter(null)
                            messageIds.clear()
                            searchText = v.text.toString()
                            // The text counts as a tag name when it equals filterAdapter.tagName,
                            // ignoring case, so "exam" matches "Exam". Every tag with that name is
                            // then added to tagIds and textTagIds.
                            if (filterAdapter.tagName.lowercase(Locale.getDefault()) == searchText.lowercase(Locale.getDefault())) {
                                for (i in data.indices) {
                                    if (data[i].name.lowercase(Locale.getDefault()) == searchText.lowercase(Locale.getDefault())) {
                                        tagIds.add(data[i].id)
                                        textTagIds.add(data[i].id)
                                    }
                                }
                                channelAdapter.isViewMore = false

                                // First query: up to 20 messages by tags only, with no text and no
                                // exclusions.
                                messages = queries.getAllTagsUnivarsalFilter(
                                    tagIds,
                                    null,
                                    20,
                                    0,
                                    arrayListOf(),
                                    loggedInUserId
                                )
                                val message = messages.size
                                for (i in 0 until message) {
                                    messageIds.add(messages[i].messageId)
                                }
                                // Second query: up to 20 messages by text only, excluding the ids
                                // from the first query, so a message that matches both appears
                                // once.
                                messages.addAll(
                                    queries.getAllTagsUnivarsalFilter(
                                        arrayListOf(),
                                        searchText,
                                        20,
                                        0,
                                        messageIds,
                                        loggedInUserId
                                    )
                                )
                                // Rebuilds messageIds from the merged list so footer paging
                                // excludes messages from both queries.
                                messageIds.clear()
                                val m = messages.size
                                for (i in 0 until m) {
                                    messageIds.add(messages[i].messageId)
                                }
                                // The two result sets are merged, so they are re-sorted newest
                                // first by createdOn, which is parsed into a Calendar for
                                // comparison.
                                messages =
                                    messages.sortedByDescending {
                                        Calendar.getInstance()
                                            .apply {
                                                time = DateUtils.getDateFromString(it.createdOn)
                                            }
                                    }
                                        .toCollection(ArrayList())
                            } else {
                                // When the text is not a tag name, a single query uses both the
                                // selected tags and the text.
                                messages = queries.getAllTagsUnivarsalFilter(
                                    tagIds,
                                    searchText,
                                    20,
                                    0,
                                    arrayListOf(),
                                    loggedInUserId
                                )
                                channelAdapter.isViewMore = false
                                val m = messages.size
                                for (i in 0 until m) {
                                    messageIds.add(messages[i].messageId)
                                }
                            }
                            // The footer appears only after a full page; 19 results hide it. The
                            // merged tag-name branch can return up to 40, which also shows it.
                            channelAdapter.showViewMoreFooter = messages.size >= 20
                            channelAdapter.submitList(messages)
                            list.adapter = channelAdapter

                        }
                        // This registration sits outside the search-action check, so each call to
                        // onEditorAction, whatever the action id, adds another watcher.
                        findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                            .addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    count: Int,
                                    after: Int
                                ) {
                                    // If the last search text was a tag name, only ids listed in
                                    // textTagIds are dropped from tagIds, so tags chosen as chips
                                    // stay selected.
                                    findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                                        .setAdapter(filterAdapter)
                                    if (filterAdapter.tagName.lowercase(Locale.getDefault()) == searchText.lowercase(Locale.getDefault())) {
                                        for (i in data.indices) {
                                            if (data[i].name.lowercase(Locale.getDefault()) == searchText.lowercase(Locale.getDefault())) {
                                                if (textTagIds.remove(data[i].id)) tagIds.remove(data[i].id)
                                            }
                                        }
                                    }
                                }

                                override fun onTextChanged(
                                    s: CharSequence?,
                                    start: Int,
                                    before: Int,
                                    count: Int
                                ) {

                                    findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                                        .setAdapter(filterAdapter)

                                }

                                override fun afterTextChanged(s: Editable?) {

                                    findViewById<ChipCompletionView>(R.id.autocomplete_textview)
                                        .setAdapter(filterAdapter)

                                    // Once the field is empty, the result list is cleared without
                                    // running a query.
                                    if (v.text.toString().isEmpty()) {
                                        channelAdapter.submitList(null)
                                        list.adapter = channelAdapter
                                    }
                                }

                            })

                        // Returning false leaves the action unconsumed, so the view's default
                        // handling for it still runs.
                        return false
                    }
                })
        }
    }

    private fun setData() {
        // Defaults to 0 when the intent has no "forUserId" extra.
        val forUserIdIntent = intent.getLongExtra("forUserId", 0)
        val noticeBoardTags = TagQueries().getAllNoticeBoardTags(
            forUserIdIntent
        )
        data = noticeBoardTags
    }

    /**
     * Method called when a token has been added to the view.
     */
    override fun onTokenAdded(token: Tags) {
        Logger.logger("Chip Added:- " + token.name)
        // Clears paging state, then queries by tags only; searchText is not used here, so chip
        // changes drop any text filter.
        messageIds.clear()
        tagIds.add(token.id)
        messages = queries.getAllTagsUnivarsalFilter(tagIds, null, 20, 0, arrayListOf(),loggedInUserId)
        channelAdapter.isViewMore = false
        val m = messages.size
        for (i in 0 until m) {
            messageIds.add(messages[i].messageId)
        }
        Logger.logger("Dev messages:- " + Gson().toJson(messages))
        channelAdapter.showViewMoreFooter = messages.size >= 20
        channelAdapter.submitList(messages)
        list.adapter = channelAdapter
    }

    /**
     * Method called when a token has been removed from the view.
     */
    override fun onTokenRemoved(token: Tags) {
        Logger.logger("Chip removed:-" + token.name)
        messageIds.clear()
        tagIds.remove(token.id)
        // With no tag ids left, the list is cleared instead of queried. Tag ids added from search
        // text also count toward this size.
        if (tagIds.size != 0) {
            messages = queries.getAllTagsUnivarsalFilter(tagIds, null, 20, 0, arrayListOf(),loggedInUserId)
        } else {
            messages.clear()
        }
        val m = messages.size
        for (i in 0 until m) {
            messageIds.add(messages[i].messageId)
        }
        channelAdapter.isViewMore = false
        channelAdapter.showViewMoreFooter = messages.size >= 20
        channelAdapter.submitList(messages)
        list.adapter = channelAdapter
    }

    /**
     * Returns true for every item, so all menu selections are consumed here, not only home.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish() // close this activity and return to the previous one (if there is any)
        }

        return true
    }

    /**
     * Builds one (message id, attachment id) pair per attachment of each message, or a single pair
     * with attachment id 0 for a message without attachments. The ids are then split into two
     * lists for the tag-assign bottom sheet.
     */
    private fun tagBottomSheetShow(
        messages: ArrayList<ChannelMessage>,
        isMultipleSelection: Boolean
    ) {
        val tags = TagQueries().getAllNoticeBoardTags(loggedInUserId)
        var message = ArrayList<ChannelMessage>()
        if (isMultipleSelection) {
            message =
                channelAdapter.getAllSelectedChanneMessage() as ArrayList<ChannelMessage>
        } else {
            message = messages
        }

        val noticeIdsAttachmentId = ArrayList<NoticeBoardIds>()
        for (i in message.indices) {
            if (message[i].attachments.size != 0) {
                for (m in message[i].attachments.indices) {
                    noticeIdsAttachmentId.add(
                        NoticeBoardIds(
                            messages[i].messageId,
                            messages[i].attachments[m].attachmentId
                        )
                    )
                }
            } else {
                noticeIdsAttachmentId.add(
                    NoticeBoardIds(
                        messages[i].messageId,
                        0
                    )
                )
            }
        }

        val messageId = ArrayList<Long>()
        val attachmentId = ArrayList<Long>()
        for (i in noticeIdsAttachmentId.indices) {
            messageId.add(noticeIdsAttachmentId[i].noticeId)
            attachmentId.add(noticeIdsAttachmentId[i].attachmentId)
        }


        // LinkedHashSet removes duplicates but keeps first-seen order. For example, message 7 with
        // attachments 3 and 4 yields message ids [7, 7], which become [7], and attachment ids [3,
        // 4].
        val m = ArrayList(LinkedHashSet(messageId))

        val a = ArrayList(LinkedHashSet(attachmentId))


        val tagsBottomSheet = TagsBottomSheet.newInstance(10)
        tagsBottomSheet.show(supportFragmentManager, tagsBottomSheet.tag)
        tagsBottomSheet.tagType = TagType.TYPE_TAGS_ASSIGN
        tagsBottomSheet.tagList = tags
        tagsBottomSheet.tagAssignedType = TagAssignedType.NOTICE_TAGS
        tagsBottomSheet.messageIds = m
        tagsBottomSheet.attachmentIds = a
        tagsBottomSheet.loggedInUserId = loggedInUserId
    }


    override fun onDestroy() {
        // Cancels only the launched children, leaving sJob itself active, and does so before the
        // superclass teardown.
        sJob.cancelChildren()
        super.onDestroy()
    }


}
