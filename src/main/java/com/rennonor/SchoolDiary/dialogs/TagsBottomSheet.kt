/*
 * Shows a bottom sheet of tag checkboxes that works in one of three modes picked by tagType:
 * assigning tags to notices or to an attachment, picking tags while a message is being created, or
 * filtering. The caller sets the public fields (tagType, tagAssignedType, tagList, the id lists
 * and loggedInUserId) before the view is created, because onViewCreated reads tagType and the
 * adapter reads the rest on every bind. In assign mode each bind queries TagQueries for the
 * current tags, sets the checkbox state, and a press writes or deletes NoticeTag and AttachmentTag
 * rows straight away. In the other two modes a press only reports the tag id to the Listener,
 * which onAttach takes from the parent fragment or the host context. addTags stores a new tag and
 * refreshes the adapter through DiffUtil.
 */
package com.rennonor.SchoolDiary.dialogs

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.datalayer.TagQueries
import com.rennonor.SchoolDiary.pojo.AttachmentTag
import com.rennonor.SchoolDiary.pojo.NoticeTag
import com.rennonor.SchoolDiary.pojo.TagAssignedType
import com.rennonor.SchoolDiary.pojo.TagType
import com.rennonor.SchoolDiary.pojo.Tags

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_tag_list_dialog.view.*
import kotlinx.android.synthetic.main.fragment_tag_list_dialog_item.view.*

class TagsBottomSheet : BottomSheetDialogFragment() {

    // Built in onViewCreated; addTags calls updateList on it, so it relies on the view having been
    // created first.
    private lateinit var adapter: TagAdapter
    // Nothing shown here changes it; it is sent unchanged with each onTagAssigned call.
    var adapterPosition: Int = 0

    // Read only in TYPE_TAGS_ASSIGN mode; being lateinit, reading it before it is set throws.
    lateinit var tagAssignedType: TagAssignedType

    // Must be set before onViewCreated runs, which reads it to pick the buttons and to build the
    // adapter.
    lateinit var tagType: TagType

    // Rows shown by the adapter; updateList swaps in a new list.
    var tagList: ArrayList<Tags> = ArrayList()

    // Sent with every TagQueries call and used by addTags to derive the next tag id.
    var loggedInUserId: Long = 0

    // Set in onAttach and cleared in onDetach; every callback uses a safe call, so nothing is sent
    // while it is null.
    private var mListener: Listener? = null

    // In notice mode the number of message ids decides how the checked state is worked out; each
    // press writes one row per id in both lists.
    var messageIds: ArrayList<Long> = ArrayList()
    var attachmentIds: ArrayList<Long> = ArrayList()

    // Source of the ticks in filter mode and in create-message mode; a press reports the id to the
    // listener but does not change these lists here.
    var filteredTagsId: ArrayList<Long> = ArrayList()
    var assignedTagsId: ArrayList<Long> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tag_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout manager is set before the adapter is attached at the end of this method.
        requireView().list.layoutManager = LinearLayoutManager(context)

        // Filter mode cannot create tags, and its apply button is relabelled as done.
        if (tagType == TagType.TYPE_TAGS_FILTER) {
            requireView().newTagButton.visibility = View.GONE
            requireView().applyButton.text = resources.getString(R.string.done)
        }

        // Checked only once here; addTags is the only code that hides it again.
        if (tagList.size == 0) {
            requireView().noDataText.visibility = View.VISIBLE
        }

        requireView().newTagButton.setOnClickListener {
            addTags()
        }

        // Apply only dismisses the sheet, because each press has already been written or reported.
        requireView().applyButton.setOnClickListener {
            dismiss()
        }

        // Defaults to 0 without arguments; the adapter keeps the value, but its size comes from
        // tagList.
        val itemCount: Int = this.arguments?.getInt(ARG_ITEM_COUNT) ?: 0

