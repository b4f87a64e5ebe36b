/*
 * Feeds a RecyclerView with a parent's daycare report, one row per DayCareParentResponse in the
 * list it is given. getItemViewType picks one of four row kinds from three things: the entry's
 * header key, how many media fields it has, and whether the previous entry shares its header name
 * and time. onCreateViewHolder inflates the layout for that kind and onBindViewHolder fills it.
 * Field rows show up to six key/value pairs, a header icon and a formatted time, while photo rows
 * load images through Picasso from local storage or a thumbnail URL. Tapping a photo row's
 * container serializes that entry's media to JSON and opens DaycarePhotosPreviewActivity.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.DaycarePhotosPreviewActivity
import com.rennonor.SchoolDiary.pojo.DayCareParentResponse
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * The list is read by position at bind time and again when a photo row is tapped, so it must stay
 * in step with the change notifications the adapter receives; nothing in this class modifies it.
 */
class DayCareParentReportAdapter (private val context: Context, private val parentResponses: ArrayList<DayCareParentResponse>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Base of the local media path built in loadImage, read once when the adapter is created.
     */
    private val root: String = Environment.getExternalStorageDirectory().path

    /**
     * Maps each view type from getItemViewType to its layout. EXPAND_ITEM and NORMAL_ITEM both
     * produce a FieldEntriesHolder and differ only in layout, so both layouts must contain every
     * id that holder looks up. Any unknown type falls through to the normal layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if ( viewType == EXPAND_ITEM ) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.daycare_parent_report_adapter_sub, viewGroup, false)
            FieldEntriesHolder(view)
        } else if( viewType == MULTIPLE_PHOTO_ITEM ) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.daycare_timeline_multiple_photo_adapter, viewGroup, false)
            MultipleImageViewHolder(view)
        }else if(viewType == SINGLE_PHOTO_ITEM ) {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.daycare_timeline_photo_adapter, viewGroup, false)
            SingleImageViewHolder(view)
        }else {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.daycare_parent_report_adapter, viewGroup, false)
            FieldEntriesHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return parentResponses.size
    }

    /**
     * Photo entries are checked first, so their type never depends on the previous row; all other
     * entries are compared with the row directly above.
     */
    override fun getItemViewType(position: Int): Int {
        val response = parentResponses[position]
        return when {
            // A photo entry with three media fields becomes MULTIPLE_PHOTO_ITEM, and one with
            // exactly one media field becomes SINGLE_PHOTO_ITEM.
            response.headerKey == PHOTOS_HEADER_KEY ->
                if( response.fields.filter{it.key == MEDIA_ATTACHMENT_KEY}.size > 1 ) MULTIPLE_PHOTO_ITEM else SINGLE_PHOTO_ITEM
            // A row whose predecessor has the same header name and the same non-null time is drawn
            // with the sub layout as a continuation. A null time on the previous row never merges.
            // The first row has no predecessor, so it is NORMAL_ITEM unless it is a photo entry.
            position > 0 ->
                if (parentResponses[position - 1].headerName == response.headerName &&
                    parentResponses[position - 1].time != null &&
                    parentResponses[position - 1].time == response.time
                ) EXPAND_ITEM else NORMAL_ITEM
            else ->
                NORMAL_ITEM
        }
    }


    /**
     * Fills a field row: title, time, up to six key/value slots and the header icon. Every view is
     * set on each call, because the holder may still show a different entry from before it was
     * recycled.
     */
    fun onBindFieldEntriesViewHolder(holder: FieldEntriesHolder, position: Int) {
        val response = parentResponses[position]
        holder.txtTitle.text = response.headerName
        val time = response.time
        // A missing or empty time clears the text so a recycled holder does not keep the previous
        // row's time.
        if (time != null && time.isNotEmpty()) {
            holder.timeValue.text = getOnlyTimeFromDatetime(time)
        } else {
            holder.timeValue.text = ""
        }

        val fieldList = response.fields
        // 0..5 is inclusive and covers the six slots the holder provides. Fields past the sixth
        // are not shown, and unused slots are set to GONE so they take no space.
        for (i in 0..5) {
            if (fieldList.size > i) {
                val fieldItem = fieldList[i]
                holder.keyTextViews[i].text = fieldItem.keyName
                holder.linearLayouts[i].visibility = View.VISIBLE
                // Mood fields are drawn as an icon on the left of the value view, chosen by the
                // emoji code in the value.
                if (fieldItem.key == MOOD_KEY) {
                    when (fieldItem.value) {
                        ":blush:" -> {
                            holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.awesome, 0, 0, 0)
                        }
                        ":smile:" -> {
                            holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.emoji_smile, 0, 0, 0)
                        }
                        ":neutral_face:" -> {
                            holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.emoji_neutral, 0, 0, 0)
                        }
                        ":cry:" -> {
                            holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.emoji_cry, 0, 0, 0)
                        }
                        ":horrible:" -> {
                            holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.horrible, 0, 0, 0)
                        }
                    }
                    // A mood value is shown only through its drawable, so the text is blanked.
                    holder.valueTextViews[i].text = ""
                } else {
                    // Clearing the drawable is needed because holders are reused: a slot that
                    // showed a mood icon in an earlier row would otherwise keep it.
                    holder.valueTextViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.valueTextViews[i].text = fieldItem.value
                }
            } else {
                holder.linearLayouts[i].visibility = View.GONE
            }
        }
        // The icon comes from the header key, not the header name shown in txtTitle.
        holder.imageView.setImageResource(getHeaderImageResourceId(response.headerKey))
    }

    /**
     * Dispatches on the holder's view type, which RecyclerView took from getItemViewType, so each
     * cast matches the holder created in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            NORMAL_ITEM, EXPAND_ITEM -> onBindFieldEntriesViewHolder(holder as FieldEntriesHolder, position)

            SINGLE_PHOTO_ITEM -> {
                holder as SingleImageViewHolder
                 // Takes the one media field that getItemViewType counted for this entry.
                 val item = parentResponses[position].fields.first{it.key == MEDIA_ATTACHMENT_KEY}
                 holder.image.apply { loadImage(item.media!!,this) }
            }

            MULTIPLE_PHOTO_ITEM -> {
                holder as MultipleImageViewHolder
                val items = parentResponses[position].fields.filter {it.key == MEDIA_ATTACHMENT_KEY }
                // Only the first two media are shown; the count label gives how many more there
                // are, so five media fields show "+3".
                holder.image1.apply { loadImage(items[0].media!!,this) }
                holder.image2.apply { loadImage(items[1].media!!,this) }
                if( items.size > 2 ) {
                    holder.imageCountTextView.visibility = View.VISIBLE
                    holder.imageCountTextView.text = "+" + (items.size - 2)
                } else {
                    holder.imageCountTextView.visibility = View.GONE
                }
            }
        }

        holder.itemView.setOnClickListener { }
        // The header, hash tags and tap handling are the same for both photo holders and are
        // reached through ImageViewHolder.
        if( holder is ImageViewHolder ) {
            // Consecutive photo entries are drawn as one group, so only the first one shows the
            // header icon and title. The line is made INVISIBLE rather than GONE so it still keeps
            // its space in the layout.
            if( position > 0 && parentResponses[position - 1].headerKey==PHOTOS_HEADER_KEY ) {
                holder.headerImage.visibility = View.GONE
                holder.headerText.visibility = View.GONE
                holder.horizontalLineView.visibility = View.INVISIBLE
            } else {
                holder.headerImage.visibility = View.VISIBLE
                holder.headerText.visibility = View.VISIBLE
                holder.horizontalLineView.visibility = View.VISIBLE
                holder.headerText.text = parentResponses[position].headerName
                holder.headerImage.setImageResource(R.drawable.daycare_timeline_photos)
            }

            // The hash tag text comes from the first field with the hash tag key. A missing or
            // blank value, or "--", hides the whole container.
            val multipleText = parentResponses[position].fields.firstOrNull{ it.key == HASH_TAGS_KEY }?.value

            if( multipleText.isNullOrBlank() || multipleText == "--" ) {
                holder.hashTagsContainer.visibility = View.GONE
            } else {
                holder.textMessage.text = multipleText
                holder.hashTagsContainer.visibility = View.VISIBLE
            }
            // When tapped, the listener reads parentResponses at the position captured here. It
            // gathers the entry's media objects in field order, serializes them to JSON and passes
            // them as the "Media" extra to the preview activity.
            holder.container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Logger.logger("MediaObject = " + toJson(parentResponses[position].fields.filter {it.key == MEDIA_ATTACHMENT_KEY}.toTypedArray()))
                    val mediaObjects = ArrayList<DaycareMediaRequest>()
                    for (k in parentResponses[position].fields.filter{it.key == MEDIA_ATTACHMENT_KEY}.toTypedArray()) {
                        mediaObjects.add(k.media)
                        Logger.logger("list = " + toJson(mediaObjects))
                    }
                    val intent = Intent(context, DaycarePhotosPreviewActivity::class.java)
                    intent.putExtra("Media", toJson(mediaObjects))
                    context.startActivity(intent)
                }
            })

        }
    }

    /**
     * Prefers a copy already saved under the app's media folder on external storage, named by the
     * media's fileName. If no such file exists it falls back to thumbUrl; if that is null, nothing
     * is loaded and the ImageView keeps whatever it showed before.
     */
    fun loadImage(daycareMedia: DaycareMediaRequest, imageView: ImageView) {
        var filePath: String? = "$root/School Diary/Media/School Diary Images/" + daycareMedia.fileName
        if(filePath == null || !File(filePath).exists()){
            filePath = daycareMedia.thumbUrl
        }
        if(filePath != null){
            loadImage(filePath, imageView)
        }
    }

    /**
     * Accepts either a local path or a remote URL: a path to an existing file is loaded as a File,
     * and anything else is passed to Picasso as a URI string. The photo icon is shown as a
     * placeholder until the load finishes.
     */
    fun loadImage(url: String, imageView: ImageView) {
        val file = File(url)
        if (file.exists()) {
            Picasso.get()
                .load(file)
                .placeholder(R.drawable.photo_icon)
                .into(imageView)
        } else {
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.photo_icon)
                .into(imageView)
        }
    }

    /**
     * Maps an entry's header key to its timeline icon. Two keys share the snack icon, and any
     * unknown key gets the general daycare menu icon.
     */
    private fun getHeaderImageResourceId(headerName: String): Int {
        return when(headerName) {
            "a39vrr" -> R.drawable.daycare_timeline_checkin
            "a38jdg" -> R.drawable.daycare_timeline_checkout
            "3g1wg5" -> R.drawable.daycare_timeline_breakfast
            "dc22gh" -> R.drawable.daycare_timeline_lunch
            "ee21ui" -> R.drawable.daycare_timeline_dinner
            "efh2t5" -> R.drawable.daycare_timeline_snack
            "wq3vto" -> R.drawable.daycare_timeline_snack
            "bgd33q" -> R.drawable.daycare_timeline_water
            "swk1l3" -> R.drawable.daycare_timeline_milk
            "cb26j9" -> R.drawable.daycare_timeline_juice
            "vf3h9q" -> R.drawable.daycare_timeline_soup
            "03e032" -> R.drawable.daycare_timeline_diaper
            "2a4486" -> R.drawable.daycare_timeline_cloth
            "cfe767" -> R.drawable.daycare_timeline_accident
            "ba0a08" -> R.drawable.daycare_timeline_medication
            "a3dca6" -> R.drawable.daycare_timeline_nap
            "0fda61" -> R.drawable.daycare_timeline_learning
            "f3b605" -> R.drawable.daycare_timeline_request
            "b8ed7f" -> R.drawable.daycare_timeline_mood
            "s9d7za" -> R.drawable.daycare_timeline_activity
            else -> R.drawable.menu_daycare_1
        }
    }




    /**
     * Parses a timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss'Z', where Z is matched as a literal
     * letter, and reformats it as a 12-hour time with a day-period marker. In an English locale, a
     * time part of 14:05:00 becomes "02:05 PM". Input that fails to parse prints its stack trace
     * and yields an empty string.
     */
    private fun getOnlyTimeFromDatetime(timeValue: String): String {
        return try {
            val sourceFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            val date = sourceFormat.parse(timeValue)
            val sdfs = SimpleDateFormat("hh:mm a")
            val value = sdfs.format(date)
            Logger.logger("TimeValue = $value")
            return value
        } catch (e: ParseException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Looks up the six key, value and row views and adds them to three lists in the same order, so
     * index i in each list belongs to the same row; onBindFieldEntriesViewHolder depends on this
     * pairing. Fonts are set once here instead of on every bind.
     */
    inner class FieldEntriesHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var linearLayouts= ArrayList<LinearLayout>()
        internal var keyTextViews= ArrayList<TextView>()
        internal var valueTextViews = ArrayList<TextView>()

        internal var imageView  : ImageView
        internal var txtTitle : TextView
        internal var timeValue: TextView

        internal var txtItem1 : TextView
        internal var txtItem2 : TextView
        internal var txtItem3 : TextView
        internal var txtItem4 : TextView
        internal var txtItem5 : TextView
        internal var txtItem6 : TextView
        internal var tvItemValue1 : TextView
        internal var tvItemValue2 : TextView
        internal var tvItemValue3 : TextView
        internal var tvItemValue4 : TextView
        internal var tvItemValue5 : TextView
        internal var tvItemValue6 : TextView
        internal var layout1 : LinearLayout
        internal var layout2  : LinearLayout
        internal var layout3  : LinearLayout
        internal var layout4 : LinearLayout
        internal var layout5  : LinearLayout
        internal var layout6  : LinearLayout

        init {
            imageView = itemView.findViewById(R.id.imageView)
            txtTitle = itemView.findViewById(R.id.txtTitle)
            timeValue = itemView.findViewById(R.id.timeValue)
            FontUtils.setFont(context,txtTitle, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,timeValue, FontUtils.MYRIADPRO_REGULAR,0f)

            txtItem1 = itemView.findViewById(R.id.txtItem1)
            txtItem2 = itemView.findViewById(R.id.txtItem2)
            txtItem3 = itemView.findViewById(R.id.txtItem3)
            txtItem4 = itemView.findViewById(R.id.txtItem4)
            txtItem5 = itemView.findViewById(R.id.txtItem5)
            txtItem6 = itemView.findViewById(R.id.txtItem6)
            FontUtils.setFont(context,txtItem1, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,txtItem2, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,txtItem3, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,txtItem4, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,txtItem5, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            FontUtils.setFont(context,txtItem6, FontUtils.MYRIADPRO_SEMIBOLD,0f)
            keyTextViews.add(txtItem1)
            keyTextViews.add(txtItem2)
            keyTextViews.add(txtItem3)
            keyTextViews.add(txtItem4)
            keyTextViews.add(txtItem5)
            keyTextViews.add(txtItem6)
            tvItemValue1 = itemView.findViewById(R.id.tvItemValue1)
            tvItemValue2 = itemView.findViewById(R.id.tvItemValue2)
            tvItemValue3 = itemView.findViewById(R.id.tvItemValue3)
            tvItemValue4 = itemView.findViewById(R.id.tvItemValue4)
            tvItemValue5 = itemView.findViewById(R.id.tvItemValue5)
            tvItemValue6 = itemView.findViewById(R.id.tvItemValue6)

            FontUtils.setFont(context,tvItemValue1, FontUtils.MYRIADPRO_REGULAR,0f)
            FontUtils.setFont(context,tvItemValue2, FontUtils.MYRIADPRO_REGULAR,0f)
            FontUtils.setFont(context,tvItemValue3, FontUtils.MYRIADPRO_REGULAR,0f)
            FontUtils.setFont(context,tvItemValue4, FontUtils.MYRIADPRO_REGULAR,0f)
            FontUtils.setFont(context,tvItemValue5, FontUtils.MYRIADPRO_REGULAR,0f)
            FontUtils.setFont(context,tvItemValue6, FontUtils.MYRIADPRO_REGULAR,0f)
            valueTextViews.add(tvItemValue1)
            valueTextViews.add(tvItemValue2)
            valueTextViews.add(tvItemValue3)
            valueTextViews.add(tvItemValue4)
            valueTextViews.add(tvItemValue5)
            valueTextViews.add(tvItemValue6)

            layout1 = itemView.findViewById(R.id.layout1)
            layout2 = itemView.findViewById(R.id.layout2)
            layout3 = itemView.findViewById(R.id.layout3)
            layout4 = itemView.findViewById(R.id.layout4)
            layout5 = itemView.findViewById(R.id.layout5)
            layout6 = itemView.findViewById(R.id.layout6)
            linearLayouts.add(layout1)
            linearLayouts.add(layout2)
            linearLayouts.add(layout3)
            linearLayouts.add(layout4)
            linearLayouts.add(layout5)
            linearLayouts.add(layout6)
        }
    }

    /**
     * The views both photo holders share, so that onBindViewHolder can fill the header, hash tags
     * and tap target without knowing which holder it has.
     */
    interface ImageViewHolder {
        var container : ConstraintLayout
        var hashTagsContainer : View
        var textMessage : TextView
        var headerImage  : ImageView
        var headerText : TextView
        var horizontalLineView : View
    }

    /**
     * Holds the two visible image slots and the extra-count label. headerText is the txtTitle view
     * of the photo layout.
     */
    inner class MultipleImageViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) , ImageViewHolder {
        var image1: ImageView
        var image2: ImageView
        var imageCountTextView : TextView
        override var textMessage: TextView
        override var container: ConstraintLayout
        override var hashTagsContainer : View
        override var headerImage  : ImageView
        override var headerText : TextView
        override var horizontalLineView : View

        init {
            image1 = itemView.findViewById(R.id.image1)
            image2 = itemView.findViewById(R.id.image2)
            imageCountTextView = itemView.findViewById(R.id.imagesCount)
            textMessage = itemView.findViewById(R.id.hashTagsText)
            container = itemView.findViewById(R.id.container)
            headerImage = itemView.findViewById(R.id.headerImage)
            headerText = itemView.findViewById(R.id.txtTitle)
            hashTagsContainer = itemView.findViewById(R.id.hashTagsContainer)
            horizontalLineView = itemView.findViewById(R.id.horizontalLineView)
            FontUtils.setFont(context,headerText, FontUtils.MYRIADPRO_SEMIBOLD,0f)
        }
    }

    /**
     * Has the same shared views as the multiple holder but a single image slot, found under the
     * same image1 id.
     */
    inner class SingleImageViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) , ImageViewHolder {
        var image: ImageView
        override var textMessage: TextView
        override var container: ConstraintLayout
        override var hashTagsContainer : View
        override var headerImage  : ImageView
        override var headerText : TextView
        override var horizontalLineView : View

        init {
            image = itemView.findViewById(R.id.image1)
            textMessage = itemView.findViewById(R.id.hashTagsText)
            container = itemView.findViewById(R.id.container)
            headerImage = itemView.findViewById(R.id.headerImage)
            headerText = itemView.findViewById(R.id.txtTitle)
            hashTagsContainer = itemView.findViewById(R.id.hashTagsContainer)
            horizontalLineView = itemView.findViewById(R.id.horizontalLineView)
            FontUtils.setFont(context,headerText, FontUtils.MYRIADPRO_SEMIBOLD,0f)
        }
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
         * onBindViewHolder; the values only need to be distinct.
         */
        private const val NORMAL_ITEM = 0
        private const val EXPAND_ITEM = 1
        private const val SINGLE_PHOTO_ITEM = 2
        private const val MULTIPLE_PHOTO_ITEM = 3

        // Header key of photo entries
        private const val PHOTOS_HEADER_KEY = "m97ekj"
        // Field key of media attachments inside a photo entry
        private const val MEDIA_ATTACHMENT_KEY = "a5ghe8"
        // Field key of the hash tag text shown under photos
        private const val HASH_TAGS_KEY = "m3wd4r"
        // Field key whose value is a mood emoji code
        private const val MOOD_KEY = "f94c74"
    }
}
