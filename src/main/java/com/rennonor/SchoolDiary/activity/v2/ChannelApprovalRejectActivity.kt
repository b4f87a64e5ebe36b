/*
 * Lists approved notices when "all_approval_reject" is true, otherwise rejected ones, in a
 * ChannelMessagesAdapter. onCreate sets up the adapter, then calls load, whose response goes to
 * listListener to fill the list and the empty label. screenTitle and load are open so
 * ChannelApprovalPendingActivity can reuse the same screen and listener for pending notices. The
 * adapter callbacks other than selection are no-ops here.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelAdapterListener
import com.rennonor.SchoolDiary.adapter.channelmessages.ChannelMessagesAdapter
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.ChannelMessage

/**
 * Notices already approved ("all_approval_reject" true) or rejected (false), as the server lists
 * them.
 */
open class ChannelApprovalRejectActivity : BaseActivity(), ChannelAdapterListener {

    /**
     * Assigned in onCreate before load runs; subclasses read it for the selection and the selected
     * message.
     */
    lateinit var adapter: ChannelMessagesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_approval)
        val toolbar = findViewById<Toolbar>(R.id.approvalToolbar)
        toolbar.title = getString(screenTitle())
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        adapter = ChannelMessagesAdapter(this, this, loggedInUserId, false, true)
        val list = findViewById<RecyclerView>(R.id.approvalList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        load()
    }

    /**
     * Open so a subclass can show its own title; onCreate reads it before the list exists.
     */
    open fun screenTitle(): Int =
        if (intent.getBooleanExtra("all_approval_reject", false)) R.string.channel_approval_approved else R.string.channel_approval_rejected

    /**
     * Open so a subclass can fetch a different list; it is called from onCreate and after each
     * action.
     */
    open fun load() {
        GetDataFromServer.AllApprovalRejectTask(this, listListener, intent.getBooleanExtra("all_approval_reject", false),
            false, null, loggedInUserId).execute()
    }

    val listListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String?, forUserId: Long) {
            // A null parse result becomes an empty list, which shows the empty label.
            val messages: ArrayList<ChannelMessage> = Gson().fromJson(response,
                object : TypeToken<ArrayList<ChannelMessage>>() {}.type) ?: ArrayList()
            // Clearing first makes the new list replace the old one whole, rather than being
            // compared against it item by item.
            adapter.submitList(null)
            adapter.submitList(messages)
            findViewById<TextView>(R.id.approvalEmpty).visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        }

        override fun onError(error: String?) {
            Toast.makeText(this@ChannelApprovalRejectActivity, error ?: getString(R.string.msg_error), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tags, replies, the footer and selection changes do nothing on this screen.
     */
    override fun onTagClick(message: ChannelMessage) {
    }

    override fun onReplyClick(message: ChannelMessage) {
    }

    override fun footerListener(position: Int) {
    }

    override fun onMultiSelectionChanged(isEnabled: Boolean, count: Int) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    override fun onDestroy() {
        // Stops the adapter's media before the activity is torn down.
        adapter.stopMedia()
        super.onDestroy()
    }
}
