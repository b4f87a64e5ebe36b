/*
 * Binds a channel message row that previews its first attachment in one image slot, and holds the
 * attachment rendering that subclasses reuse for further slots. processAttachment picks the
 * source, which is a downloaded copy under the external storage root or else a remote thumbnail or
 * URL. It then sizes the image container from the screen height, chooses a scale type and drawable
 * by mime type, and passes the result to a loadImage overload that loads through Glide with a
 * placeholder. bind calls the parent bind first and then renders attachment 0.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.util.IOUtils
import java.io.File

open class SingleImageViewHolder constructor(view: View, showViewsButton: Boolean,
                                             showNoticeName: Boolean,
                                             adapterListener: ChannelMessagesAdapterListener) : ChannelMessageViewHolder(view,
        showViewsButton, showNoticeName, adapterListener) {
    val lyImages: LinearLayout
    val image: ImageView
    val imagePlay: ImageView

    /**
     * External storage path, read once when the holder is constructed.
     */
    private val root: String

    init {

        this.lyImages = view.findViewById<View>(R.id.lyImages) as LinearLayout
        this.image = view.findViewById<View>(R.id.image1) as ImageView
        this.imagePlay = view.findViewById<View>(R.id.imgPlay1) as ImageView

        root = Environment.getExternalStorageDirectory().path

        image.setOnClickListener { adapterListener.onImageClick(adapterPosition) }

        image.setOnLongClickListener {
            adapterListener.onLongItemClickListener(adapterPosition)
            true
        }

    }

    companion object {
        fun create(parent: ViewGroup,
                   showViewsButton: Boolean,
                   showNoticeName: Boolean,
                   adapterListener: ChannelMessagesAdapterListener): SingleImageViewHolder {
            val view =
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.channel_message_list_item_image1, parent, false)
            return SingleImageViewHolder(view, showViewsButton, showNoticeName, adapterListener)
        }

    }

    fun processAttachment(attachment: Attachment, imageView: ImageView, playImageView: ImageView) {

        // Reset first, so a recycled view shows the play icon only when the video branch turns it
        // back on.
        playImageView.visibility = View.GONE

        //check is the file has been downloaded
        var mediaFloder =
                root + "/School Diary/Media/School Diary Images/" + attachment.fileName
        var file = File(mediaFloder)
        if (!file.exists()) {
            if (attachment.mimeType.equals("image/jpg", ignoreCase = true)) {
                mediaFloder = attachment.thumbUrl
            } else {
                mediaFloder = attachment.url
            }

        }

        val displayMetrics = itemView.context.resources.displayMetrics
        val height = displayMetrics.heightPixels

        val layoutParams = lyImages.layoutParams
        // The container height is a fixed share of the screen: a 1920 px tall display gives 1920 /
        // 3.3 = 581.8, truncated to 581 px.
        val temp = height / 3.3

        layoutParams.height = temp.toInt()


        val mimeType = attachment.mimeType

        // Branch order matters. The exact image/jpg test runs before the broader jpeg and png
        // substring tests, and any unmatched type gets the icon IOUtils returns for its mime type.
        if (mimeType.contains("video/mp4")) {

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            playImageView.visibility = View.VISIBLE
            if (attachment.thumbUrl != null) {
                loadImage(attachment.thumbUrl, imageView)
            }

        } else if (mimeType.contains("audio")) {
            imageView.scaleType = ImageView.ScaleType.CENTER

            // The play button is loaded first and then replaced by stop or play, depending on the
            // listener's playback state for this position.
            loadImage(R.drawable.btn_play, imageView)


            if (adapterListener.isMediaPlaying(adapterPosition)) {
                loadImage(R.drawable.btn_record_stop, imageView)
            } else {
                loadImage(R.drawable.btn_play, imageView)
            }


        } else if (mimeType.equals("application/pdf", ignoreCase = true)) {

            imageView.scaleType = ImageView.ScaleType.CENTER
            loadImage(R.drawable.pdf_icon, imageView)

        } else if (mimeType.equals("image/jpg", ignoreCase = true)) {

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            loadImage(mediaFloder, imageView)

        } else if (mimeType.contains("jpeg", ignoreCase = true)) {

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            loadImage(mediaFloder, imageView)

        } else if (mimeType.contains("png", ignoreCase = true)) {

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            loadImage(mediaFloder, imageView)

        } else {
            imageView.scaleType = ImageView.ScaleType.CENTER

            loadImage(IOUtils.getFileIcon(attachment.mimeType), imageView)


        }

    }

    /**
     * The string may be a local path or a remote URL. An existing file is loaded as a File, and
     * anything else is handed to Glide as a string.
     */
    fun loadImage(url: String, imageView: ImageView) {
        val file = File(url)
        if (file.exists()) {
            Glide.with(itemView.context)
                    .load(file)
                    .placeholder(R.drawable.photo_icon)
                    .into(imageView)
        } else {
            Glide.with(itemView.context)
                    .load(url)
                    .placeholder(R.drawable.photo_icon)
                    .into(imageView)
        }

    }

    /**
     * Loads a drawable resource id through Glide, with the same placeholder as the string
     * overload.
     */
    fun loadImage(layoutId: Int, imageView: ImageView) {
        Glide.with(itemView.context)
                .load(layoutId)
                .placeholder(R.drawable.photo_icon)
                .into(imageView)
    }

    override fun bind(channelMessage: ChannelMessage) {
        super.bind(channelMessage)



        // Requires at least one attachment, and runs only after super.bind has finished.
        processAttachment(channelMessage.attachments[0], image, imagePlay)
    }

}
