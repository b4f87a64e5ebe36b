/*
 * Turns a map from header text to channel lists into an expandable list, with one group per entry
 * of headerItems and that header's channels as its children. Selection lives in selectedIds, keyed
 * by channelId. Every change to it goes through toggle or removeSelection, which redraw the list.
 * Row listeners are bound again in getChildView on each redraw, and they update the selection
 * before calling the screen's listeners. The list setters only swap data and do not redraw.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.ChannelListActivityKotlin
import com.rennonor.SchoolDiary.pojo.Channel

/**
 * Notice-board channels grouped under their headers, each row with its unread count and pin mark.
 * A long press selects a Grade channel; while any is selected, taps change the selection too.
 */
class ChannelListAdapter(
    private val context: Context,
    private var channelList: HashMap<String, List<Channel>>,
    private var headerItems: ArrayList<String>
) : BaseExpandableListAdapter() {

    /**
     * No-op defaults let rows be tapped before the screen registers its listeners.
     */
    private var onItemClick: (Channel) -> Unit = {}
    private var onLongClick: (Channel) -> Unit = {}
    /**
     * Holds channelIds, so a selection survives setChannelList and still marks a channel that
     * reappears with the same id.
     */
    private val selectedIds = LinkedHashSet<Long>()

    fun setOnItemClick(listener: (Channel) -> Unit) {
        onItemClick = listener
    }

    fun setOnLongClick(listener: (Channel) -> Unit) {
        onLongClick = listener
    }

    fun setChannelList(channels: HashMap<String, List<Channel>>) {
        channelList = channels
    }

    fun setHeaderItems(headers: ArrayList<String>) {
        headerItems = headers
    }

    fun getSelectedCount(): Int = selectedIds.size

    /**
     * Flattens every group and keeps the selected channels, once each, so a channel listed under
     * two headers is returned a single time.
     */
    fun getSelectedChannels(): ArrayList<Channel> =
        ArrayList(channelList.values.flatten().filter { selectedIds.contains(it.channelId) }.distinctBy { it.channelId })

    fun removeSelection() {
        selectedIds.clear()
        notifyDataSetChanged()
    }

    private fun toggle(channel: Channel) {
        // Only Grade channels can be selected; a tap on any other channel still reaches the
        // listeners.
        if (channel.type != "Grade") return
        // remove returns false when the id was absent, and the add then runs, so one call flips
        // membership.
        if (!selectedIds.remove(channel.channelId)) selectedIds.add(channel.channelId)
        notifyDataSetChanged()
    }

    override fun getGroupCount(): Int = headerItems.size

    /**
     * A header with no entry in the map has zero children.
     */
    override fun getChildrenCount(groupPosition: Int): Int = channelList[headerItems[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = headerItems[groupPosition]

    /**
     * Expects every header in headerItems to have a list in the map.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Channel = channelList[headerItems[groupPosition]]!![childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = getChild(groupPosition, childPosition).channelId

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.channel_list_adapter_header, parent, false)
        view.findViewById<TextView>(R.id.channelHeader).text = headerItems[groupPosition]
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.channel_list_adapter_item, parent, false)
        val channel = getChild(groupPosition, childPosition)
        view.findViewById<TextView>(R.id.channelName).text = channel.name
        val unread = view.findViewById<TextView>(R.id.channelUnread)
        unread.text = channel.unreadMessagesCount.toString()
        unread.visibility = if (channel.unreadMessagesCount > 0) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.channelPinned).visibility = if (channel.isPinned) View.VISIBLE else View.GONE
        // Unselected rows are set back to transparent because a recycled convertView may still
        // carry a selected row's tint.
        view.setBackgroundColor(if (selectedIds.contains(channel.channelId)) 0x9934B5E4.toInt() else Color.TRANSPARENT)
        view.setOnClickListener {
            // A plain tap changes the selection only after a long press has started one; otherwise
            // it just reports the channel.
            if (selectedIds.isNotEmpty()) toggle(channel)
            onItemClick(channel)
        }
        view.setOnLongClickListener {
            // The first long press stores on the activity whether this selection will pin or
            // unpin: the opposite of this channel's current state. Later long presses leave that
            // choice unchanged.
            if (selectedIds.isEmpty()) (context as? ChannelListActivityKotlin)?.isPinnedSelection = !channel.isPinned
            toggle(channel)
            onLongClick(channel)
            // Returning true consumes the long press, so no click follows it.
            true
        }
        return view
    }
}
