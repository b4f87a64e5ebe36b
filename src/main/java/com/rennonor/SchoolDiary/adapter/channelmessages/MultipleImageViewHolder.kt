/*
 * Extends the single-image message row to two image slots. After the parent binds the first
 * attachment, bind draws the second attachment into image2 through the inherited processAttachment
 * and shows how many attachments lie beyond the two visible ones. Taps and long taps on image2 and
 * on the count label go to the same listener callbacks as the first image.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.ChannelMessage

class MultipleImageViewHolder constructor(view: View, showViewsButton: Boolean,
                                          showNoticeName: Boolean,
                                          adapterListener: ChannelMessagesAdapterListener) : SingleImageViewHolder(view, showViewsButton,
        showNoticeName, adapterListener) {
    val image2: ImageView
    val imagePlay2: ImageView
    val textPlus: TextView

    init {

        this.image2 = view.findViewById<View>(R.id.image2) as ImageView
        this.imagePlay2 = view.findViewById<View>(R.id.imgPlay2) as ImageView

        this.textPlus = view.findViewById<View>(R.id.textPlus) as TextView

        // adapterPosition is read inside the lambda when the click happens, so the callback gets
        // the row's position at that moment rather than at bind time.
        image2.setOnClickListener { adapterListener.onImageClick(adapterPosition) }

        // Returning true consumes the long press, so no ordinary click follows it.
        image2.setOnLongClickListener {
            adapterListener.onLongItemClickListener(adapterPosition)
            true
        }

        // A tap on the count label is handled exactly like a tap on the second image.
        textPlus.setOnClickListener { adapterListener.onImageClick(adapterPosition) }

        textPlus.setOnLongClickListener {
            adapterListener.onLongItemClickListener(adapterPosition)
            true
        }
    }

    companion object {
        fun create(parent: ViewGroup,
                   showViewsButton: Boolean,
                   showNoticeName: Boolean,
                   adapterListener: ChannelMessagesAdapterListener): MultipleImageViewHolder {
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.channel_message_list_item_image2, parent, false)
            return MultipleImageViewHolder(view, showViewsButton, showNoticeName, adapterListener)
        }
    }

    override fun bind(channelMessage: ChannelMessage) {
        super.bind(channelMessage)


        //show second image
        processAttachment(channelMessage.attachments[1], image2, imagePlay2)

        //show count of pics
        val imageCount = channelMessage.attachments.size
        // Example: 5 attachments gives "+ 3". With exactly 2 the label is set to GONE, which also
        // hides a label left over from a recycled row.
        if (imageCount > 2) {
            textPlus.visibility = View.VISIBLE
            textPlus.text = "+ " + (imageCount - 2)
        } else {
            textPlus.visibility = View.GONE
        }
    }

}
