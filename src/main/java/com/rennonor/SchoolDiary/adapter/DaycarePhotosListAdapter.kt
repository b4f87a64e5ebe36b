/*
 * Shows a list of daycare photo entries and lets the user open an entry's media in a preview
 * screen or delete the entry. Each row uses a one-image or a multi-image layout, chosen by how
 * many media items the entry has. Images load through Picasso from a local file under external
 * storage when one exists, and from the entry's thumbnail URL otherwise. A long press fetches the
 * child ids for the entry's group, then opens a plain confirm dialog for one child or a
 * radio-choice dialog for several. Both dialog paths read the childIds and totalCount fields that
 * the long-press handler sets just before the dialog is built.
 */
package com.rennonor.SchoolDiary.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.rey.material.widget.RadioButton
import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.DaycarePhotosPreviewActivity
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.fragments.DaycareEntryAssignChildrenBottomSheet
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.DaycarePhotos
import com.rennonor.SchoolDiary.services.response.RetrofitResponse
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger
import java.io.File

/**
 * The delete listeners below modify daycarePhotos in place. childId is the child whose name labels
 * every row, whatever group the row belongs to.
 */
class DaycarePhotosListAdapter(val context: Context, val daycarePhotos: ArrayList<DaycarePhotos>, private val childId: Long, private val fragmentManager: FragmentManager, val loggedInUserId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This field is overwritten on every bind, long press and title click, so it holds the ids for
     * whichever row was handled last.
     */
    private lateinit var childIds: ArrayList<Long>
    /**
     * Only the long-press handler sets this count, and showMultiChildDialog reads it for the label
     * of the "all children" option.
     */
    private var totalCount: Int = 0

    /**
     * The task is fetched once from the application's component. It is public so the nested
     * listener classes can reach it through their adapter reference.
     */
    val daycareTask: DaycareTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask
    /**
     * This getter calls getSqliteHelper on every access instead of caching the result, so each
     * read goes through loggedInUserId.
     */
    private val db: SqliteHelper.DatabaseHandler get() = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper
    /**
     * The external storage path is read once, when the adapter is constructed.
     */
    private val root = Environment.getExternalStorageDirectory().path

    /**
     * An entry with exactly one media item gets type 0. Any other count gets type 1, including
     * zero: for example, 3 items gives type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (daycarePhotos[position].media.size == 1) 0 else 1
    }

    /**
     * Listeners are attached once per holder. They read getAdapterPosition when clicked, so they
     * follow recycling and earlier row removals instead of the position at creation time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.daycare_photos_list_adapter, parent, false)
            holder = SingleImageViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.daycare_multiple_photos_list_adapter, parent, false)
            holder = MultipleImageViewHolder(view)
        }
        (holder as ImageViewHolder).container.setOnLongClickListener {
            Logger.logger("position = " + holder.getAdapterPosition())
            Logger.logger("groupId@@ = " + daycarePhotos[holder.getAdapterPosition()].groupId)
            // The group's child ids are fetched again at press time. One id opens the simple
            // confirm dialog, and any other count opens the radio dialog. Returning true consumes
            // the long press, so the plain click listener does not also fire.
            childIds = daycareTask.getChildIdsFromGroup(loggedInUserId, daycarePhotos[holder.getAdapterPosition()].groupId)
            Logger.logger("childIds = " + Gson().toJson(childIds))
            totalCount = childIds.size
            if (totalCount == 1)
                showSingleChildDialog(childIds, holder.getAdapterPosition())
            else {
                showMultiChildDialog(holder.getAdapterPosition(), childId)
            }
            true
        }
        holder.container.setOnClickListener {
            Logger.logger("MediaObject = " + daycarePhotos[holder.getAdapterPosition()].media.toJson())

            val intent = Intent(context, DaycarePhotosPreviewActivity::class.java)
            // The whole media list is passed to the preview screen as one JSON string under the
            // "Media" key.
            intent.putExtra("Media", daycarePhotos[holder.getAdapterPosition()].media.toJson())
            context.startActivity(intent)
        }
        // Tapping the title opens the children bottom sheet only when the group has more than one
        // child. For a single child, the tap does nothing.
        holder.txtTitle.setOnClickListener {
            childIds = daycareTask.getChildIdsFromGroup(loggedInUserId, daycarePhotos[holder.getAdapterPosition()].groupId)
            if (childIds.size > 1) {
                val bottomSheetDialog = DaycareEntryAssignChildrenBottomSheet(context, childIds)
                bottomSheetDialog.show(fragmentManager, "BottomSheet Fragment")
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            holder as SingleImageViewHolder
            // A type-0 row is drawn from its first and only media item, cast to
            // DaycareMediaRequest.
            val daycareMedia = daycarePhotos[position].media[0] as DaycareMediaRequest
            loadImage(daycareMedia, holder.image)
        } else if (holder.itemViewType == 1) {
            holder as MultipleImageViewHolder
            val daycareMedias = daycarePhotos[position].media
            // Only the first two items are drawn. Any extra items are shown as a count: for
            // example, 5 items draws two images and the label "+3".
            if (daycareMedias.isNotEmpty()) {
                loadImage(daycareMedias[0] as DaycareMediaRequest, holder.image1)
                loadImage(daycareMedias[1] as DaycareMediaRequest, holder.image2)
            }
            if (daycareMedias.size > 2) {
                holder.imageCountTextView.visibility = View.VISIBLE
                holder.imageCountTextView.text = "+${daycareMedias.size - 2}"
            } else {
                holder.imageCountTextView.visibility = View.GONE
            }
        }
        if (holder is ImageViewHolder) {
            val hashTags: String? = daycarePhotos[position].hashTags
            // The hashtag strip is hidden for null, blank or "--" values, and shown with the text
            // otherwise.
            if (hashTags == null || hashTags.isBlank() || hashTags == "--") {
                holder.hashTagsContainer.visibility = View.GONE
            } else {
                val imageViewHolder = holder
                imageViewHolder.textMessage.text = hashTags
                imageViewHolder.hashTagsContainer.visibility = View.VISIBLE
            }
            // Every bind queries the group's child ids and the child record. With 1 id the title
            // is just the child's name. With 3 ids it reads the name, then "+ 2", then the
            // localized "more" string.
            childIds = daycareTask.getChildIdsFromGroup(loggedInUserId, daycarePhotos[position].groupId)
            Logger.logger("childIds## = " + childIds.toJson())
            val singleChild: Child = db.getChildByID(childId)
            val size = childIds.size
            if (size == 1) {
                holder.txtTitle.text = singleChild.getFullName()
            } else {
                holder.txtTitle.text = "${singleChild.getFullName()} + ${size - 1} ${context.resources.getString(R.string.more)}"
            }
        }
    }

    /**
     * The path joins the storage root, the "School Diary/Media/School Diary Images" folder and the
     * media's fileName. If no file exists there, thumbUrl is used instead. If thumbUrl is null,
     * nothing is loaded into the view.
     */
    fun loadImage(daycareMedia: DaycareMediaRequest, imageView: ImageView) {
        var s: String? = "$root/School Diary/Media/School Diary Images/${daycareMedia.fileName}"
        Logger.logger("file_S = $s")
        if (!File(s).exists()) {
            s = daycareMedia.thumbUrl
        }
        Logger.logger("url_load = $s")
        s?.let { loadImage(it, imageView) }
    }

    /**
     * A string naming an existing file is loaded as that file. Any other string is passed to
     * Picasso as a URL. In both cases photo_icon shows while the image loads.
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

    override fun getItemCount() = daycarePhotos.size

    /**
     * The holder is an inner class so its init block can use the adapter's context to set the
     * title font.
     */
    inner class SingleImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ImageViewHolder {
        var image: ImageView = itemView.findViewById(R.id.image1)
        override var textMessage: TextView = itemView.findViewById(R.id.hashTagsText)
        override var container: ConstraintLayout = itemView.findViewById(R.id.container)
        override var hashTagsContainer: RelativeLayout = itemView.findViewById(R.id.hashTagsContainer)
        override var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)

        init {
            FontUtils.setFont(context, txtTitle, FontUtils.MYRIADPRO_REGULAR, 0f)
        }
    }

    /**
     * Holds the first two image slots and the "+N" counter used by rows with more than one media
     * item.
     */
    inner class MultipleImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ImageViewHolder {
        var image1: ImageView = itemView.findViewById(R.id.image1)
        var image2: ImageView = itemView.findViewById(R.id.image2)
        var imageCountTextView: TextView = itemView.findViewById(R.id.imagesCount)
        override var textMessage: TextView = itemView.findViewById(R.id.hashTagsText)
        override var container: ConstraintLayout = itemView.findViewById(R.id.container)
        override var hashTagsContainer: RelativeLayout = itemView.findViewById(R.id.hashTagsContainer)
        override var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)

        init {
            FontUtils.setFont(context, txtTitle, FontUtils.MYRIADPRO_REGULAR, 0f)
        }
    }

    /**
     * This interface gives onCreateViewHolder and onBindViewHolder the shared views without
     * knowing which of the two layouts the holder uses.
     */
    interface ImageViewHolder {
        var container: ConstraintLayout
        var hashTagsContainer: RelativeLayout
        var textMessage: TextView
        var txtTitle: TextView

    }

    /**
     * The OK button is given a null listener here, and the real one is attached in onShow. Buttons
     * exist only once the dialog is shown. A listener set directly on the button replaces the
     * default dismiss-on-click behaviour, so the dialog closes only when the handler dismisses it.
     */
    private fun showSingleChildDialog(childIds: ArrayList<Long>, position: Int) {
        val deleteDialog: AlertDialog.Builder = AlertDialog.Builder(context)
        deleteDialog.setTitle(context.resources.getString(R.string.app_name))
        deleteDialog.setPositiveButton(context.resources.getString(R.string.ok), null)
        deleteDialog.setNegativeButton(context.resources.getString(R.string.cancel), null)
        // The "{0}" placeholder in the message is replaced with the word "remove".
        deleteDialog.setMessage(context.resources.getString(R.string.do_you_want_to_delete_this_entry).replace("{0}", "remove"))

        val dialog: AlertDialog = deleteDialog.create()
        dialog.setOnShowListener(SingleChildDialogShowListener(this, dialog, childIds, position))
        dialog.show()
    }

    /**
     * Carries the adapter, the ids and the row position from the dialog setup to the OK-button
     * listener it installs.
     */
    internal class SingleChildDialogShowListener(val adapter: DaycarePhotosListAdapter, private val dialog: AlertDialog, val childIds: ArrayList<Long>, val position: Int) : DialogInterface.OnShowListener {
        override fun onShow(dialogInterface: DialogInterface?) {
            val okBtn: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            okBtn.setOnClickListener(SingleChildDeleteClickListener(this, dialog))
        }
    }

    /**
     * Deletes the entry when OK is pressed in the single-child dialog.
     */
    private class SingleChildDeleteClickListener(private val owner: SingleChildDialogShowListener, private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            // This path is reached only when childIds has one entry, so the loop body runs once:
            // one deleteGroup call for that id, one row removal and one dismissal.
            for (id in owner.childIds) {
                Logger.logger("groupId**" + " = " + owner.adapter.daycarePhotos[owner.position].groupId)
                (owner.adapter.daycareTask).deleteGroup(owner.adapter.loggedInUserId, owner.adapter.daycarePhotos[owner.position].groupId, id) {
                    Logger.logger("DeleteResponse = " + it.component1())
                    val error = it.error
                    if (error != null) {
                        Toast.makeText(owner.adapter.context, error, Toast.LENGTH_SHORT).show()
                        return@deleteGroup
                    }
                    Toast.makeText(owner.adapter.context, owner.adapter.context.resources.getString(R.string.remove_successfully), Toast.LENGTH_SHORT).show()
                }
                // The row is removed right after deleteGroup is called, without waiting for its
                // callback. The success toast appears only for a response without error.
                owner.adapter.daycarePhotos.removeAt(owner.position)
                owner.adapter.notifyDataSetChanged()
                dialog.dismiss()
            }
        }
    }

    /**
     * The view_bottomsheet layout is reused. Its absent and present radio buttons become the "this
     * child" and "all children" choices, and the other three options are hidden.
     */
    private fun showMultiChildDialog(position: Int, childId: Long) {
        val singleChild: Child = db.getChildByID(childId)
        val alertDialog: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(context)
        val factory = LayoutInflater.from(context)
        val deleteDialogView: View = factory.inflate(R.layout.view_bottomsheet, null)
        alertDialog.setView(deleteDialogView)

        val singleChildRadioButton: RadioButton = deleteDialogView.findViewById(R.id.absent)
        val multiChildRadio: RadioButton = deleteDialogView.findViewById(R.id.present)
        val lateArrival: RadioButton = deleteDialogView.findViewById(R.id.lateArrival)
        val halfDay: RadioButton = deleteDialogView.findViewById(R.id.halfDay)
        val leave: RadioButton = deleteDialogView.findViewById(R.id.leave)
        lateArrival.visibility = View.GONE
        halfDay.visibility = View.GONE
        leave.visibility = View.GONE
        // The single-child label is filled with the name of the adapter's childId. The
        // all-children label is filled with totalCount from the last long press.
        singleChildRadioButton.text = context.resources.getString(R.string.remove_entry_for_single_child).replace("{0}", singleChild.getFullName())
        multiChildRadio.text = context.resources.getString(R.string.remove_entry_for_all_child).replace("{0}", "" + totalCount)
        val cancelBtn: Button = deleteDialogView.findViewById(R.id.cancelBtn)
        val okBtn: Button = deleteDialogView.findViewById(R.id.okBtn)

        // One shared listener on both buttons keeps them mutually exclusive, since they are not
        // placed in a radio group here.
        val tempCheckedChangeListener = MultiChildCheckedChangeListener(singleChildRadioButton, multiChildRadio)
        singleChildRadioButton.setOnCheckedChangeListener(tempCheckedChangeListener)
        multiChildRadio.setOnCheckedChangeListener(tempCheckedChangeListener)

        val dialog = alertDialog.create()
        cancelBtn.setOnClickListener(MultiChildCancelClickListener(dialog))

        okBtn.setOnClickListener(MultiChildOkClickListener(this, singleChildRadioButton, position, childId, multiChildRadio, dialog))

        dialog.show()
    }

    /**
     * When a button becomes checked, each of the two buttons is set checked only if it is that
     * button. Checking "all" therefore clears "single". That clear fires this listener again with
     * isChecked false, which is ignored, so the calls stop there.
     */
    private class MultiChildCheckedChangeListener internal constructor(private val singleChild: RadioButton, private val multiChildren: RadioButton) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                singleChild.isChecked = singleChild === button
                multiChildren.isChecked = multiChildren === button
            }
        }
    }

    /**
     * Dismisses the multi-child dialog without changing any data.
     */
    private class MultiChildCancelClickListener internal constructor(private val dialog: androidx.appcompat.app.AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }

    /**
     * Applies the chosen radio option when OK is pressed in the multi-child dialog.
     */
    private class MultiChildOkClickListener(val adapter: DaycarePhotosListAdapter,
                                            private val singleChildRadioButton: RadioButton,
                                            private val position: Int,
                                            private val childId: Long,
                                            private val multiChildRadio: RadioButton,
                                            private val dialog: androidx.appcompat.app.AlertDialog) : View.OnClickListener {

        override fun onClick(view: View) {
            // Deleting for one child passes childId to deleteGroup, while deleting for all passes
            // null in its place. If neither option is checked, nothing happens and the dialog
            // stays open.
            if (singleChildRadioButton.isChecked) {
                Logger.logger("groupId**" + " = " + adapter.daycarePhotos[position].groupId)
                (adapter.daycareTask).deleteGroup(adapter.loggedInUserId, adapter.daycarePhotos[position].groupId, childId, MultiChildRemoveResponseHandler(this))
                adapter.daycarePhotos.removeAt(position)
                adapter.notifyDataSetChanged()
                dialog.dismiss()
            } else if (multiChildRadio.isChecked) {
                Logger.logger("group_Id" + " = " + adapter.daycarePhotos[position].groupId)
                (adapter.daycareTask).deleteGroup(adapter.loggedInUserId, adapter.daycarePhotos[position].groupId, null, MultiChildRemoveAllResponseHandler(this))
                adapter.daycarePhotos.removeAt(position)
                adapter.notifyDataSetChanged()
                dialog.dismiss()
            }
        }
    }

    /**
     * Handles the response for the delete-all path. An error string is shown as a toast, and
     * otherwise the success message is shown.
     */
    private class MultiChildRemoveAllResponseHandler(private val owner: MultiChildOkClickListener) : (RetrofitResponse<Unit, String>) -> Unit {
        override fun invoke(response: RetrofitResponse<Unit, String>) {
            // The first component of the response is read, and its value is then discarded.
            response.component1()
            val error = response.error
            if (error != null) {
                Toast.makeText(owner.adapter.context, error, Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(owner.adapter.context, owner.adapter.context.resources.getString(R.string.remove_successfully), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles the response for the single-child delete. It follows the same steps as the
     * delete-all handler: the error toast if an error is present, and the success toast otherwise.
     */
    private class MultiChildRemoveResponseHandler(private val owner: MultiChildOkClickListener) : (RetrofitResponse<Unit, String>) -> Unit {
        override fun invoke(response: RetrofitResponse<Unit, String>) {
            response.component1()
            val error = response.error
            if (error != null) {
                Toast.makeText(owner.adapter.context, error, Toast.LENGTH_SHORT).show()
                return
            }
            Toast.makeText(owner.adapter.context, owner.adapter.context.resources.getString(R.string.remove_successfully), Toast.LENGTH_SHORT).show()
        }
    }

}
