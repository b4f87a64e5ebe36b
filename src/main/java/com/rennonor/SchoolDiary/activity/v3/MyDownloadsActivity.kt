/*
 * Shows the user's downloaded attachments in a three-column grid, grouped under date headers, with
 * chips to filter documents or media, a search box that filters by file name, and a tag filter.
 * loadData builds originalMediaList on the IO dispatcher from the database, fee receipts, birthday
 * images and daycare photos. When opened from profile details, the list comes from the intent
 * instead. loadData then sorts the list, keeps it as allMediaList and calls finalizeData.
 * finalizeData fills in missing timestamps, applies the chosen type and any selected tags, groups
 * the items by date and hands a flat list of header strings and items to the adapter on Main.
 * Search, chip changes and tag clicks all rerun finalizeData over whatever originalMediaList
 * currently holds.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.MyDownloadsAdapter
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.dialogs.TagsBottomSheet
import com.rennonor.SchoolDiary.pojo.AttachmentTag
import com.rennonor.SchoolDiary.pojo.FeesData
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.pojo.TagType
import com.rennonor.SchoolDiary.tasks.MediaTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own CoroutineScope, so a plain launch runs on Main. As a TagsBottomSheet.Listener it
 * receives tag clicks from the filter sheet.
 */
class MyDownloadsActivity : AppCompatActivity(), CoroutineScope, TagsBottomSheet.Listener {
    override val coroutineContext: CoroutineContext
        get() = sJob + Dispatchers.Main

    val sJob: Job = SupervisorJob()
    /**
     * The non-null assertion makes creating the activity throw if no logged-in user id is
     * available.
     */
    val loggedInUserId:Long= AppRennonor.getLoggedInUserId()!!
    private lateinit var adapter: MyDownloadsAdapter

    /**
     * Flag checks if we're coming from profile details or from home activity
     * When we're coming from profile details parameter media's are set differently otherwise default
     **/
    private var isFromProfileDetails = false
    private var searchView: SearchView? = null
    /**
     * These three flags mirror the filter chips. Every chip change or successful search leaves
     * exactly one of them true, and onWindowFocusChanged uses them to re-check the matching chip.
     */
    private var filterAllState = true
    private var filterDocsState = false
    private var filterMediaState = false
    /**
     * Remembered so that a tag toggle reruns the same type filter that is currently shown.
     */
    private var selectedMediaType = MyDownloadsMediaType.ALL
    private val mediaTask: MediaTask = MediaTask()

    /**
     * The working list that finalizeData filters. A search can narrow it to a subset of
     * allMediaList.
     */
    private var originalMediaList: ArrayList<MediaDetails> = ArrayList()
    // Every loaded item, as loadData last sorted it; search filters from it.
    private var allMediaList: ArrayList<MediaDetails> = ArrayList()
    /**
     * Mixes String date headers with MediaDetails items. The span lookup and the adapter both
     * index into this list.
     */
    private var filteredMediaList = ArrayList<Any>()

