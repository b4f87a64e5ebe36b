/*
 * Drives a RecyclerView list that mixes header rows and selectable child rows, and keeps the
 * chosen child ids in selectedChildIds. Because that list is the same object the caller passes in,
 * the caller sees every change made here. HEADER items use view type 0 and CHILD items use type 1.
 * Each child row gets a click listener that toggles its id in selectedChildIds and updates the
 * row's checkbox and activated state. A private isAllChecked flag tracks the select-all state.
 * setAllChecked adds or removes every listed child's id and rebinds. Clicks and binds clear the
 * flag and report false through onSelectAllStateChanged once a listed child is unselected.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.models.ChildSelectorHeader
import com.rennonor.SchoolDiary.models.ChildSelectorItem
import com.rennonor.SchoolDiary.models.IChildSelector
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger

class ChildSelectorAdapter(
    val context: Context,
    var dataSource: ArrayList<out IChildSelector>,
    val selectedChildIds: ArrayList<Long>,
    var onSelectAllStateChanged: ((state: Boolean) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Holder {
        var textItem: TextView
        var checkBox: CheckBox
    }

    /**
     * Any dataType other than HEADER or CHILD throws, so dataSource may hold only those two kinds.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataSource[position].dataType) {
            IChildSelector.DataType.HEADER -> 0
            IChildSelector.DataType.CHILD -> 1
            else -> throw Throwable("Unhandled Data Type")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> LayoutInflater.from(parent.context).inflate(R.layout.child_selector_adapter_header, parent, false)
            .let {
                HeaderViewHolder(it).apply {
                    FontUtils.setFont(
                        context,
                        this.textItem,
                        FontUtils.MYRIADPRO_SEMIBOLD,
                        FontUtils.FONT_SIZE_LARGE
                    )
                }
            }
        else -> LayoutInflater.from(parent.context).inflate(R.layout.child_selector_adapter_child, parent, false).let {
            ChildViewHolder(it).also { holder ->
                with(holder) {
                    // The listener is attached once per holder and reads adapterPosition at click
                    // time, so it acts on the item the recycled holder shows now. That item is
                    // cast to ChildSelectorItem, which holds because getItemViewType only yields 0
                    // or 1.
                    itemView.setOnClickListener {
                        Logger.logger("position adapter $adapterPosition")
                        // Inside this block, this is the child's id, not the holder.
                        with((dataSource[adapterPosition] as ChildSelectorItem).child.id) {
                            // A selected id is unchecked and removed; an unselected id is checked
                            // and appended. Deselecting while isAllChecked is set clears the flag
                            // and reports false. Selecting the last unselected child does not set
                            // the flag again.
                            if (selectedChildIds.contains(this)) {
                                holder.checkBox.isChecked = false
                                it.isActivated = false
                                selectedChildIds.remove(this)
                                if (isAllChecked) {
                                    isAllChecked = false
                                    onSelectAllStateChanged?.invoke(false)
                                }
                            } else {
                                holder.checkBox.isChecked = true
                                it.isActivated = true
                                selectedChildIds.add(this)
                            }
                        }
                    }
                    FontUtils.setFont(
                        context,
                        this.childName,
                        FontUtils.MYRIADPRO_SEMIBOLD,
                        FontUtils.FONT_SIZE_LARGE
                    )
                }
            }
        }
    }

    override fun getItemCount(): Int = dataSource.size

    /**
     * If isAllChecked is set but some child in dataSource is missing from selectedChildIds, the
     * flag is cleared and false is reported. Headers always pass this test. For example, with
     * children 5 and 7 and selectedChildIds [5], binding any row turns select-all off. This scan
     * covers the whole list on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isAllChecked) {
            if (!dataSource.all {
                    when (it.dataType) {
                        IChildSelector.DataType.HEADER -> true
                        else -> selectedChildIds.contains((it as ChildSelectorItem).child.id)
                    }
                }) {
                isAllChecked = false
                onSelectAllStateChanged?.invoke(false)
            }
        }

        if (holder.itemViewType == 0) {
            (holder as HeaderViewHolder).textItem.text = (dataSource[position] as ChildSelectorHeader).headerText
        } else if (holder.itemViewType == 1) {
            val holderChild = holder as ChildViewHolder
            val child = (dataSource[position] as ChildSelectorItem).child
            val userAlreadySelected = selectedChildIds.contains(child.id)

            holderChild.childName.text = child.fullName
            holderChild.itemView.isActivated = userAlreadySelected
            holderChild.checkBox.isChecked = userAlreadySelected
            // A check for the bound row alone, which the whole-list scan above has normally
            // already covered.
            if (isAllChecked && !userAlreadySelected) {
                onSelectAllStateChanged?.invoke(false)
                isAllChecked = false
            }
        }
    }

    /**
     * Starts false and becomes true only through setAllChecked(true). It stays true until a
     * deselect or a bind finds an unselected child.
     */
    private var isAllChecked = false
    /**
     * Changes only ids that belong to children in dataSource. true appends the listed ids not yet
     * present, so this call adds no duplicates. false removes every selected id of a listed child
     * and leaves ids from outside the list in place.
     */
    fun setAllChecked(value: Boolean) {
        isAllChecked = value
        if (value) {
            (dataSource.filterIsInstance<ChildSelectorItem>().filter {
                !selectedChildIds.contains(it.child.id)
            }.map {
                it.child.id
            }).let {
                if (it.isNotEmpty()) {
                    selectedChildIds.addAll(it)
                    Log.e("TAGGGG", "GGGGG" + it + " " + it.size)
                }
            }
        } else {
            // removeAll drops every occurrence of each matching id, including duplicates.
            selectedChildIds.filter {
                dataSource.any { itDataSource ->
                    itDataSource is ChildSelectorItem &&
                            itDataSource.child.id == it
                }
            }.let {
                if (it.isNotEmpty()) {
                    selectedChildIds.removeAll(it)
                }
            }
        }
        // A full rebind refreshes every checkbox and activated state from selectedChildIds.
        notifyDataSetChanged()
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textItem: TextView = itemView.findViewById(R.id.tvHeader)
    }

    inner class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var childName: TextView = itemView.findViewById(R.id.txtChildName)
        var checkBox: CheckBox = itemView.findViewById(com.rennonor.npsdiary.R.id.checkBox)
    }
}
