/*
 * Shows the user's notice-board channels in an expandable, grouped list, first from the local
 * database and then refreshed from the server. onCreate builds the adapter from db.channels, wires
 * the click handlers and calls loadChannels. Its success callback collects pin state and calls
 * setPinnedItems to store, re-read, sort and regroup the list. A tap opens ChannelActivity with
 * the channel and an academic year, while a long press on a Grade channel starts multi-selection,
 * where ActionModeCallback pins, unpins or writes a notice to the selected channels. The options
 * menu shows approval, refresh, search and help actions depending on role, module checks and app
 * flavor.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.ChannelUniversalSearch
import com.rennonor.SchoolDiary.activity.v3.CreateNoticeActivity
import com.rennonor.SchoolDiary.adapter.ChannelListAdapter
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.datalayer.ChannelQueries
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.ResponseData
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.ChannelSortUtil
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class ChannelListActivityKotlin : BaseActivity() {
    private lateinit var context: Context
    private lateinit var listview: ExpandableListView
    private lateinit var channelAdapter: ChannelListAdapter
    /**
     * Group titles built in onCreate; setPinnedItems passes fresh headers straight to the adapter
     * and leaves this field as it was.
     */
    private lateinit var channelHeaders: ArrayList<String>
    private lateinit var itemList: HashMap<String, List<Channel>>
    /**
     * Replaced by server results in loadChannels and then by the re-read database list in
     * setPinnedItems, so it can briefly hold unsorted server data.
     */
    private var channels: ArrayList<Channel>? = null
    private lateinit var progressView: ProgressView
    /**
     * Non-null only while the contextual bar is shown; onListItemCheck uses it to decide whether
     * to start or finish the mode.
     */
    private var mActionMode: ActionMode? = null
    /**
     * While true, a normal tap toggles selection instead of opening the channel; reset by
     * onDestroyActionMode and onStop.
     */
    private var multiSelectionEnabled: Boolean = false
    /**
     * Picks the pin item title in the contextual bar and whether the pin action pins (true) or
     * unpins (false) the selection.
     */
    var isPinnedSelection: Boolean = false
    /**
     * Channels unpinned through the contextual bar, handed to ChannelQueries.addChannels in
     * setPinnedItems.
     */
    val unPinnedChannels: ArrayList<Channel> = ArrayList()

    /**
     * Message passed in under the "forword" key; when present, the chosen channel receives it and
     * this screen closes.
     */
    private var message: ChannelMessage? = null
    var userResponse: UserResponse? = null
    /**
     * Channels whose pinned flag is set, gathered from the database and from the selection, then
     * passed to ChannelQueries.addChannels.
     */
    val pinnedChannels: ArrayList<Channel> = ArrayList()
    /**
     * Passed to every ChannelSortUtil call so that sorting and grouping follow the college or
     * school layout.
     */
    var isCollege: Boolean = false


    lateinit var prefs: UserPreferenceManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.channel_list_activity)
        context = this
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)

        // userResponse and prefs belong to the same logged-in user; userResponse supplies the
        // academic years used below.
        userResponse = UserPreferenceManager.forUser(loggedInUserId, context).currentUser
        prefs = UserPreferenceManager.forUser(loggedInUserId, context)
        val currUser = prefs.currentUser
        isCollege = currUser?.isCollege!!

        message = intent.getSerializableExtra("forword") as ChannelMessage?
        listview = findViewById(R.id.listChild)

        findViewById<EditText>(com.rennonor.npsdiary.R.id.searchBar).visibility = View.GONE
        Common.showActionBar(this, resources.getString(R.string.noticeboard), null)
        channels = db.channels


        // Headers and the group map are derived from the sorted list, so sorting must come before
        // both calls.
        channels = ChannelSortUtil.sortList(channels, isCollege)

        channelHeaders = ChannelSortUtil.getChannelHeaders(channels, isCollege)
        itemList = ChannelSortUtil.getHashMapChannel(channels, isCollege)

        channelAdapter = ChannelListAdapter(context, itemList, channelHeaders)

        listview.setAdapter(channelAdapter)
        channelAdapter.notifyDataSetChanged()

        channelAdapter.setOnLongClick { channel ->
            // only grade channels can be multi-selected
            if (channel.type == "Grade") {
                // Setting the flag first makes later plain taps toggle selection too, until the
                // action mode is destroyed.
                multiSelectionEnabled = true
                onListItemCheck(channel)
            }
        }
        channelAdapter.setOnItemClick { channel ->
            if (multiSelectionEnabled) {
                onListItemCheck(channel)
            } else {
                val intent = Intent(context, ChannelActivity::class.java)
                intent.putExtra("CHANNEL", channel.toJson())
                // A stored year index is used directly as an index into academicYears. Otherwise
                // the year flagged as current is sent; if several are flagged the last one wins,
                // and if none is, no year extra is added.
                if (AppRennonor.getSelectedAcademicYear() != null) {
                    intent.putExtra("academic_year", userResponse!!.academicYears[AppRennonor.getSelectedAcademicYear()].id)
                } else {
                    for (year in userResponse!!.academicYears) {
                        if (year.isCurrentYear) {
                            intent.putExtra("academic_year", year.id)
                        }
                    }
                }
                // When forwarding, the activity finishes after the start so that Back does not
                // return to the picker.
                if (message != null) {
                    intent.putExtra("forword", message as Serializable?)
                    startActivity(intent)
                    finish()
                } else
                    startActivity(intent)
            }
        }

        // The list shown above comes from the database; this request then refreshes it from the
        // server.
        loadChannels()


    }

    /**
     * Reads the adapter's selected count after the click. The first selection starts the
     * contextual bar, dropping to zero selections finishes it, and otherwise the title is updated,
     * e.g. 3 selected channels give the title "3" followed by the selected string.
     */
    private fun onListItemCheck(channel: Channel) {

        if (channel.type == "Grade") {
            val hasCheckedItems = channelAdapter.getSelectedCount() > 0
            if (hasCheckedItems && mActionMode == null) {
                mActionMode = startActionMode(ActionModeCallback())
            } else if (!hasCheckedItems && mActionMode != null) {
                mActionMode!!.finish()
            }
            if (mActionMode != null) {
                mActionMode!!.title = channelAdapter.getSelectedCount().toString() + " " +
                        resources.getString(R.string.selected)
            }
        }

    }


    /**
     * Shows progress, requests the channel list for the logged-in user and handles the reply in
     * the listener; both success and error paths hide the progress view.
     */
    private fun loadChannels() {
        progressView.visibility = View.VISIBLE
        progressView.start()
        val server = GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
            override fun OnTaskSuccess(result: ResponseData, callQueueId: Int) {
                // A null response leaves the current list and adapter untouched; only the progress
                // view is hidden.
                if (result.response != null) {
                    val channelType = object : TypeToken<ArrayList<Channel>>() {

                    }.type
                    val data = result.response
                    channels = Gson().fromJson(data, channelType)

                    if (channels?.isNotEmpty() == true) {
                        // keep the "AllTeacher" channel out of the first position
                        if (channels!!.size > 1 && channels!![0].type == "AllTeacher") {
                            Collections.swap(channels as List<*>, 0, 1)
                        }
                    }

                    // Pin state is read from the database copy rather than from the server data,
                    // so pins made on this device are sent along with the fresh list.
                    val getChannels = db.channels
                    getChannels?.let {
                        for (channel in getChannels) {
                            if (channel.isPinned)
                                pinnedChannels.add(channel)

                        }
                    }
                    setPinnedItems()
                }
                progressView.visibility = View.GONE
                progressView.stop()

            }

            // On failure the list keeps whatever it last showed, and no message is displayed.
            override fun OnTaskError(result: ResponseData?, callQueueId: Int) {
                progressView.visibility = View.GONE
                progressView.stop()
            }
        }, 2, 1)

        server.InitialiseRequest(context, "https://portal.example/api/channels", null, loggedInUserId)
    }


    override fun onResume() {
        super.onResume()
        // For a branchAdmin with more than two groups only the first two are expanded; for
        // example, with 4 groups, groups 0 and 1 open and 2 and 3 stay collapsed. Every other case
        // expands all groups.
        if (prefs.userRole.equals("branchAdmin", ignoreCase = true) && channelAdapter.getGroupCount() > 2) {
            listview.expandGroup(0)
            listview.expandGroup(1)
        } else {
            for (i in 0 until channelAdapter.getGroupCount()) {
                listview.expandGroup(i)
            }
        }

    }


    /**
     * Stores the current channels with the pinned and unpinned lists, re-reads the database, sorts
     * it, rebuilds headers and groups, orders each group by pin state and pushes all of it into
     * the adapter. Both loadChannels and the pin action rely on this to refresh the screen.
     */
    fun setPinnedItems() {
        ChannelQueries().addChannels(loggedInUserId, channels, pinnedChannels, unPinnedChannels)
        channels = db.channels
        channels = ChannelSortUtil.sortList(channels, isCollege)
        val channelHeaders = ChannelSortUtil.getChannelHeaders(channels, isCollege)

        val result = ChannelSortUtil.sortChannelsByPinned(ChannelSortUtil.getHashMapChannel(channels, isCollege))
        channelAdapter.setChannelList(result)
        channelAdapter.setHeaderItems(channelHeaders)

        channelAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_channel, menu)

        // Help is hidden when the EURO73 module check passes or the build is one of the two
        // Daycarez flavors.
        if (Common.checkModule(context, "EURO73", loggedInUserId) || Constants.APP_FLAVOR == Constants.AppFlavor.Daycarez || Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
            val item: MenuItem = menu.findItem(R.id.action_help)
            item.setVisible(false)
        }

        // Calendar is always hidden and refresh always shown, whatever the role.
        menu.findItem(R.id.action_calendar).setVisible(false)
        val item = menu.findItem(R.id.action_refresh)
        item.setVisible(true)

        // With the G7W64J module, branchAdmin and coordinator get the extra navMore item, teacher
        // loses approve, and subAdmin or user lose all three approval items. Without the module,
        // all three are hidden for everyone.
        if (Common.checkModule(context, "G7W64J", loggedInUserId)) {
            if (prefs.userRole.equals("branchAdmin", ignoreCase = true)
                || prefs.userRole.equals("coordinator", ignoreCase = true)
            ) {
                val item = menu.findItem(R.id.navMore)
                item.setVisible(true)
            } else if (prefs.userRole.equals("teacher", ignoreCase = true)) {

                val item = menu.findItem(R.id.action_approve)
                item.setVisible(false)
            } else if (prefs.userRole.equals("subAdmin", ignoreCase = true)
                || prefs.userRole.equals("user", ignoreCase = true)
            ) {
                var item = menu.findItem(R.id.action_pending_approval)
                item.setVisible(false)
                item = menu.findItem(R.id.action_approve)
                item.setVisible(false)
                item = menu.findItem(R.id.action_reject)
                item.setVisible(false)
            }

        } else {
            var item = menu.findItem(R.id.action_pending_approval)
            item.setVisible(false)
            item = menu.findItem(R.id.action_approve)
            item.setVisible(false)
            item = menu.findItem(R.id.action_reject)
            item.setVisible(false)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> finish()
            R.id.action_pending_approval -> startActivity(
                Intent(
                    context,
                    ChannelApprovalPendingActivity::class.java
                )
            )

            R.id.action_reject -> {
                val intent = Intent(context, ChannelApprovalRejectActivity::class.java)
                intent.putExtra("all_approval_reject", false)
                startActivity(intent)
            }

            R.id.action_approve -> {
                val intent1 = Intent(context, ChannelApprovalRejectActivity::class.java)
                intent1.putExtra("all_approval_reject", true)
                startActivity(intent1)
            }

            // Reading this property runs its getter, which shows the year dialog.
            R.id.action_calendar -> academicYear

            // loadChannels also shows the progress view, so the first two steps only make it
            // appear before the request starts.
            R.id.action_refresh -> {
                progressView.visibility = View.VISIBLE
                progressView.start()
                loadChannels()
            }

            R.id.action_search -> {
                val intent = Intent(this, ChannelUniversalSearch::class.java)
                intent.putExtra("forUserId", loggedInUserId)
                startActivity(intent)

            }

            R.id.action_help -> Common.navigateToHelp(context, "https://www.youtube.com/watch?v=K_6WjHk7imE")

        }
        return true
    }

    /**
     * A Unit-typed property whose getter builds and shows the academic year picker each time it is
     * read.
     */
    val academicYear: Unit
        get() {

            // Labels fill the array in the order of academicYears, so a list index equals a year
            // index.
            val ay = arrayOfNulls<CharSequence>(userResponse!!.academicYears.size)
            var selectedIndex = -1
            var i = 0
            for (year in userResponse!!.academicYears) {
                ay[i] = year.label
                // A stored selection overrides the current-year flag. Example: years [A, B
                // (current), C] pre-select 1 with nothing stored, or 2 if index 2 is stored.
                if (year.isCurrentYear) selectedIndex = i
                if (AppRennonor.getSelectedAcademicYear() != null)
                    selectedIndex = AppRennonor.getSelectedAcademicYear()
                i++
            }
            // Init Dialog
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(context.resources.getString(R.string.select_an_academic_year))
            dialogBuilder.setSingleChoiceItems(ay, selectedIndex, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, selected: Int) {
                    // The stored index is what the channel tap handler reads when choosing the
                    // academic_year extra.
                    AppRennonor.setSelectedAcademicYear(selected)
                    userResponse!!.academicYears[selected]
                    di.dismiss()
                }
            })
            val dialog = dialogBuilder.create()
            dialog.show()
        }

    /**
     * Clears selection state when the screen leaves view, so returning starts in normal tap mode.
     */
    override fun onStop() {
        super.onStop()
        channelAdapter.removeSelection()
        mActionMode = null
        multiSelectionEnabled = false
    }

    /**
     * Drives the contextual bar shown during multi-selection; each action ends with mode.finish(),
     * which leads to onDestroyActionMode clearing the selection.
     */
    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // inflate contextual menu
            mode.menuInflater.inflate(R.menu.menu_next_update, menu)
            val item = menu.findItem(R.id.action_update)
            val item_pin = menu.findItem(R.id.action_pin)
            item_pin.setVisible(true)

            // True gives the pin title and false the unpin title, matching what the pin action
            // does.
            if (isPinnedSelection)
                item_pin.setTitle(context.resources.getString(R.string.pin))
            else
                item_pin.setTitle(context.resources.getString(R.string.unpin))

            item?.setVisible(false)


            return true
        }

        /**
         * Returning false leaves the menu as built in onCreateActionMode.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_pin -> {
                    // First re-collects every currently pinned channel, then flips the flag on the
                    // selected channels and adds them to the matching list before setPinnedItems
                    // stores them.
                    if (channelAdapter.getSelectedChannels().size > 0) {
                        channels?.let {
                            for (channel in channels!!) {
                                if (channel.isPinned)
                                    pinnedChannels.add(channel)

                            }
                        }

                        if (isPinnedSelection) {
                            for (channel in channelAdapter.getSelectedChannels()) {
                                channel.isPinned = true
                            }
                            pinnedChannels.addAll(channelAdapter.getSelectedChannels())
                            pinnedChannels.distinctBy { it.channelId }
                        } else {
                            for (channel in channelAdapter.getSelectedChannels()) {
                                channel.isPinned = false
                            }
                            unPinnedChannels.addAll(channelAdapter.getSelectedChannels())
                            unPinnedChannels.distinctBy { it.channelId }
                        }
                        setPinnedItems()


                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.please_select_atleast_one_child),
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                }

                // Sends the selected channels to CreateNoticeActivity as a JSON array under
                // "channel_list"; with nothing selected only a toast is shown.
                R.id.action_next -> if (channelAdapter.getSelectedChannels().size > 0) {
                    val intent = Intent(context, CreateNoticeActivity::class.java)
                        val selectedChannel = channelAdapter.getSelectedChannels()
                        intent.putExtra("channel_list", Gson().toJson(selectedChannel).toString())
                        Logger.logger("selectedChannel 1=" + Gson().toJson(selectedChannel))
                        startActivity(intent)
                } else {
                    Toast.makeText(
                        context,
                        resources.getString(R.string.please_select_atleast_one_child),
                        Toast.LENGTH_SHORT
                    ).show()

                }
                android.R.id.home -> {

                }
            }
            // Runs after each branch so the selection is used before onDestroyActionMode clears
            // it.
            mode.finish()
            return false
        }

        /**
         * Resets selection, the mode reference and the multi-select flag so the next tap opens a
         * channel again.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            channelAdapter.removeSelection()
            mActionMode = null
            multiSelectionEnabled = false
        }
    }

}