    /**
     * Tag ids toggled by onTagClicked. An empty list means no tag filtering is applied.
     */
    private var tagIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_downloads)
        findViewById<Toolbar>(R.id.toolbar).title = "My Downloads"
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        isFromProfileDetails =
            intent.getBooleanExtra("tag_ids", false)
        if (isFromProfileDetails) {
            originalMediaList.clear()
            // The caller must supply "all_path" as a serializable ArrayList of MediaDetails. If
            // the extra is missing, this cast throws.
            originalMediaList = intent.getSerializableExtra("all_path") as ArrayList<MediaDetails>

        }
        // Loading runs on IO. finalizeData switches to Main only to hand over the new list, so the
        // adapter created below exists by then.
        launch(Dispatchers.IO) { loadData() }
        // The adapter starts with the empty list. finalizeData replaces that list later through
        // updateList.
        adapter = MyDownloadsAdapter(filteredMediaList,this,isFromProfileDetails)
        val rvMediaList = findViewById<RecyclerView>(R.id.mediaRecyclerView)
        rvMediaList.adapter = adapter

        findViewById<RecyclerView>(R.id.mediaRecyclerView).layoutManager =
            GridLayoutManager(this, 3).also { lm ->
                lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return if (filteredMediaList[position] is String) {
                            3
                        } else {
                            1
                        }
                    }
                }
            }

        /** Set All tab as default */
        findViewById<Chip>(R.id.filterAll).isChecked = true

        buttonClickListeners()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Re-applies the chip that matches the stored flags each time the window regains focus,
        // for example after the tag sheet or search closes.
        super.onWindowFocusChanged(hasFocus)
        if (filterAllState) {
            findViewById<Chip>(R.id.filterAll).isChecked = true
        } else if (filterDocsState) {
            findViewById<Chip>(R.id.filterDocs).isChecked = true
        } else if (filterMediaState) {
            findViewById<Chip>(R.id.filterMedia).isChecked = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_media, menu)
        // The help item is hidden when the module check passes for this user or the app flavor is
        // Daycarez or Euro_Daycarez.
        if (Common.checkModule(this, "EURO73", loggedInUserId) || Constants.APP_FLAVOR === Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR === Constants.AppFlavor.Euro_Daycarez) {
            val item = menu.findItem(R.id.action_help)
            item.isVisible = false
        }
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem.getActionView() as SearchView
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every keystroke reruns refreshList. Clearing the box passes an empty string, which
            // restores and reloads the full list.
            override fun onQueryTextChange(newText: String): Boolean {
                refreshList(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                refreshList(query)
                return true
            }
        })
        /**
         * Showcase for attachment tagging
         */

        if (!isFromProfileDetails) {
            // Posting runs the showcase after the current main-thread message, once the menu has
            // been set on the toolbar.
            Handler().post {
                tagShowcase()
            }
        } else {
            // In profile-details mode the tag filter is hidden, so tagIds stays empty there.
            val mediaTag = menu.findItem(R.id.action_media_tag)
            mediaTag.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_help ->{
                Common.navigateToHelp(this, "https://www.youtube.com/watch?v=SAPTAHJ2AGk")
            }

            R.id.action_media_tag -> {
                // The sheet is seeded with the currently selected tag ids and all notice-board
                // tags for this user. Its clicks come back through onTagClicked.
                val tagsBottomSheet =
                    TagsBottomSheet.newInstance(10)
                tagsBottomSheet.show(supportFragmentManager, tagsBottomSheet.tag)
                tagsBottomSheet.filteredTagsId = tagIds
                tagsBottomSheet.tagList = TagQueries().getAllNoticeBoardTags(loggedInUserId)
                tagsBottomSheet.tagType = TagType.TYPE_TAGS_FILTER
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // A new adapter is bound to the latest filteredMediaList each time the screen resumes.
        adapter = MyDownloadsAdapter(filteredMediaList,this,isFromProfileDetails)
        findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        val userPreferenceManager = UserPreferenceManager.forUser(
            loggedInUserId, this
        )
        val user = userPreferenceManager.currentUser
        // The screen closes if the preference store has no current user for this id.
        if (user == null) {
            finish()
        }
    }


    /**
     * Reads the database and storage, so callers run it on Dispatchers.IO. Sorting happens before
     * finalizeData, whose timestamp carry-forward depends on this order.
     */
    suspend fun loadData() {
        val sqliteHelper = AppRennonor.getSqliteHelper(loggedInUserId)
        val sqLiteOpenHelper = sqliteHelper.mOpenHelper
        /***
         * Getting media from Profile's Details
         * We only need to load media if we're not coming from Profile's Details
         */
        if (!isFromProfileDetails) {
            originalMediaList.clear()
            // The list returned by the helper becomes the base, and the other sources are appended
            // to it in this order.
            originalMediaList = sqLiteOpenHelper.allMediaPaths
            originalMediaList.addAll(sqLiteOpenHelper.allChannelMediaPaths)
            originalMediaList.addAll(mediaFromFees)
            originalMediaList.addAll(sqLiteOpenHelper.examReportMediaPaths)
            originalMediaList.addAll(birthdayInMedia)
            originalMediaList.addAll(mediaTask.getDaycarePhotosMediaPaths(loggedInUserId))
        }

        Collections.sort(originalMediaList, DateUtils.DateComparatorForMedia())
        // Both fields now point to the same ArrayList. refreshList later assigns a new list to
        // originalMediaList, which leaves allMediaList holding the full set.
        allMediaList = originalMediaList
        finalizeData(MyDownloadsMediaType.ALL)
    }

    /**
     * Filter chip listeners
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun buttonClickListeners() {
        // Each branch sets the flags and launches finalizeData on Main. Any checked id other than
        // docs or media, including the All chip, selects ALL.
        findViewById<ChipGroup>(R.id.filterGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.filterDocs -> {
                    launch { finalizeData(MyDownloadsMediaType.DOCS) }
                    filterDocsState = true
                    filterAllState = false
                    filterMediaState = false
                }
                R.id.filterMedia -> {
                    launch { finalizeData(MyDownloadsMediaType.MEDIA) }
                    filterMediaState = true
                    filterAllState = false
                    filterDocsState = false
                }
                else -> {
                    launch { finalizeData(MyDownloadsMediaType.ALL) }
                    filterAllState = true
                    filterDocsState = false
                    filterMediaState = false
                }
            }
        }
    }

    suspend fun finalizeData(mediaType: MyDownloadsMediaType) {
        // The new list is built in a local and set on the field together with updateList on Main.
        // The span lookup reads this field, so it always matches the adapter's list.
        val newMediaList = ArrayList<Any>()
        // Formats the current time in the default time zone with a literal 'Z'. It serves as the
        // starting fallback for missing timestamps.
        val date: Date = Calendar.getInstance().getTime()
        var currentDate: String? = null
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            currentDate = dateFormat.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Missing timestamps take the last known one (the current date at first)
        for (details in originalMediaList) {
            if (details.timestamp == null) {
                if (currentDate != null) {
                    details.timestamp = currentDate
                } else {
                    // Used only if formatting the current time threw.
                    details.timestamp = "2000-08-02T00:00:00Z"
                }
            } else {
                currentDate = details.timestamp
            }
        }
        selectedMediaType = mediaType
        // Matching is a case-insensitive substring test. MEDIA takes audio/mp3 and image/jpg, and
        // DOCS takes pdf, PowerPoint, Word, Excel and plain text. A type such as image/png
        // therefore appears only under ALL.
        val mediaList: List<MediaDetails?> = when (mediaType) {
            MyDownloadsMediaType.ALL -> originalMediaList
            MyDownloadsMediaType.MEDIA -> originalMediaList.filter {
                (it.type.contains("audio/mp3", true)
                        || it.type.contains("image/jpg", true))
            }

            MyDownloadsMediaType.DOCS -> originalMediaList.filter {
                (it.type.contains("application/pdf", true)
                        || it.type.contains("application/vnd.ms-powerpoint", true)
                        || it.type.contains("application/msword", true)
                        || it.type.contains("application/vnd.ms-excel", true)
                        || it.type.contains("text/plain", true)
                        )
            }
        }

        Logger.logger("originalMediaList " + toJson(originalMediaList))

        var filterList: List<MediaDetails?> = mediaList
        // The tag lookup runs on IO. Only items whose mediaUrl appears among the tagged paths are
        // kept, and distinct drops repeated paths.
        if (tagIds.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                val attachTagPaths: ArrayList<String> =
                    ArrayList(TagQueries().getAttachmentsTagsForMyDownlaods(tagIds, loggedInUserId)
                        .distinct())
                filterList =
                    mediaList.filter { details -> attachTagPaths.contains(details!!.mediaUrl) }
            }
        }


        val groupedMedia: Map<String, List<MediaDetails>> =
            filterList.groupBy {
                DateUtils.getMediaFormatedDate(
                    it!!.timestamp.substring(
                        0,
                        10
                    )
                )
            } as Map<String, List<MediaDetails>>
        // Produces each header followed by its items. For example, two items on day A and one on
        // day B give [A, a1, a2, B, b1].
        for (key in groupedMedia.keys) {
            newMediaList.add(key)
            newMediaList.addAll(groupedMedia[key]!!)
        }
        withContext(Dispatchers.Main) {
            // The field and the adapter's list are replaced together on Main.
            filteredMediaList = newMediaList
            adapter.updateList(filteredMediaList)
        }
    }

    /**
     * Get media from Fees
     *
     * @return
     */
    private val mediaFromFees: ArrayList<MediaDetails>
        get() {
            val feesData = ArrayList<MediaDetails>()
            // Only payments that have a local receipt are included. Each one is typed as PDF, so
            // it shows under DOCS, and is dated by its paid date.
            val fees: List<FeesData>? = UserPreferenceManager.forUser(loggedInUserId, this)
                .getFeesChild(0L)
            if (fees!= null) {
                for (fee in fees) {
                    for (feesPayment in fee.payments) {
                        if (feesPayment.localFeeReceipt != null) {
                            val details = MediaDetails()
                            details.mediaPath = feesPayment.localFeeReceipt
                            details.mediaUrl = feesPayment.feeReceipt
                            details.timestamp = feesPayment.paidDate
                            details.type = "application/pdf"
                            feesData.add(details)
                        }
                    }
                }
            }
            return feesData
        }

    /**
     * Get Birthday media
     *
     * @return
     */
    private val birthdayInMedia: ArrayList<MediaDetails>
        get() {
            val mediaList = ArrayList<MediaDetails>()
            // Scans one folder on external storage. A missing or unreadable folder makes listFiles
            // return null, which is treated as no files.
            val path = (Environment.getExternalStorageDirectory().toString()
                    + "/" + "School Diary" + "/" + "Media" + "/School Diary Images/")
            Log.d("Files", "Path: $path")
            val directory = File(path)
            val files = directory.listFiles() ?: emptyArray()
            Log.d("Files", "Size: " + files.size)
            val userPreferenceManager = UserPreferenceManager.forUser(
                loggedInUserId, this
            )
            userPreferenceManager.currentUser
            for (file in files) {
                Log.d("Files", "FileName:" + file.name)
                // Only files with the BirthdayGreeting_ prefix are taken. Each is typed image/jpg,
                // so it falls under MEDIA, and is dated by its last-modified time.
                if (file.name.startsWith("BirthdayGreeting_")) {
                    val details = MediaDetails()
                    details.mediaPath = (Environment.getExternalStorageDirectory()
                        .toString()
                            + "/School Diary"
                            + "/Media"
                            + "/School Diary Images/"
                            + file.name)
                    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(
                        Date(file.lastModified())
                    )
                    details.timestamp = date
                    details.type = "image/jpg"
                    // Ids count up from zero among the birthday items only.
                    details.id = mediaList.size
                    mediaList.add(details)
                }
            }
            return mediaList
        }

    /**
     * Matches the query as a case-insensitive substring of each file name, over the full list
     * rather than the current subset. Any selected tags still apply afterwards in finalizeData.
     */
    fun refreshList(searchText: String?) {
        Logger.logger("listFileName =$searchText")
        if (searchText != null && searchText != "") {
            val filteredList =
                ArrayList<MediaDetails>()
            for (details in allMediaList) {
                if (IOUtils.getFileName(details.fileName).lowercase(Locale.getDefault())
                        .contains(searchText.lowercase(
                                Locale.getDefault()
                            ))
                ) {
                    filteredList.add(details)
                }
            }
            // Each query filters the full list into originalMediaList, so a shorter query brings
            // items back. A query with no matches leaves the list and chips unchanged.
            if (filteredList.size > 0) {
                originalMediaList = filteredList
                // A successful search resets the type filter to All, both in the flags and on the
                // chips.
                filterAllState = true
                filterDocsState = false
                filterMediaState = false
                findViewById<Chip>(R.id.filterAll).isChecked = true
                findViewById<Chip>(R.id.filterDocs).isChecked = false
                findViewById<Chip>(R.id.filterMedia).isChecked = false
                launch { finalizeData(MyDownloadsMediaType.ALL) }
            }
        } else if (searchText == null || searchText == "") {
            originalMediaList = allMediaList
            launch(Dispatchers.IO) { loadData() }
        }
    }

    override fun onTagAssigned(tag: AttachmentTag, adapterPosition: Int) {
        TODO("not implemented")
    }

    override fun onTagClicked(tagId: Long) {
        // Clicking a selected tag removes it, and clicking an unselected one adds it. The list is
        // then rebuilt with the current type filter.
        if (tagIds.contains(tagId)) {
            tagIds.remove(tagId)
        } else {
            tagIds.add(tagId)
        }
        launch { finalizeData(selectedMediaType) }
    }

    private fun tagShowcase() {
        val context: Context = this
        // The counter is persisted and increases on each call. The showcase appears only when the
        // count first reaches one.
        val resumeCount = PreferenceManagerKt.getAppResumeCountOfMyDownloads(context) + 1
        PreferenceManagerKt.setAppResumeCountOfMyDownloads(resumeCount, context)
        if (resumeCount > 1) return

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        Logger.logger("Dev toolbar: " + toolbar.viewTreeObserver)

        // Highlights the tag menu item once. Tapping outside counts as a cancel, and the sequence
        // continues past it. The listener callbacks do nothing.
        val tapTargetSequence = TapTargetSequence(this)
            .targets(
                TapTarget.forToolbarMenuItem(
                    findViewById<Toolbar>(R.id.toolbar), R.id.action_media_tag,
                    resources.getString(R.string.tag),
                    resources.getString(R.string.filter_by_tags)
                )
                    .dimColor(android.R.color.black)
                    .textColor(android.R.color.white)
                    .cancelable(true)
                    .descriptionTextColor(R.color.white)
                    .transparentTarget(true)
                    .id(R.id.action_media_tag)
            )
            .considerOuterCircleCanceled(true)
            .continueOnCancel(true)
            .listener(object : TapTargetSequence.Listener {
                override fun onSequenceFinish() {
                }

                override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {
                }

                override fun onSequenceCanceled(lastTarget: TapTarget) {
                }
            })
        tapTargetSequence.start()
    }
}
