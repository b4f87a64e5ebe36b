/*
 * Lists size labels as tappable text in a RecyclerView with a single selection. A tap stores the
 * value in selectedValue, updates the shared scrollToPosition, rebinds the old and new rows and
 * calls onSelectionChange. Binding styles each label from selectedValue and unavailableValues.
 */
package com.rennonor.SchoolDiary.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R

class StoreProductSizeSelectorAdapter(var parentRecyclerViewPosition: Int, var attributeId: Long, var selectedValue: String?, var values: List<String>, var onSelectionChange: (parentRecyclerViewPosition: Int, attributeId: Long, selectedValue: String) -> Unit, var unavailableValues: List<String>?) : RecyclerView.Adapter<StoreProductSizeSelectorAdapter.ViewHolder>() {

    companion object {
        /**
         * Kept in the companion object, so all instances of this adapter share and overwrite one
         * value.
         */
        var scrollToPosition = 0
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.customize_kit_product_size, parent, false)) {
        internal val sizeText: TextView = itemView.findViewById(R.id.title)!!

        init {
            sizeText.setOnClickListener {
                val previouslySelectedItem = values.firstOrNull { it == selectedValue }
                val previouslySelectedItemIndex: Int? = if (previouslySelectedItem != null) {
                    values.indexOf(previouslySelectedItem!!)
                } else {
                    null
                }
                // With values ["S","M","L"], selectedValue "S" and a tap on the third row, rows 0
                // and 2 are rebound, scrollToPosition becomes 2 and the callback receives "L".
                selectedValue = values[adapterPosition]
                scrollToPosition = values.indexOf(selectedValue!!)
                if (previouslySelectedItemIndex != null) {
                    notifyItemChanged(previouslySelectedItemIndex!!)
                }
                notifyItemChanged(adapterPosition)
                onSelectionChange(parentRecyclerViewPosition, attributeId, selectedValue!!)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreProductSizeSelectorAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: StoreProductSizeSelectorAdapter.ViewHolder, position: Int) {
        val item = values[position]
        holder.sizeText.text = item
        // Both branches set the background and the text color because rows are recycled, and a row
        // that keeps an old style would show the wrong selection.
        if (item == selectedValue) {
            holder.sizeText.setBackgroundResource(R.drawable.product_color_selected_bg)
            holder.sizeText.setTextColor(Color.WHITE)
        } else {
            holder.sizeText.setBackgroundResource(R.drawable.product_size_bg)
            holder.sizeText.setTextColor(Color.BLACK)
        }
        // Unavailable sizes are dimmed to 40% opacity but can still be tapped, because the click
        // listener does not check unavailableValues.
        holder.sizeText.alpha = if (unavailableValues?.contains(item) == true) 0.4F else 1.0F
    }

    override fun getItemCount(): Int {
        return values.size
    }
}
