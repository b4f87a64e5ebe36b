/*
 * Shows a list of children in a RecyclerView, either as rows whose clicks go to onItemClick or as
 * multi-select rows whose checked state lives in the caller-supplied selectedChildIds list.
 * Binding looks up each child's DayCareHeader to fill a rating and a "count/14" label, draws an
 * initials avatar, and swaps in a rounded Picasso-loaded photo when an image URL exists.
 * ItemFilter rebuilds filteredData from originalData by a case-insensitive name match and then
 * rebinds every row. Selection by child id is kept apart from the position-keyed selectedIds used
 * by toggleSelection and selectView. setAllChecked and onBindViewHolder keep the select-all state
 * in step through onSelectAllStateChanged.
 */
package com.rennonor.SchoolDiary.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.listener.RecyclerItemClickListener
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCareHeader
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

import java.util.Locale

class ChildsFilterAdapter(
    private val context: Context,
    private val originalData: ArrayList<Child>,
    private val showPercent: Boolean,
    private val isChildSearch: Boolean,
    private val isMultiSelect: Boolean = false,
    val selectedChildIds: ArrayList<Long>,
    var onSelectAllStateChanged: ((Boolean) -> Unit)? = null,
    private val daycareHeaders: List<DayCareHeader>?
) : RecyclerView.Adapter<ChildsFilterAdapter.Holder>() {
    /**
     * The cast means the adapter must be built with an Activity; any other Context throws
     * ClassCastException here.
     */
    private val inflater: LayoutInflater = (context as Activity).layoutInflater
    private val mFilter = ItemFilter()
    /**
     * Starts as the very same list object as originalData, so until a filter publishes, positions
     * index straight into the caller's list.
     */
    private var filteredData: ArrayList<Child> = originalData
    var onItemClick: RecyclerItemClickListener.OnItemClickListener? = null
    /**
     * Set by setAllChecked and cleared in onBindViewHolder as soon as an unselected row is bound
     * in multi-select mode.
     */
    private var isAllChecked: Boolean = false
    /**
     * Keyed by adapter position, not child id; only removeSelection can replace it, because the
     * setter is private.
     */
    var selectedIds: SparseBooleanArray? = SparseBooleanArray()
        private set

    var activity: Activity? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.child_list_item, null, false)
        val holder = Holder(view)

        // Multi-select clicks toggle membership in selectedChildIds and update the checkbox and
        // activated state in place, without notifying the adapter.
        if (isMultiSelect) {
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    Logger.logger("position adapter " + holder.adapterPosition)
                    // Position is read at click time, because the holder is created before it is
                    // bound to any position.
                    val child = filteredData[holder.adapterPosition]
                    val childId = child.id
                    if (selectedChildIds.contains(childId)) {
                        holder.checkBox.isChecked = false
                        view.isActivated = false
                        selectedChildIds.remove(childId)
                    } else {
                        holder.checkBox.isChecked = true
                        view.isActivated = true
                        selectedChildIds.add(childId)
                    }
                }
            })
            holder.imgProfile.visibility = View.GONE
            holder.textAllergy.visibility = View.GONE
            holder.ratingBar.visibility = View.GONE
            holder.textGradeDetails.visibility = View.GONE
        } else {
            holder.checkBox.visibility = View.GONE
            // Single-select rows hide the checkbox and pass the clicked view and current position
            // to onItemClick when one is set.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onItemClick != null) {
                        onItemClick!!.onItemClick(view, holder.adapterPosition)
                    }
                }
            })
        }

        FontUtils.setFont(
            context,
            holder.textItem,
            FontUtils.MYRIADPRO_SEMIBOLD,
            FontUtils.FONT_SIZE_LARGE
        )
        FontUtils.setFont(
            context,
            holder.textGradeDetails,
            FontUtils.MYRIADPRO_REGULAR,
            FontUtils.FONT_SIZE_LARGE
        )

        // Runs after the mode-specific block, so with showPercent true the rating and grade views
        // become visible again even in multi-select mode.
        if (showPercent) {
            holder.ratingBar.visibility = View.VISIBLE
            holder.textGradeDetails.visibility = View.VISIBLE
        } else {
            holder.ratingBar.visibility = View.GONE
            holder.textGradeDetails.visibility = View.GONE
        }
        Logger.logger("position " + holder.adapterPosition)
        Logger.logger("position viewType " + viewType)
        return holder
    }

    fun getCount(): Int {
        return filteredData.size
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so the first toggle of a position
     * stores true and the second deletes it.
     */
    fun toggleSelection(position: Int) {
        selectView(position, !selectedIds!!.get(position))
    }

    fun removeSelection() {
        selectedIds = SparseBooleanArray()
        notifyDataSetChanged()
    }

    /**
     * False deletes the key instead of storing false, so size() in getSelectedCount counts only
     * selected positions; each call rebinds the whole list.
     */
    fun selectView(position: Int, value: Boolean) {
        if (value) selectedIds!!.put(position, value)
        else selectedIds!!.delete(position)

        notifyDataSetChanged()
    }

    fun getSelectedCount(): Int {
        return selectedIds!!.size()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val itemView = holder.itemView

        // Checked state is recomputed from selectedChildIds on every bind, so a recycled holder
        // shows the state of its new child.
        if (isMultiSelect) {
            val child = filteredData[position]
            val childId = child.id

            val isSelected = selectedChildIds.contains(childId)

            itemView.isActivated = isSelected
            holder.checkBox.isChecked = isSelected

            // If select-all was on and a bound child is not selected, for example after a click
            // deselected it, the callback gets false once and the flag is cleared.
            if (isAllChecked && !isSelected) {
                onSelectAllStateChanged?.invoke(false)
                isAllChecked = false
            }
        }

        // Reset first so a recycled holder does not keep the previous child's rating when no
        // header matches.
        holder.ratingBar.rating = 0f
        // Headers are scanned in order until one matches the child's id. Each non-matching header
        // before it writes "0/14", which the match then overwrites; if none match, "0/14" stays.
        if (daycareHeaders != null) {
            for (dayCareHeader in daycareHeaders) {
                if (filteredData[position].id == dayCareHeader.childId) {
                    holder.ratingBar.rating = dayCareHeader.rating
                    Logger.logger(
                        "dayCareHeader.getHeaders() = " + position + " = " + Gson().toJson(
                            dayCareHeader.headers
                        )
                    )
                    // Adds at most one for the first group and at most one for the second, plus
                    // one for every occurrence of each of the twelve single headers, so repeats of
                    // those are counted again. Example: two first-group headers, one second-group
                    // header and one single header give 1 + 1 + 1 = 3.
                    var count = 0
                    // The first two groups of headers count at most once each
                    var firstGroupCounted = false
                    var secondGroupCounted = false
                    for (header in dayCareHeader.headers) {
                        if ((header.equals("3g1wg5") ||
                                    header.equals("efh2t5") ||
                                    header.equals("dc22gh") ||
                                    header.equals("wq3vto") ||
                                    header.equals("ee21ui")) && !firstGroupCounted
                        ) {
                            count++
                            firstGroupCounted = true
                        }

                        if ((header.equals("bgd33q") ||
                                    header.equals("cb26j9") ||
                                    header.equals("swk1l3") ||
                                    header.equals("vf3h9q")) && !secondGroupCounted
                        ) {
                            count++
                            secondGroupCounted = true
                        }

                        if (header.equals("a39vrr")) {
                            count++
                        }

                        if (header.equals("a38jdg")) {
                            count++
                        }

                        if (header.equals("03e032")) {
                            count++
                        }

                        if (header.equals("2a4486")) {
                            count++
                        }

                        if (header.equals("0fda61")) {
                            count++
                        }

                        if (header.equals("ba0a08")) {
                            count++
                        }

                        if (header.equals("a3dca6")) {
                            count++
                        }

                        if (header.equals("cfe767")) {
                            count++
                        }

                        if (header.equals("f3b605")) {
                            count++
                        }

                        if (header.equals("b8ed7f")) {
                            count++
                        }

                        if (header.equals("m97ekj")) {
                            count++
                        }

                        if (header.equals("s9d7za")) {
                            count++
                        }
                    }
                    Logger.logger("count = " + count)
                    // The count is always shown over a fixed 14.
                    holder.textGradeDetails.setText(count.toString() + "/14")
                    break
                } else {
                    holder.textGradeDetails.setText("0/14")
                }
            }
        } else {
            holder.textGradeDetails.setText("0/14")
        }
        holder.textItem.text = filteredData[position].fullName
        // Allergy text is shown only in search mode; null or strings of length 0 or 1 are hidden
        // with INVISIBLE, which keeps their space in the row layout.
        if (isChildSearch) {
            val strAllergy = filteredData[position].allergy
            if (strAllergy != null) {
                if (strAllergy.length > 1) {
                    holder.textAllergy.visibility = View.VISIBLE
                    holder.textAllergy.text = this.context
                        .getResources()
                        .getString(R.string.allergy_col) + " " + filteredData[position].allergy
                } else {
                    holder.textAllergy.visibility = View.INVISIBLE
                }
            } else {
                holder.textAllergy.visibility = View.INVISIBLE
            }
        }
        // An initials bitmap is set first, so the row shows an avatar at once and keeps it if
        // there is no image URL or the download fails.
        holder.imgProfile.setImageBitmap(
            BitmapUtils.getRoundedCornerBitmap(
                BitmapUtils.drawTextToBitmap(
                    this.context, IOUtils.getShortName(
                        filteredData[position].firstName + " " + filteredData[position].lastName
                    ), position
                ), 200
            )
        )

        val imageUrl = filteredData[position].imageUrl
        if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
            // Picasso holds targets weakly, so storing this one in holder.target keeps it alive
            // until the bitmap arrives; a null bitmap leaves the initials avatar in place.
            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
                    if (bitmap == null) return
                    holder.imgProfile.setImageBitmap(
                        BitmapUtils.getRoundedCornerBitmap(
                            bitmap, 200
                        )
                    )
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }
            holder.target = target
            Picasso.get().load(imageUrl).into(target)
        }
    }

    override fun getItemCount(): Int {
        return filteredData.size
    }

    fun getItem(position: Int): Child {
        return filteredData[position]
    }

    fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Ids are positions, so the same child gets a different id after filtering changes the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Checking adds the id of every visible child not already present, so no id is added twice;
     * unchecking removes only the ids of visible children, so selections hidden by the filter
     * survive. Example: selected [1, 5] with visible [1, 2] becomes [1, 5, 2] when checked and [5]
     * when unchecked.
     */
    fun setAllChecked(checked: Boolean) {
        isAllChecked = checked
        if (isAllChecked) {
            val allChildIds = filteredData.map { it.id }
            val idsToAdd = allChildIds.filter { !selectedChildIds.contains(it) }
            if (idsToAdd.isNotEmpty()) {
                selectedChildIds.addAll(idsToAdd)
            }
        } else {
            val idsToRemove = selectedChildIds.filter { id ->
                filteredData.any { it.id == id }
            }
            if (idsToRemove.isNotEmpty()) {
                selectedChildIds.removeAll(idsToRemove)
            }
        }
        notifyDataSetChanged()
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var textItem: TextView = itemView.findViewById(R.id.textItem)
        internal var textGradeDetails: TextView = itemView.findViewById(R.id.textGradeDetails)
        internal var textAllergy: TextView = itemView.findViewById(R.id.textAllergy)
        internal var imgProfile: ImageView = itemView.findViewById(R.id.imgProfile)
        internal var ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar)
        internal var checkBox: CheckBox = itemView.findViewById(com.rennonor.npsdiary.R.id.checkBox)
        internal var target: Target? = null
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread.
     */
    private inner class ItemFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val query = constraint.toString().lowercase(Locale.getDefault())
            val results = FilterResults()
            // Always starts from originalData, so typing a narrower query does not filter an
            // already filtered list.
            val list: ArrayList<Child> = originalData
            val result = ArrayList<Child?>(list.size)
            for (i in list.indices) {
                val str =
                    list[i].firstName + " " + list[i].lastName
                // Matches a substring of "first last", so "na sm" matches "Anna Smith"; an empty
                // query keeps every child because every string contains "".
                if (str.lowercase(Locale.getDefault()).contains(query)) {
                    result.add(list[i])
                }
            }
            results.values = result
            results.count = result.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Replaces the visible list with the new result and rebinds all rows, including their
            // selection and rating state.
            filteredData = results.values as ArrayList<Child>
            notifyDataSetChanged()
        }
    }
}