        adapter = TagAdapter(itemCount, tagType)
        requireView().list.adapter = adapter
    }

    private inner class ViewHolder internal constructor(
        inflater: LayoutInflater, parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_tag_list_dialog_item, parent, false)
    ) {
        internal val checkBox: CheckBox = itemView.checkBox
    }

    private inner class TagAdapter internal constructor(
        private val mItemCount: Int,
        var tagType: TagType
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater, parent)
        }

        /**
         * Holders are recycled, so each branch sets the checked state again and replaces the
         * listener. The isPressed checks in those listeners stop these programmatic isChecked
         * changes from acting as taps.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.checkBox.text = tagList[position].name

            when (tagType) {
                TagType.TYPE_TAGS_ASSIGN -> {
                    tagsAssignViewHolder(holder, position)
                }
                TagType.TYPE_TAGS_ASSIGN_CREATE_MESSAGE -> {
                    tagsOnCreateMessageViewHolder(holder, position)
                }
                TagType.TYPE_TAGS_FILTER -> {
                    tagsFilterViewHolder(holder, position, filteredTagsId)

                }
            }
        }

        override fun getItemCount(): Int {
            return tagList.size
        }

        fun tagsAssignViewHolder(holder: ViewHolder, position: Int) {
            when (tagAssignedType) {
                TagAssignedType.NOTICE_TAGS -> {
                    noticeTags(holder, tagList[position])
                }
                TagAssignedType.ATTACHMENT_TAGS -> {
                    attachmentTags(holder, tagList[position])
                }
            }

        }

        /**
         * The box is ticked when its tag id is in assignedTagsId; a tap sends only the id to the
         * listener.
         */
        fun tagsOnCreateMessageViewHolder(holder: ViewHolder, position: Int) {
            holder.checkBox.isChecked = assignedTagsId.any {
                it == tagList[position].id
            }

            holder.checkBox.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) {
                    mListener?.onTagClicked(tagList[position].id)
                }
            }
        }

        fun tagsFilterViewHolder(
            holder: ViewHolder,
            position: Int,
            filteredTagsIds: ArrayList<Long>
        ) {
            holder.checkBox.isChecked = filteredTagsIds.any {
                it == tagList[position].id
            }
            holder.checkBox.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) {
                    mListener?.onTagClicked(tagList[position].id)
                }
            }
        }

        /**
         * Runs a query on every bind. Example: messageIds [10, 11] and rows (tag 5, 10), (tag 5,
         * 11), (tag 7, 10): tag 5 is counted twice, which equals the size 2, so it is ticked; tag
         * 7 is counted once and stays unticked. The count treats each row as one message.
         */
        fun noticeTags(holder: ViewHolder, tag: Tags) {
            val queries = TagQueries()

            val noticeTags = queries.getNoticeTags(messageIds, loggedInUserId)
            val selectedTagList = ArrayList<NoticeTag>()

            if (messageIds.size > 1) {
                // A tag counts as selected only when every selected message carries it
                for (i in noticeTags.indices) {
                    var count = 0
                    for (j in noticeTags.indices) {
                        if (noticeTags[i].tagId == noticeTags[j].tagId) {
                            count++
                        }
                    }
                    if (count == messageIds.size) {
                        selectedTagList.add(noticeTags[i])
                    }
                }
                holder.checkBox.isChecked = selectedTagList.any { it.tagId == tag.id }
            } else if (messageIds.size == 1) {
                holder.checkBox.isChecked = noticeTags.any { it.tagId == tag.id }
            }

            // When messageIds is empty neither branch runs, and the box keeps whatever checked
            // state it had before.
            val noticeTagList = ArrayList<NoticeTag>()
            val attachmentTagList = ArrayList<AttachmentTag>()

            // Checked tags flagged as owned can't be removed here
            noticeTags.forEachIndexed { index, _ ->
                if (noticeTags[index].tagId == tag.id && noticeTags[index].isOwned != 0) {
                    if (holder.checkBox.isChecked) {
                        holder.checkBox.isEnabled = false
                        return
                    }
                }
                // Inside the loop below, return leaves noticeTags itself because forEachIndexed is
                // inline, so the lists and the listener below are skipped for a disabled box. If
                // the query returns no rows, isEnabled stays as it was.
                holder.checkBox.isEnabled = true
            }

            // One row is built per selected message and per attachment, each with 0 as the last
            // argument; attachmentTags uses 1 instead.
            messageIds.indices.forEach {
                noticeTagList.add(
                    NoticeTag(
                        tag.id,
                        tag.name,
                        messageIds[it],
                        0
                    )
                )
            }

            attachmentIds.indices.forEach {
                attachmentTagList.add(
                    AttachmentTag(
                        tag.id,
                        tag.name,
                        attachmentIds[it],
                        0
                    )
                )
            }

            // A tap adds the tag to all the listed messages and attachments at once, or removes it
            // from all of them.
            holder.checkBox.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) {
                    if (compoundButton.isChecked) {
                        holder.checkBox.isChecked = true
                        queries.addNoticeTag(noticeTagList, loggedInUserId)
                        queries.addAttachmentTag(attachmentTagList, loggedInUserId)
                    } else {
                        holder.checkBox.isChecked = false
                        queries.deleteNoticeTag(noticeTagList, loggedInUserId)
                        queries.deleteAttachmentTag(attachmentTagList, loggedInUserId)
                    }
                }
            }
        }

        /**
         * Checks only the last entry of attachmentIds, so that list must not be empty in
         * ATTACHMENT_TAGS mode.
         */
        fun attachmentTags(holder: ViewHolder, tag: Tags) {
            val queries = TagQueries()

            val attachmentId = attachmentIds[attachmentIds.size - 1]

            val attachmentTags = queries.getAttachmentTags(attachmentId, loggedInUserId)

            holder.checkBox.isChecked = attachmentTags.any { it.tagId == tag.id }

            val noticeTagList = ArrayList<NoticeTag>()
            val attachmentTagList = ArrayList<AttachmentTag>()

            // Tags assigned on the attachment that aren't owned can't be changed here
            attachmentTags.forEachIndexed { index, _ ->
                if (tag.id == attachmentTags[index].tagId) {
                    if (attachmentTags[index].isOwned == 1) {
                        holder.checkBox.isEnabled = true
                    } else {
                        holder.checkBox.isEnabled = false
                        return
                    }
                } else {
                    holder.checkBox.isEnabled = true
                }
            }

            messageIds.indices.forEach {
                noticeTagList.add(
                    NoticeTag(
                        tag.id,
                        tag.name,
                        messageIds[it],
                        1
                    )
                )
            }

            attachmentIds.indices.forEach {
                attachmentTagList.add(
                    AttachmentTag(
                        tag.id,
                        tag.name,
                        attachmentIds[it],
                        1
                    )
                )
            }

            // After writing the rows, both branches send an identical AttachmentTag for
            // attachmentId, whether the tag was added or removed.
            holder.checkBox.setOnCheckedChangeListener { compoundButton, _ ->
                if (compoundButton.isPressed) {
                    if (compoundButton.isChecked) {
                        holder.checkBox.isChecked = true
                        queries.addNoticeTag(noticeTagList, loggedInUserId)
                        queries.addAttachmentTag(attachmentTagList, loggedInUserId)
                        mListener?.onTagAssigned(
                            AttachmentTag(
                                tag.id,
                                tag.name,
                                attachmentId,
                                1
                            ), adapterPosition
                        )
                    } else {
                        holder.checkBox.isChecked = false
                        queries.deleteNoticeTag(noticeTagList, loggedInUserId)
                        queries.deleteAttachmentTag(attachmentTagList, loggedInUserId)
                        mListener?.onTagAssigned(
                            AttachmentTag(
                                tag.id,
                                tag.name,
                                attachmentId,
                                1
                            ), adapterPosition
                        )
                    }
                }
            }
        }

        /**
         * The diff is worked out against the old list before the swap so that dispatchUpdatesTo
         * maps old positions to new ones; passing true also detects moves.
         */
        fun updateList(updateList: ArrayList<Tags>) {
            val result = DiffUtil.calculateDiff(DiffCallBack(tagList, updateList), true)
            tagList = updateList
            result.dispatchUpdatesTo(this)
        }

        inner class DiffCallBack(
            var oldList: ArrayList<Tags>,
            var newList: ArrayList<Tags>
        ) : DiffUtil.Callback() {

            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            /**
             * Tags are matched by id, and their contents are compared with equals.
             */
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].id == newList[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == newList[newItemPosition]
            }
        }
    }

    // A parent fragment that implements Listener wins over the host context; if neither implements
    // it, mListener stays null and callbacks are skipped.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment != null && parentFragment is Listener) {
            mListener = parentFragment as Listener?
        } else if (context is Listener) {
            mListener = context
        }
    }

    override fun onDetach() {
        // The listener is cleared so that no callback reaches a host that has been detached.
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onTagAssigned(tag: AttachmentTag, adapterPosition: Int)

        fun onTagClicked(tagId: Long)
    }

    // Opens a dialog for a tag name. On Save, a name that is not empty and not already used is
    // stored and shown in the list; otherwise a toast explains why.
    fun addTags() {
        val view = LayoutInflater.from(context).inflate(R.layout.channel_tag_create, null)

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(view)

        val queries = TagQueries()
        // This is the getTagId result plus one, or 1 when that returns null. It is worked out once
        // per dialog, so repeated Save presses reuse it.
        val tagId: Long = (queries.getTagId(loggedInUserId) ?: 0L) + 1

        val dialogTagName = view.findViewById<EditText>(R.id.entertagName)
        val dialogButton = view.findViewById<Button>(com.rennonor.npsdiary.R.id.btnSave)

        val alertDialog = dialogBuilder.show()

        dialogButton.setOnClickListener {
            // Only an empty name is rejected here; a name made only of spaces passes.
            if (dialogTagName.text.toString().isNotEmpty()) {
                var matchExist = false
                // The comparison ignores case through toUpperCase, so "Math" matches a stored
                // "MATH". The !! throws if a stored tag has a null name.
                val tagItems = queries.getAllNoticeBoardTags(loggedInUserId)
                for (i in tagItems.indices) {
                    if (tagItems[i].name!!.toUpperCase() == dialogTagName.text.toString()
                            .toUpperCase()
                    ) {
                        matchExist = true
                        break
                    }
                }
                if (!matchExist) {
                    queries.addTag(tagId, dialogTagName.text.toString(), loggedInUserId)
                    // The adapter takes this full list of notice-board tags plus the new one, so
                    // it replaces whatever tagList the caller gave.
                    tagItems.add(
                        Tags(
                            tagId,
                            dialogTagName.text.toString()
                        )
                    )
                    // Hidden because the list now holds at least the new tag.
                    requireView().noDataText.visibility = View.GONE
                    adapter.updateList(tagItems)
                    alertDialog.dismiss()

                } else {
                    // The toast shows the typed name followed by the tag_exists string; the dialog
                    // stays open for another try.
                    Toast.makeText(
                        context,
                        "" + dialogTagName.text.toString() + " " + context!!.resources.getString(
                            R.string.tag_exists
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(
                    context,
                    "" + context!!.resources.getString(R.string.please_enter_tag_name),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    companion object {
        private const val ARG_ITEM_COUNT = "item_count"

        /**
         * Only the item count goes into the arguments; the caller still has to set the public
         * fields before the view is created.
         */
        fun newInstance(itemCount: Int): TagsBottomSheet {
            val fragment = TagsBottomSheet()
            val args = Bundle()
            args.putInt(ARG_ITEM_COUNT, itemCount)
            fragment.arguments = args
            return fragment
        }
    }
}
