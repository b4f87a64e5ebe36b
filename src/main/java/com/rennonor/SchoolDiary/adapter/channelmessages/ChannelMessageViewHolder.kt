/*
 * Binds one channel message row and passes its clicks to a ChannelMessagesAdapterListener. create
 * inflates the row layout and builds the holder, and the constructor wires every listener once.
 * bind then fills the fields from a ChannelMessage each time the row is reused. Clicks report only
 * the adapter position, so the listener must map it back to the message. The listener also decides
 * whether a row is selected, and bind asks it on every call.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.Button
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.v3.ChannelMessageViewsActivity
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.util.DateUtils

/**
 * showViewsButton and showNoticeName are applied once in init, so they hold for the holder's whole
 * life.
 */
open class ChannelMessageViewHolder (view: View, showViewsButton: Boolean, showNoticeName: Boolean, val adapterListener: ChannelMessagesAdapterListener): RecyclerView.ViewHolder(view){

    val textMessage : TextView = view.findViewById(R.id.textMessage)
    val noticeName : TextView = view.findViewById(R.id.noticeName)
    val createdByTextView : TextView = view.findViewById(R.id.createdBy)
    val time : TextView = view.findViewById(R.id.time)
    val viewMessageButton : TextView = view.findViewById(R.id.viewMessageButton)
    val homeworkType : TextView = view.findViewById(R.id.homeworkType)
    val tagButton : Button = view.findViewById(R.id.tagBtn)
    val rootLayout : View = view.findViewById(com.rennonor.npsdiary.R.id.root)
    val rootBackground : View = view.findViewById(com.rennonor.npsdiary.R.id.rootLayout)
    val replyButton : Button= view.findViewById(R.id.replyButton)

    /**
     * Listeners read adapterPosition when the click happens, not when they are set, so they stay
     * correct after the holder is recycled or moved.
     */
    init {
        if(!showViewsButton) {
            viewMessageButton.visibility = View.GONE
        } else {
            viewMessageButton.visibility = View.VISIBLE
            viewMessageButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    adapterListener.onViewMessageButtonClick(adapterPosition)
                }
            })
        }
        // When showNoticeName is false, noticeName keeps the visibility the layout gives it.
        if(showNoticeName) {
            noticeName.visibility = View.VISIBLE
        }

        tagButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adapterListener.onTagButtonClick(adapterPosition)
            }
        })

        replyButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                adapterListener.onReplyButtonClick(adapterPosition)
            }

        })

        rootLayout.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                adapterListener.onLongItemClickListener(adapterPosition)
                // Returning true consumes the long press, so the plain click listener is not fired
                // for the same touch.
                return true
            }
        })

        rootLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adapterListener.onItemClickListener(adapterPosition)
            }
        })

    }


    open fun bind(channelMessage: ChannelMessage) {

        // Selection is checked only at bind time, so the row must be rebound before a selection
        // change shows its color.
        rootBackground.setBackgroundColor(if(adapterListener.isMessageSelected(adapterPosition)) 0x9934B5E4.toInt() else Color.WHITE)

        // Text is the noticeboard string, then the channel name and the type, e.g. "<noticeboard>:
        // Sports - Homework".
        noticeName.text = "${itemView.resources.getString(R.string.noticeboard)}: ${channelMessage.channelName} - ${channelMessage.type}"


        if(!channelMessage.text.isNullOrBlank()) {
            textMessage.visibility = View.VISIBLE
            textMessage.text = channelMessage.text
        } else {
            textMessage.visibility = View.GONE
        }

        // type is matched ignoring case, but subType must equal "Assignment" exactly. Any other
        // subType, null included, shows the worksheet label.
        if (channelMessage.type.equals("Homework", true)) {
            homeworkType.visibility = View.VISIBLE
            if(channelMessage.subType == "Assignment"){
                homeworkType.text=itemView.context.getString(R.string.assignment)
            }else{
                homeworkType.text=itemView.context.resources.getString(R.string.worksheet)
            }

        } else {
            homeworkType.visibility = View.GONE
        }
        val loggedInUserId=AppRennonor.getLoggedInUserId()
        val userPreferenceManager= UserPreferenceManager.forUser(loggedInUserId)
        // The role is read from the logged-in user's preferences on every bind, and the button
        // text is changed only for the "user" role.
        if (userPreferenceManager.getUserRole().equals("user")){
            replyButton.text="Reply"
        }


        // If formatting the date throws, the error is logged and time keeps whatever text it
        // already had.
        try {
            time.text = DateUtils.getWallDisplayTime(itemView.context, channelMessage.updatedOn)
        } catch (e: Exception) {
            e.printStackTrace()
        }



        // For first "X" and last null, this gives "X". For first blank and last "Y", it gives "
        // Y", which is trimmed to "Y". If both are blank, the school admin string is shown
        // instead.
        var createdByName = ""
        if(!channelMessage.createdBy.firstName.isNullOrBlank()){
            createdByName = channelMessage.createdBy.firstName
        }
        if(!channelMessage.createdBy.lastName.isNullOrBlank()){
            createdByName += " ${channelMessage.createdBy.lastName}"
        }

        if(createdByName.isNullOrBlank()) {
            createdByTextView.text = itemView.context.resources.getString(R.string.school_admin)
        } else {
            createdByTextView.text = createdByName.trim()
        }

    }

    /**
     * Opens ChannelMessageViewsActivity and passes the message's messageId under the "MESSAGEID"
     * extra.
     */
    open fun onViewsClick(channelMessage: ChannelMessage) {
        val intent = Intent(itemView.context, ChannelMessageViewsActivity::class.java)
        intent.putExtra("MESSAGEID", channelMessage.messageId)
        itemView.context.startActivity(intent)
    }


    companion object {
        /**
         * Inflates channel_message_list_item_text without attaching it, leaving RecyclerView to
         * add the view to parent.
         */
        fun create (parent: ViewGroup, showViewsButton: Boolean, showNoticeName: Boolean, adapterListener: ChannelMessagesAdapterListener): ChannelMessageViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.channel_message_list_item_text, parent, false)
            return ChannelMessageViewHolder(view, showViewsButton, showNoticeName, adapterListener)
        }

    }



}
