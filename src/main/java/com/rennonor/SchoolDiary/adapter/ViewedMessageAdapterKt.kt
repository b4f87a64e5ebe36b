/*
 * Shows a single flat RecyclerView list that mixes date header rows and user rows. Each entry is
 * an IMessageViews whose dataType chooses its view type. onCreateViewHolder inflates the matching
 * layout and sets its fonts once per holder. onBindViewHolder then casts the entry to DateHeader
 * or UserDetailsItem, so every entry's dataType must agree with its class. User rows show only the
 * time of reading, and the date header above them gives the day.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.models.DateHeader
import com.rennonor.SchoolDiary.models.IMessageViews
import com.rennonor.SchoolDiary.models.UserDetailsItem
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.FontUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The `out` projection accepts a list of any IMessageViews subtype. The adapter only reads from
 * it.
 */
class ViewedMessageAdapterKt(val context:Context, var dataSource: ArrayList<out IMessageViews>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {

        val dataType = dataSource[position].dataType

        // Any data type other than these two throws, so the list may contain only user and date
        // entries.
        return when(dataType){

            IMessageViews.DataType.USER_DETAILS -> TYPE_USER

            IMessageViews.DataType.DATE -> TYPE_DATE

            else -> throw Throwable("Unhandled Data Type")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Fonts do not depend on the item, so they are set once when the holder is created and not
        // again on each bind.
        return if (viewType == TYPE_DATE) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_list_date_header, parent, false)
            DateHeaderViewHolder(itemView).also {
                FontUtils.setFont(context, it.textItem, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE) }
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_message_list_item, parent, false)
            UserViewHolder(itemView).also {
                FontUtils.setFont(context, it.nameValue, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE)
                FontUtils.setFont(context, it.seenOnValue, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_LARGE) }
        }

    }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // itemViewType is the value getItemViewType returned for this holder, so it selects the
        // holder class that onCreateViewHolder built.
        when(holder.itemViewType) {
            TYPE_DATE -> {
                // The cast fails if an entry reports DATE but is not a DateHeader.
                val item = dataSource[position] as DateHeader
                val viewHolder = holder as DateHeaderViewHolder
                viewHolder.textItem.text = item.headerText
            }
            TYPE_USER -> {
                val item = dataSource[position] as UserDetailsItem
                val userViewHolder = holder as UserViewHolder
                val userDetails = item.userDetails
                userViewHolder.nameValue.text = "${userDetails.firstName} ${userDetails.lastName}"
                val calendar: Calendar = Calendar.getInstance()
                // The stored read date is turned into a Date through DateUtils and then formatted
                // below.
                val date: Date = DateUtils.getDateFromString(userDetails.readDate)
                calendar.time = date
                // "hh:mm a" gives a 12-hour time with an AM/PM marker from the default locale, so
                // 14:05 is shown as "02:05 PM".
                val time: String = SimpleDateFormat("hh:mm a").format(calendar.time)
                userViewHolder.seenOnValue.text = time
            }
        }
    }

    inner class DateHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var textItem: TextView = itemView.findViewById(R.id.headerText)
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        internal var nameValue: TextView = itemView.findViewById(R.id.nameValue)
        internal var seenOnValue: TextView = itemView.findViewById(R.id.seenOnValue)
    }

    /**
     * These two values only need to be different. getItemViewType and onBindViewHolder compare
     * against them.
     */
    private val TYPE_USER = 1
    private val TYPE_DATE = 0
}
